// Stand-in for the unserved uCrop library: the photo under the crop frame; zoom, move, rotate by gesture or call, crop to the frame and save.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.welridor.detector.RotateGestureDetector;
import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.FileOutputStream;

public class GestureCropImageView extends TransformImageView {
    OverlayView overlay;
    private float targetAspectRatio;
    private int maxResultImageSizeX;
    private int maxResultImageSizeY;
    private float minScale = 1f;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean moveEnabled = true;
    private boolean needWrapCropBounds = true;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final RotateGestureDetector rotateDetector;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                postScale(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (moveEnabled) postTranslate(-dx, -dy);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Doubles the scale at once, while uCrop zooms toward the tap point in animated
                // steps up to its maximum scale.
                if (doubleTapEnabled) postScale(2f, e.getX(), e.getY());
                return true;
            }
        });
        rotateDetector = new RotateGestureDetector(context, new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector d) {
                postRotate(-d.getRotationDegrees());
                return true;
            }
        });
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public void setDoubleTapEnable(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public void setMoveEnable(boolean enabled) {
        moveEnabled = enabled;
    }

    public void setNeedWrapCropBounds(boolean need) {
        needWrapCropBounds = need;
    }

    public void setMaxResultImageSizeX(int size) {
        maxResultImageSizeX = size;
    }

    public void setMaxResultImageSizeY(int size) {
        maxResultImageSizeY = size;
    }

    /** width / height of the crop frame. */
    public void setTargetAspectRatio(float ratio) {
        // A ratio of 0 reaches the overlay as it is, and the overlay then fills the whole padded
        // view; in uCrop, 0 stands for the photo's own width / height ratio.
        targetAspectRatio = ratio;
        if (overlay != null) overlay.setTargetAspectRatio(ratio);
        onImageSet();
    }

    public float getMinScale() {
        return minScale;
    }

    private RectF cropRect() {
        return overlay != null ? overlay.getCropViewRect() : new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (overlay != null) overlay.setTargetAspectRatio(targetAspectRatio);
            onImageSet();
        }
    }

    /** Fits a new photo so that it just covers the crop frame, centred on it. */
    @Override
    protected void onImageSet() {
        RectF crop = cropRect();
        if (bitmap == null || crop.isEmpty()) {
            super.onImageSet();
            return;
        }
        minScale = Math.max(crop.width() / bitmap.getWidth(), crop.height() / bitmap.getHeight());
        imageMatrix.reset();
        imageMatrix.postScale(minScale, minScale);
        imageMatrix.postTranslate(crop.centerX() - bitmap.getWidth() * minScale / 2, crop.centerY() - bitmap.getHeight() * minScale / 2);
        setImageMatrix(imageMatrix);
    }

    /** Rotates by deltaAngle degrees about the centre of the crop frame. */
    public void postRotate(float deltaAngle) {
        RectF crop = cropRect();
        postRotate(deltaAngle, crop.centerX(), crop.centerY());
    }

    /** Moves and scales the photo back until it covers the crop frame again. */
    public void setImageToWrapCropBounds(boolean animate) {
        // The animate flag is ignored here and the photo jumps into place; uCrop animates the move
        // when it is true.
        if (bitmap == null) return;
        RectF crop = cropRect();
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(bounds);
        float grow = Math.max(crop.width() / bounds.width(), crop.height() / bounds.height());
        if (grow > 1f) {
            imageMatrix.postScale(grow, grow, crop.centerX(), crop.centerY());
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.mapRect(bounds);
        }
        float dx = bounds.left > crop.left ? crop.left - bounds.left : bounds.right < crop.right ? crop.right - bounds.right : 0;
        float dy = bounds.top > crop.top ? crop.top - bounds.top : bounds.bottom < crop.bottom ? crop.bottom - bounds.bottom : 0;
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (scaleEnabled) scaleDetector.onTouchEvent(event);
        if (rotateEnabled) rotateDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && needWrapCropBounds) {
            setImageToWrapCropBounds(false);
        }
        return true;
    }

    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        cropAndSaveImage(format, quality, callback, 0, true);
    }

    /**
     * Draws the part of the photo under the crop frame at the photo's own resolution on
     * backgroundColor, scaled down to the max result size when limitSize is set, and writes it
     * to the output Uri.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback,
                                 int backgroundColor, boolean limitSize) {
        // The crop and the file write run on the calling thread and only the callback is posted,
        // whereas uCrop does this work in a background task.
        try {
            RectF crop = cropRect();
            float scale = getCurrentScale();
            int w = Math.max(1, Math.round(crop.width() / scale));
            int h = Math.max(1, Math.round(crop.height() / scale));
            if (limitSize && maxResultImageSizeX > 0 && maxResultImageSizeY > 0
                    && (w > maxResultImageSizeX || h > maxResultImageSizeY)) {
                float down = Math.min((float) maxResultImageSizeX / w, (float) maxResultImageSizeY / h);
                w = Math.max(1, Math.round(w * down));
                h = Math.max(1, Math.round(h * down));
            }
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(backgroundColor);
            canvas.scale(w / crop.width(), h / crop.height());
            canvas.translate(-crop.left, -crop.top);
            canvas.concat(imageMatrix);
            canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            try (FileOutputStream os = new FileOutputStream(outputUri.getPath())) {
                out.compress(format, quality, os);
            }
            out.recycle();
            Matrix inverse = new Matrix();
            imageMatrix.invert(inverse);
            float[] corner = {crop.left, crop.top};
            inverse.mapPoints(corner);
            int width = w;
            int height = h;
            mainHandler.post(() -> callback.onBitmapCropped(outputUri, Math.round(corner[0]), Math.round(corner[1]), width, height));
        } catch (Exception e) {
            mainHandler.post(() -> callback.onCropFailure(e));
        }
    }
}
