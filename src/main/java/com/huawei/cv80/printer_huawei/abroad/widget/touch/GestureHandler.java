/*
 * Turns raw touch events into higher-level callbacks on a MotionListener. onTouch first notes
 * whether a second finger has come down. It then passes the event to a ScaleGestureDetector when
 * two or more pointers are present, or to a GestureDetector when there is one. The detectors'
 * callbacks, in the anonymous gesture listener and in ScaleListener, forward taps, drags, flings
 * and pinches to the listener. The shared touch_state flag lets double tap, single tap, scroll and
 * fling be suppressed during multi-finger gestures, and pointerMode 3 zeroes the vertical part of
 * drags and flings. A listener is expected before touches arrive, since most callbacks call it
 * directly.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;

public class GestureHandler {
    private static final String TAG = GestureHandler.class.getSimpleName();
    @SuppressWarnings("FieldCanBeLocal")
    private GestureDetector gestureDetector;
    @SuppressWarnings("FieldCanBeLocal")
    private ScaleGestureDetector scaleDetector;
    /**
     * 1 once a second finger goes down and 0 again on the final up or cancel. Lifting one of two
     * fingers leaves it at 1.
     */
    private int touch_state =0;
    /**
     * 3 limits drags and flings to the horizontal axis; it stays -1 until setPointerMode is
     * called.
     */
    private int pointerMode = -1;
    private MotionListener listener;
    public interface MotionListener {
        void onTouchDown();
        void onSingleTap();
        void onDrag(float dx, float dy);
        void onFling(float velocityX,float velocityY);
        void onPinch(float scale, float x, float y,boolean bIsBegin);
        void onDoubleTap();

    }//监听者

    private static void log(String msg, int lv) {
        LogFacade.log(TAG, msg, lv);
    }

    public void setListener(MotionListener listener) {
        this.listener = listener;
    }

    public void setPointerMode(int pointerMode) {
        this.pointerMode = pointerMode;
    }

    public GestureHandler(Context context) {
        // gestureListener is a field initializer, which Java runs before this constructor body, so
        // it is already non-null here.
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean onTouch(MotionEvent event) {
        // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchDown();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touch_state = 1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touch_state = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }

        // Multi-finger events reach only the scale detector and single-finger events only the
        // gesture detector, so the pinch part of a gesture does not also feed scroll detection.
        if (event.getPointerCount() >= 2) {
            scaleDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 1) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so the rest of the gesture keeps being delivered.
        return true;
    }
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets GestureDetector go on to report scroll, fling and
            // taps for this gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (touch_state!=1) {
                listener.onDoubleTap();
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// A tap is ignored while touch_state still marks a multi-finger gesture.
        	if (touch_state==1) {
        		return false;
        	}
            if (null != listener) {
                listener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
        	if (touch_state==1) {
        		return false;
        	}
            // Scroll distances are the previous position minus the current one. Mode 3 passes 0
            // for the vertical part, so only horizontal movement reaches the listener.
            if(pointerMode == 3){
                listener.onDrag(distanceX, 0);
            }
            else{
                listener.onDrag(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
        	if (touch_state==1) {
        		return false;
        	}

        	log("onFling velocityX: " + velocityX + ", velocityY: " + velocityY, 3);
        	// As with scroll, mode 3 drops the vertical velocity.
        	if(pointerMode == 3){
                listener.onFling(velocityX,0);
            }
            else{
                listener.onFling(velocityX,velocityY);
            }
            return true;
        }
    };

    /**
     * Sends one pinch with bIsBegin true when scaling starts, then one per scale step with false.
     * The factor is relative to the previous event, so 1.05 means the fingers spread 5% since the
     * last call.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            listener.onPinch(
                    detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(),true
            );
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            listener.onPinch(
                    detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(),false
            );
            return true;
        }
    }
}
