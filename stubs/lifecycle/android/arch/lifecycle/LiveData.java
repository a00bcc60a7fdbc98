// Stand-in for android.arch.lifecycle:livedata-core, which the registry does not serve.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value that observers see while their owner is started: each observer gets
 * the latest value once when it becomes started and again on every change, and
 * is dropped when its owner is destroyed. Used on the main thread.
 */
public abstract class LiveData<T> {
    private final Map<Observer<T>, Binding> mObservers = new LinkedHashMap<>();
    private T mData;
    private int mVersion = -1;

    public void observe(LifecycleOwner owner, Observer<T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || mObservers.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(owner, observer);
        mObservers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<T> observer) {
        Binding binding = mObservers.remove(observer);
        if (binding != null) {
            binding.mOwner.getLifecycle().removeObserver(binding);
        }
    }

    public T getValue() {
        return mData;
    }

    protected void setValue(T value) {
        mData = value;
        mVersion++;
        for (Binding binding : new ArrayList<>(mObservers.values())) {
            binding.deliver();
        }
    }

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<T> mObserver;
        int mSeenVersion = -1;

        Binding(LifecycleOwner owner, Observer<T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        void deliver() {
            if (mSeenVersion < mVersion && mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mSeenVersion = mVersion;
                mObserver.onChanged(mData);
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
            } else {
                deliver();
            }
        }
    }
}
