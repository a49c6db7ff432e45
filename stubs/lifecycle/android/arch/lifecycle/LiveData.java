// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served here): a value for observers at least STARTED.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();

    private final Map<Observer<? super T>, Binding> mObservers = new LinkedHashMap<>();
    private Object mData = NOT_SET;
    private int mVersion;
    private int mActiveCount;

    /**
     * The library throws IllegalStateException when observe is called off the main thread; this
     * stub does no thread check, here or in setValue.
     */
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Binding existing = mObservers.get(observer);
        if (existing != null) {
            if (existing.mOwner != owner) {
                throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
            }
            return;
        }
        Binding binding = new Binding(owner, observer);
        mObservers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = mObservers.remove(observer);
        if (binding != null) {
            binding.mOwner.getLifecycle().removeObserver(binding);
            binding.setActive(false);
        }
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return mData == NOT_SET ? null : (T) mData;
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    protected void postValue(final T value) {
        // The library coalesces posts so only the latest pending value gets set; this stub posts a
        // separate task for every call, so each value is set in turn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    protected void setValue(T value) {
        mVersion++;
        mData = value;
        for (Binding binding : new ArrayList<>(mObservers.values())) {
            binding.deliver();
        }
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    private class Binding implements GenericLifecycleObserver {

        final LifecycleOwner mOwner;
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = mOwner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
            } else {
                setActive(state.isAtLeast(Lifecycle.State.STARTED));
            }
        }

        void setActive(boolean active) {
            if (active == mActive) {
                return;
            }
            mActive = active;
            mActiveCount += active ? 1 : -1;
            if (active && mActiveCount == 1) {
                onActive();
            }
            if (!active && mActiveCount == 0) {
                onInactive();
            }
            if (mActive) {
                deliver();
            }
        }

        @SuppressWarnings("unchecked")
        void deliver() {
            if (mActive && mData != NOT_SET && mLastVersion < mVersion && mObservers.get(mObserver) == this
                    && mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mLastVersion = mVersion;
                mObserver.onChanged((T) mData);
            }
        }
    }
}
