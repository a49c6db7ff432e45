// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served here): base of view models kept in a ViewModelStore.
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }
}
