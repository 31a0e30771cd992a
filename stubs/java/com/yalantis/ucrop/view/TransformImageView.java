// Stand-in for the unserved uCrop library: an ImageView that loads a photo from a Uri and shows it through a matrix.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class TransformImageView extends ImageView {
    /**
     * This stub caps each side at a fixed 4096 pixels, whereas uCrop works out its maximum bitmap
     * size at run time.
     */
    private static final int MAX_SIDE = 4096;

    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    protected final Matrix imageMatrix = new Matrix();
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected TransformImageListener listener;
    protected Uri outputUri;
    protected Bitmap bitmap;

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        this.listener = listener;
    }

    /** Decodes the photo (sampled down to at most 4096 px a side, turned upright by its EXIF tag); the listener hears of it after the caller's pending work. */
    public void setImageUri(Uri input, Uri output) throws Exception {
        outputUri = output;
        Bitmap decoded;
        // This stub decodes on whatever thread calls setImageUri, whereas uCrop decodes the bitmap
        // in a background task and reports the result to the listener on the main thread
        // afterwards.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            decode(input, opts);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            while (opts.outWidth / opts.inSampleSize > MAX_SIDE || opts.outHeight / opts.inSampleSize > MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            decoded = decode(input, opts);
            if (decoded == null) {
                throw new IllegalArgumentException("cannot decode " + input);
            }
            int degrees = exifDegrees(input);
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
            }
        } catch (Exception e) {
            mainHandler.post(() -> {
                if (listener != null) listener.onLoadFailure(e);
            });
            return;
        }
        setImageBitmap(decoded);
        onImageSet();
        mainHandler.post(() -> {
            if (listener != null) listener.onLoadComplete();
        });
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws Exception {
        try (InputStream in = open(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    private InputStream open(Uri uri) throws Exception {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new java.io.FileInputStream(uri.getPath());
        }
        return getContext().getContentResolver().openInputStream(uri);
    }

    private int exifDegrees(Uri uri) {
        try (InputStream in = open(uri)) {
            return new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** Called when a new photo is loaded (a swapped bitmap, e.g. flipped, keeps the transform); subclasses fit it to their frame. */
    protected void onImageSet() {
        imageMatrix.reset();
        setImageMatrix(imageMatrix);
    }

    public Bitmap getViewBitmap() {
        return bitmap;
    }

    public float getCurrentScale() {
        float[] v = new float[9];
        imageMatrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    public float getCurrentAngle() {
        float[] v = new float[9];
        imageMatrix.getValues(v);
        return (float) -(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    public void postScale(float deltaScale, float px, float py) {
        if (deltaScale != 0) {
            imageMatrix.postScale(deltaScale, deltaScale, px, py);
            setImageMatrix(imageMatrix);
            if (listener != null) listener.onScale(getCurrentScale());
        }
    }

    public void postRotate(float deltaAngle, float px, float py) {
        if (deltaAngle != 0) {
            imageMatrix.postRotate(deltaAngle, px, py);
            setImageMatrix(imageMatrix);
            if (listener != null) listener.onRotate(getCurrentAngle());
        }
    }

    public void postTranslate(float dx, float dy) {
        if (dx != 0 || dy != 0) {
            imageMatrix.postTranslate(dx, dy);
            setImageMatrix(imageMatrix);
        }
    }
}
