package com.welridor.detector;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Detector for Move gesture.
 */
public class MoveGestureDetector extends BaseGestureDetector {
	/**
	 * This shared zero point is what getFocusDelta returns when the pointer count changes.
	 */
	private static final PointF EMPTY_PT = new PointF();
	private final OnMoveGestureListener listener;
	private PointF currFocus;
	private PointF prevFocus;
	private PointF cumulativeDelta = new PointF();
	private PointF focusDelta = new PointF();

	/**
	 * Add move listener.
	 */
	public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * Listener for move gestures.
	 */
	public interface OnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector);

		public boolean onMoveBegin(MoveGestureDetector detector);

		public void onMoveEnd(MoveGestureDetector detector);
	}

	/**
	 * Helper class which may be extended and where the methods may be
	 * implemented. This way it is not necessary to implement all methods of
	 * OnMoveGestureListener.
	 */
	public static class SimpleOnMoveGestureListener implements
			OnMoveGestureListener {

		/**
		 * {@inheritDoc}
		 *
		 * Returning true makes the current event the new previous event.
		 */
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}

		/**
		 * {@inheritDoc}
		 *
		 * Returning false keeps the gesture from starting.
		 */
		public boolean onMoveBegin(MoveGestureDetector detector) {
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public void onMoveEnd(MoveGestureDetector detector) {
			// Do nothing
		}
	}

	@Override
	protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
		// The event becomes both previous and current, so the first focus delta is zero.
		case MotionEvent.ACTION_DOWN:
			reset();
			prevEvent = MotionEvent.obtain(event);
			timeDelta = 0;

			updateStateByEvent(event);
			break;

		// The gesture starts on the first MOVE after DOWN. If onMoveBegin returns false, every
		// later MOVE asks again.
		case MotionEvent.ACTION_MOVE:
			inProgress = listener.onMoveBegin(this);
			break;
		}
	}

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
		case MotionEvent.ACTION_MOVE:
			updateStateByEvent(event);

			// Only accept the event if the relative pressure is above 67%
			// of the previous event.
			if (currPressure / prevPressure > 0.67f) {
				final boolean updatePrevious = listener.onMove(this);
				// When onMove returns false, later deltas keep measuring from the older event, so
				// they grow across moves.
				if (updatePrevious) {
					prevEvent.recycle();
					prevEvent = MotionEvent.obtain(event);
				}
			}

			break;

		// Only UP or CANCEL ends the gesture. Pointer down/up events while in progress are
		// ignored.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onMoveEnd(this);
			reset();
			break;
		}
	}

	@Override
	protected void updateStateByEvent(MotionEvent event) {
		super.updateStateByEvent(event);

		final MotionEvent prev = prevEvent;

		currFocus = getFocusCenter(event);
		prevFocus = getFocusCenter(prev);

		// A change in pointer count yields a zero delta
		final boolean p0sp1 = prev.getPointerCount() != event.getPointerCount();
		focusDelta = p0sp1 ? EMPTY_PT : new PointF(
				currFocus.x - prevFocus.x, currFocus.y - prevFocus.y);
		cumulativeDelta.x += focusDelta.x;
		cumulativeDelta.y += focusDelta.y;
	}

	/**
	 * 获取屏幕中心点，简单的说就是各触点坐标和的平均值
	 */
	private PointF getFocusCenter(MotionEvent event) {
		// The focus is the mean of all pointers: fingers at x 0, 30 and 60 give 30.
		final int pointerCount = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		return new PointF(x / pointerCount, y / pointerCount);
	}

	/**
	 * Return the change in focus position between the previous event and the
	 * current event.
	 * 
	 * @return The change in focus position
	 */
	public PointF getFocusDelta() {
		return focusDelta;
	}
	
}
