// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served here): receives LiveData values.
package android.arch.lifecycle;

public interface Observer<T> {

    void onChanged(T t);
}
