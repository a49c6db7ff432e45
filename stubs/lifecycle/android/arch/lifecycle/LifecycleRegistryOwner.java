// Stand-in for android.arch.lifecycle:runtime 1.1.1 (not served here): an owner exposing its LifecycleRegistry.
package android.arch.lifecycle;

public interface LifecycleRegistryOwner extends LifecycleOwner {

    @Override
    LifecycleRegistry getLifecycle();
}
