/*
 * Adds to each state update the vector from pointer 0 to pointer 1 in the previous and current
 * events, which subclasses turn into angles. It also tests whether either pointer lies within the
 * system edge slop of the screen border. updateStateByEvent needs prevEvent set and both events
 * carrying at least two pointers.
 */
package com.welridor.detector;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Base class for Gesture Detectors that involve two pointers.
 */
public abstract class TwoPointerGestureDetector extends BaseGestureDetector {
	private float sentinelX, sentinelY;
	protected float prevVectorX, prevVectorY;
	protected float currVectorX, currVectorY;
	private final float edgeSlop;
	private float maxX;
	private float maxY;

	public TwoPointerGestureDetector(Context context) {
		super(context);
		final ViewConfiguration config = ViewConfiguration.get(context);
		// The edge slop is already scaled to the display density, so it is in pixels.
		edgeSlop = config.getScaledEdgeSlop();
	}

	@Override
	protected abstract void handleStartProgressEvent(int actionCode,
			MotionEvent event);

	@Override
	protected abstract void handleInProgressEvent(int actionCode,
			MotionEvent event);

	@Override
	protected void updateStateByEvent(MotionEvent event) {
		super.updateStateByEvent(event);
		final MotionEvent prev = prevEvent;

		// Delta touch vectors
		// 先将两个触点最后初始标记 -1
		sentinelX = -1;
		sentinelY = -1;

		// 算上一对触点的距离
		final float pX0 = prev.getX(0);
		final float pY0 = prev.getY(0);
		final float pX1 = prev.getX(1);
		final float pY1 = prev.getY(1);

		// The vector points from pointer 0 to pointer 1. For example, pointers at (100,200) and
		// (300,200) give (200,0).
		prevVectorX = pX1 - pX0;
		prevVectorY = pY1 - pY0;

		// 算当前一对触点的距离
		final float cX0 = event.getX(0);
		final float cY0 = event.getY(0);
		final float cX1 = event.getX(1);
		final float cY1 = event.getY(1);

		currVectorX = cX1 - cX0;
		currVectorY = cY1 - cY0;
	}

	protected boolean isSloppyGesture(MotionEvent event) {
		final DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();
		// The bounds are recomputed on each call, so they follow the current display size.
		maxX = metrics.widthPixels - edgeSlop;
		maxY = metrics.heightPixels - edgeSlop;
		final float edgeSlop = this.edgeSlop;
		final float maxX = this.maxX;
		final float maxY = this.maxY;
		// Raw coordinates are screen-relative, which matches the display-metrics bounds.
		final float x0 = event.getRawX();
		final float y0 = event.getRawY();
		final float x1 = getPointerX(event, 1);
		final float y1 = getPointerY(event, 1);

		// 如果两个触点其中一个在边缘区域则为true
		boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop || x0 > maxX
				|| y0 > maxY;
		boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX
				|| y1 > maxY;

		if (p0sloppy) {
			return true;
		} else if (p1sloppy) {
			return true;
		}

		return false;
	}

	/**
	 * Estimates the screen X of any pointer by shifting its view X by the offset seen on the first
	 * pointer. For example, getX 50 and getRawX 150 give an offset of -100, so getX(1)=80 becomes
	 * 180. An index out of range returns 0, which is below the edge slop and so counts as sloppy.
	 */
	protected static float getPointerX(MotionEvent event, int index) {
		final float offset = event.getX() - event.getRawX();
		if (index < event.getPointerCount()) {
			return event.getX(index) - offset;
		}
		return 0.0f;
	}

	/**
	 * Same estimate on the Y axis.
	 */
	protected static float getPointerY(MotionEvent event, int index) {
		final float offset = event.getY() - event.getRawY();
		if (index < event.getPointerCount()) {
			return event.getY(index) - offset;
		}
		return 0.0f;
	}
}
