// Stand-in for android.arch.lifecycle:viewmodel, which the registry does not serve.
package android.arch.lifecycle;

import android.app.Application;

/** Gives the ViewModel of a class from a store, creating it through a factory the first time. */
public class ViewModelProvider {

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    /** Creates a ViewModel through its no-argument constructor. */
    public static class AndroidViewModelFactory implements Factory {
        private static AndroidViewModelFactory sInstance;

        public static AndroidViewModelFactory getInstance(Application application) {
            if (sInstance == null) {
                sInstance = new AndroidViewModelFactory(application);
            }
            return sInstance;
        }

        /**
         * The application is ignored here. The library factory passes it to the constructor of
         * AndroidViewModel subclasses, while this stub can only build classes that have a
         * no-argument constructor.
         */
        public AndroidViewModelFactory(Application application) {
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }

    private final ViewModelStore mStore;
    private final Factory mFactory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mStore = store;
        mFactory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        String key = ViewModelProvider.class.getName() + ":" + modelClass.getCanonicalName();
        ViewModel model = mStore.get(key);
        if (!modelClass.isInstance(model)) {
            model = mFactory.create(modelClass);
            mStore.put(key, model);
        }
        return modelClass.cast(model);
    }
}
