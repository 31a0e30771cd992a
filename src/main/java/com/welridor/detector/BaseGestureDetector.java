package com.welridor.detector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base class for Gesture Detectors.
 */
public abstract class BaseGestureDetector {
    protected final Context context;
    protected boolean inProgress;
    protected MotionEvent prevEvent;
    protected MotionEvent currEvent;
    protected float currPressure;
    protected float prevPressure;
    protected long timeDelta;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    /**
     * All gesture detectors need to be called through this method to be able to
     * detect gestures. This method delegates work to handler methods
     * (handleStartProgressEvent and handleInProgressEvent) implemented in
     * extending classes.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN/UP match whichever pointer
        // caused them.
        final int actionCode = action & MotionEvent.ACTION_MASK;

        if (!inProgress) {
            handleStartProgressEvent(actionCode, event);
        } else {
            handleInProgressEvent(actionCode, event);
        }

        // Every event is consumed, including those the subclass ignores.
        return true;
    }

    /**
     * Called when the current event occurred when NOT in progress.
     */
    protected abstract void handleStartProgressEvent(int actionCode,
            MotionEvent event);

    /**
     * Called when the current event occurred when in progress.
     */
    protected abstract void handleInProgressEvent(int actionCode,
            MotionEvent event);

    /**
     * Stores a copy of the event as the current event and updates the time
     * delta and pressures relative to the previous event.
     */
    protected void updateStateByEvent(MotionEvent event) {
        // prevEvent must be non-null here. Subclasses obtain it from the starting event before the
        // first call.
        final MotionEvent prev = prevEvent;

        // Reset currEvent
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }

        // The event is copied because the caller's instance may be reused after dispatch. The copy
        // is recycled on the next update or reset.
        currEvent = MotionEvent.obtain(event);

        // timeDelta is measured from the stored previous event, not the last event seen. It keeps
        // growing until a listener has prevEvent replaced.
        final long tMoveEvent = event.getEventTime();
        timeDelta = tMoveEvent - prev.getEventTime();

        // 这个好像是判断手指是不是按着屏幕的
        currPressure = event.getPressure(event.getActionIndex());
        prevPressure = prev.getPressure(prev.getActionIndex());
    }

    /**
     * Reset any state variables and performs a recycle for any cached
     * MotionEvents.
     */
    protected void reset() {
        // Afterwards both cached events are null and must be obtained again before
        // updateStateByEvent runs.
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        inProgress = false;
    }
}
