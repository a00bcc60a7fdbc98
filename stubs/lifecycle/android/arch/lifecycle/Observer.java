// Stand-in for android.arch.lifecycle:livedata-core, which the registry does not serve.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
