package com.welridor.detector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detector for Rotate gesture.
 */
public class RotateGestureDetector extends TwoPointerGestureDetector {
    private final OnRotateGestureListener listener;
    private boolean sloppyGesture;

    /**
     * Add rotate listener.
     */
    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Listener for rotate gestures.
     */
    public interface OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector);

        public boolean onRotateBegin(RotateGestureDetector detector);

        public void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * Helper class which may be extended and where the methods may be implemented. This way it is not necessary to implement
     * all methods of OnRotateGestureListener.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        /**
         * {@inheritDoc}
         *
         * Returning true makes the current event the new previous event.
         */
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        /**
         * {@inheritDoc}
         *
         * Returning false keeps the gesture from starting.
         */
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public void onRotateEnd(RotateGestureDetector detector) {
            // Do nothing, overridden implementation may be used
        }
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
        // Only a second pointer going down can start the gesture. Since prevEvent equals the
        // current event, the first rotation reads 0.
        case MotionEvent.ACTION_POINTER_DOWN:
            reset(); // Start fresh

            prevEvent = MotionEvent.obtain(event); // Store the down event
            timeDelta = 0;

            updateStateByEvent(event);

            // See if we have a sloppy gesture
            sloppyGesture = isSloppyGesture(event); // If it's not a sloppy gesture, continue
            if (!sloppyGesture) {
                // It's a real gesture (doesn't happen near the bezel). Report it to the listener
                inProgress = listener.onRotateBegin(this);
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // Gesture ended, do not report anything related to the current event
            break;

        case MotionEvent.ACTION_MOVE:
            // Only a deferred sloppy start is re-checked. A begin refused by the listener is not
            // retried before the next POINTER_DOWN.
            if (sloppyGesture) {
                // See if we still have a sloppy gesture
                sloppyGesture = isSloppyGesture(event);
                if (!sloppyGesture) {
                    // No, it's a real gesture now. Report it to the listener
                    inProgress = listener.onRotateBegin(this);
                }
            }
            break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
        case MotionEvent.ACTION_POINTER_UP:
            // Any lifted finger ends the gesture, even with more fingers down. State is updated
            // first so onRotateEnd reads the last vectors.
            updateStateByEvent(event); // Update state with the final event

            // If it's not a sloppy gesture, report it to the listener
            if (!sloppyGesture) {
                listener.onRotateEnd(this);
            }

            reset();

            break;
        // CANCEL skips the state update, so the listener sees values from the last MOVE.
        case MotionEvent.ACTION_CANCEL:
            // If it's not a sloppy gesture, report it to the listener
            if (!sloppyGesture) {
                listener.onRotateEnd(this);
            }

            reset();
            break;

        case MotionEvent.ACTION_MOVE:
            updateStateByEvent(event);

            // Only accept the event if the relative pressure is above 67% of the previous event.
            if (currPressure / prevPressure > 0.67f) {
                // When onRotate returns false, getRotationDegrees keeps reporting the total angle
                // since the last accepted event.
                final boolean updatePrevious = listener.onRotate(this);
                if (updatePrevious) {
                    prevEvent.recycle();
                    prevEvent = MotionEvent.obtain(event);
                }
            }

            break;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        // Clearing the flag lets the next POINTER_DOWN decide afresh.
        sloppyGesture = false;
    }

    /**
     * Return the rotation difference from the previous rotate event to the current event.
     * 
     * @return The rotation difference in degrees.
     */
    public float getRotationDegrees() {
        // prev (1,0) and curr (0,1) give 0 - 90 = -90. The result is not wrapped: 170° to -170°
        // gives 340 rather than -20.
        return (float) ((Math.atan2(prevVectorY, prevVectorX) - Math.atan2(currVectorY, currVectorX)) * 180.0 / Math.PI);
    }
}
