// Stand-in for android.arch.lifecycle:common 1.1.1 (not served here): the observer LifecycleRegistry calls.
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {

    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
