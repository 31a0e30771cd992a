// Stand-in for the unserved uCrop library: the crop frame over the photo, with the dimmed outside, grid and an optional mask picture.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OverlayView extends View {
    private final RectF cropViewRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float targetAspectRatio;
    private int dimmedColor = 0x8c000000;
    private int cropGridColor = Color.WHITE;
    private int cropFrameColor = Color.WHITE;
    private boolean circleDimmedLayer;
    private boolean showCropFrame = true;
    private boolean showCropGrid = true;
    private boolean moveEnable;
    private int overlayType;
    private Drawable mask;
    private float lastX, lastY;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimmedColor(int color) {
        dimmedColor = color;
        invalidate();
    }

    public void setCircleDimmedLayer(boolean circle) {
        circleDimmedLayer = circle;
        invalidate();
    }

    public void setShowCropFrame(boolean show) {
        showCropFrame = show;
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        showCropGrid = show;
        invalidate();
    }

    public void setCropGridColor(int color) {
        cropGridColor = color;
        invalidate();
    }

    public void setCropFrameColor(int color) {
        cropFrameColor = color;
        invalidate();
    }

    /** When set, the frame can be dragged over the photo. */
    public void setMoveEnable(boolean enable) {
        moveEnable = enable;
    }

    /** 0: frame only; otherwise the mask picture is drawn inside the frame. */
    public void setOverlayType(int type) {
        overlayType = type;
        invalidate();
    }

    public void setMaskResource(int resId) {
        mask = getContext().getDrawable(resId);
        invalidate();
    }

    public RectF getCropViewRect() {
        return cropViewRect;
    }

    /** Centres the largest frame of the given width / height ratio in the view. */
    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float fw = w, fh = h;
        if (ratio > 0) {
            if (w / ratio <= h) fh = w / ratio; else fw = h * ratio;
        }
        float l = getPaddingLeft() + (w - fw) / 2, t = getPaddingTop() + (h - fh) / 2;
        cropViewRect.set(l, t, l + fw, t + fh);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) setTargetAspectRatio(targetAspectRatio);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!moveEnable || cropViewRect.isEmpty()) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.max(-cropViewRect.left, Math.min(getWidth() - cropViewRect.right, e.getX() - lastX));
            float dy = Math.max(-cropViewRect.top, Math.min(getHeight() - cropViewRect.bottom, e.getY() - lastY));
            cropViewRect.offset(dx, dy);
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropViewRect.isEmpty()) return;
        canvas.save();
        Path hole = new Path();
        if (circleDimmedLayer) {
            hole.addCircle(cropViewRect.centerX(), cropViewRect.centerY(), Math.min(cropViewRect.width(), cropViewRect.height()) / 2, Path.Direction.CW);
        } else {
            hole.addRect(cropViewRect, Path.Direction.CW);
        }
        canvas.clipPath(hole, Region.Op.DIFFERENCE);
        canvas.drawColor(dimmedColor);
        canvas.restore();
        if (overlayType != 0 && mask != null) {
            Rect r = new Rect();
            cropViewRect.round(r);
            mask.setBounds(r);
            mask.draw(canvas);
        }
        paint.setStyle(Paint.Style.STROKE);
        if (showCropGrid) {
            paint.setColor(cropGridColor);
            // Stroke widths are fixed at 1 for the grid and 2 for the frame; uCrop lets them be
            // set through setCropGridStrokeWidth and setCropFrameStrokeWidth.
            paint.setStrokeWidth(1);
            // The grid here is always three by three, with two lines each way; uCrop's own
            // OverlayView takes its row and column counts from setCropGridRowCount and
            // setCropGridColumnCount.
            for (int i = 1; i < 3; i++) {
                float x = cropViewRect.left + cropViewRect.width() * i / 3;
                float y = cropViewRect.top + cropViewRect.height() * i / 3;
                canvas.drawLine(x, cropViewRect.top, x, cropViewRect.bottom, paint);
                canvas.drawLine(cropViewRect.left, y, cropViewRect.right, y, paint);
            }
        }
        if (showCropFrame) {
            paint.setColor(cropFrameColor);
            paint.setStrokeWidth(2);
            canvas.drawRect(cropViewRect, paint);
        }
    }
}
