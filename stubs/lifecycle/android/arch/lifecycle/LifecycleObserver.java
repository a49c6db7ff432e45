// Stand-in for android.arch.lifecycle:common 1.1.1 (not served here): marker for lifecycle observers.
package android.arch.lifecycle;

public interface LifecycleObserver {
}
