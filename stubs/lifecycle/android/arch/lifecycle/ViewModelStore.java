// Stand-in for android.arch.lifecycle:viewmodel, which the registry does not serve.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** The ViewModels of one owner, by key. */
public class ViewModelStore {
    private final Map<String, ViewModel> mModels = new HashMap<>();

    ViewModel get(String key) {
        return mModels.get(key);
    }

    void put(String key, ViewModel model) {
        ViewModel old = mModels.put(key, model);
        if (old != null) {
            old.onCleared();
        }
    }

    public void clear() {
        for (ViewModel model : mModels.values()) {
            model.onCleared();
        }
        mModels.clear();
    }
}
