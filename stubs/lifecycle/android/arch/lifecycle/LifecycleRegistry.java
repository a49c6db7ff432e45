// Stand-in for android.arch.lifecycle:runtime 1.1.1 (not served here): tracks a state and steps observers to it.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {

    /**
     * The library keeps the owner through a weak reference; this stub holds it strongly.
     */
    private final LifecycleOwner mOwner;
    private final Map<GenericLifecycleObserver, State> mObservers = new LinkedHashMap<>();
    private State mState = State.INITIALIZED;
    private boolean mSyncing;

    public LifecycleRegistry(LifecycleOwner owner) {
        mOwner = owner;
    }

    public void markState(State state) {
        mState = state;
        sync();
    }

    public void handleLifecycleEvent(Event event) {
        markState(stateAfter(event));
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // The library accepts any LifecycleObserver and adapts it; this stub takes only
        // GenericLifecycleObserver and throws IllegalArgumentException for anything else.
        if (!(observer instanceof GenericLifecycleObserver)) {
            throw new IllegalArgumentException("only GenericLifecycleObserver is supported: " + observer);
        }
        if (!mObservers.containsKey(observer)) {
            mObservers.put((GenericLifecycleObserver) observer,
                    mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            sync();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    // Steps every observer one event at a time to the current state; callbacks may add, remove or move on.
    private void sync() {
        if (mSyncing) {
            return;
        }
        mSyncing = true;
        try {
            boolean moved;
            do {
                moved = false;
                // When lowering state, the library steps the newest observers first; this stub
                // walks observers in insertion order in both directions.
                for (GenericLifecycleObserver observer : new ArrayList<>(mObservers.keySet())) {
                    State state;
                    while ((state = mObservers.get(observer)) != null && state != mState) {
                        Event event = state.compareTo(mState) < 0 ? up(state) : down(state);
                        if (event == null) {
                            mObservers.put(observer, mState);
                            continue;
                        }
                        mObservers.put(observer, stateAfter(event));
                        observer.onStateChanged(mOwner, event);
                        moved = true;
                    }
                }
            } while (moved);
        } finally {
            mSyncing = false;
        }
    }

    private static State stateAfter(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            default:
                return State.DESTROYED;
        }
    }

    private static Event up(State state) {
        switch (state) {
            case INITIALIZED:
            case DESTROYED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            default:
                return Event.ON_RESUME;
        }
    }

    private static Event down(State state) {
        switch (state) {
            case RESUMED:
                return Event.ON_PAUSE;
            case STARTED:
                return Event.ON_STOP;
            case CREATED:
                return Event.ON_DESTROY;
            default:
                return null;
        }
    }
}
