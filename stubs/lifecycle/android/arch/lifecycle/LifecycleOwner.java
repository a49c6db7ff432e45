// Stand-in for android.arch.lifecycle:common 1.1.1 (not served here): anything with a Lifecycle.
package android.arch.lifecycle;

public interface LifecycleOwner {

    Lifecycle getLifecycle();
}
