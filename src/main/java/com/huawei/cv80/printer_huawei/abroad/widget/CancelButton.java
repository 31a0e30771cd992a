/*
 * Image button that can switch to a circular progress ring in place of its image. setPercentage
 * turns the ring on. The ring has four white tick marks on the diagonals, a white arc for the
 * completed share starting at the top and a blue arc for the rest. setImageResource returns to the
 * image, and onLayout recomputes the stroke, bounds and tick path whenever the view is laid out.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CancelButton extends AppCompatImageView {
        private PointF center = new PointF();
        private Path tickPath = new Path();
        private Paint whitePaint = new Paint();
        private Paint bluePaint = new Paint();
        private RectF arcBounds = new RectF();
        // range [0, 360], -1 means no progress
        private float percentage = -1f;

        public CancelButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The stroke is 1/50 of the width, so a 100 px view draws 2 px lines, and insetting
            // the arc bounds by half the stroke keeps the whole ring inside the view.
            float strokeWidth = getWidth() / 50f;
            float halfStrokeWidth = strokeWidth / 2f;
            center.set(getWidth() / 2f, getHeight() / 2f);
            arcBounds.set(
                    halfStrokeWidth,
                    halfStrokeWidth,
                    getWidth() - halfStrokeWidth,
                    getHeight() - halfStrokeWidth);
            whitePaint.setColor(Color.WHITE);
            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setStrokeWidth(strokeWidth);
            bluePaint.setColor(Color.parseColor("#00B5E2"));
            bluePaint.setStyle(Paint.Style.STROKE);
            bluePaint.setStrokeWidth(strokeWidth);
            tickPath.reset();
            tickPath.moveTo(center.x, center.y);
            // One tick runs from the center straight up for a quarter of the height, and onDraw
            // rotates it into place.
            tickPath.lineTo(center.x, center.y - getHeight() / 4);
        }

        @Override
        public void setImageResource(int resId) {
            // Resetting to -1 makes onDraw show the new image instead of the ring.
            percentage = -1;
            super.setImageResource(resId);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (percentage == -1f) {
                super.onDraw(canvas);
            } else {
                canvas.save();
                int saveCount = canvas.getSaveCount();
                // Rotations of 45, 135, 225 and 315 degrees give four ticks on the diagonals.
                for (float degree = 45; degree <= 315; degree += 90) {
                    canvas.save();
                    canvas.rotate(degree, center.x, center.y);
                    canvas.drawPath(tickPath, whitePaint);
                    canvas.restore();
                }
                // Restoring to one below the count taken after the outer save undoes that save
                // too, so the arcs draw unrotated.
                canvas.restoreToCount(saveCount - 1);

                // 270 degrees is the top of the circle, and sweeps run clockwise: 90 degrees draws
                // a white quarter and a 270 degree blue remainder.
                canvas.drawArc(arcBounds, 270f, percentage, false, whitePaint);
                canvas.drawArc(arcBounds, 270f + percentage, 360f - percentage, false, bluePaint);
                // A full circle is drawn once, and then the button reverts to image mode for the
                // next redraw.
                if (percentage == 360f) {
                    percentage = -1;
                }
            }
        }

        public void setPercentage(float percent) {
            // Converts a 0 to 100 percentage into degrees, for example 50 becomes 180.
            this.percentage = percent * 3.6f;
            invalidate();
        }
    }
