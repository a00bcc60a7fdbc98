// Stand-in for android.arch.lifecycle:viewmodel, which the registry does not serve.
package android.arch.lifecycle;

/** Holds a screen's data across configuration changes; cleared with its ViewModelStore. */
public abstract class ViewModel {
    protected void onCleared() {
    }
}
