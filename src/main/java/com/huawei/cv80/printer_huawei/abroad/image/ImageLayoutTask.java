/*
 * Renders one decoded photo onto a white 1056×1664 page as a print layout, as a background task.
 * doInBackground decodes the file behind the input Uri, deletes that file, scales the image to one
 * of eight sizes chosen by layoutType, and passes it to one drawing method. That method draws four
 * copies in a grid, two rotated copies stacked, or one centred copy, each outlined by a light grey
 * dashed frame. The page is written as a JPEG to editImage.tmp in the external cache directory,
 * and onPostExecute hands the input Uri, or null when decoding failed, to the UriCallback.
 */
package com.huawei.cv80.printer_huawei.abroad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.huawei.cv80.printer_huawei.abroad.e.UriCallback;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A background task to handle image layout processing
 */
public class ImageLayoutTask extends AsyncTask<Uri, Integer, Uri> {
    /**
     * Held weakly, so get() returns null once the context has been collected; doInBackground reads
     * it only to find the external cache directory.
     */
    private WeakReference<Context> contextRef;
    private UriCallback callback;
    /**
     * Divisors for the entries of sizes. pageWidth/ratioBaseWidth and photoHeight/ratioBaseHeight
     * both come to 21.12 px per unit, so a size pair keeps its proportions when scaled: 40×40
     * becomes 845×845.
     */
    private final float ratioBaseWidth = 50;
    private final float ratioBaseHeight = 76;
    private final float pageWidth = 1056;
    private final float photoHeight = 1605.12f;
    /**
     * Size of the output page; every drawing method allocates a bitmap of exactly this size and
     * centres its layout in it.
     */
    private final float canvasWidth = 1056;
    private final float canvasHeight = 1664;
    /**
     * Used as the spacing between each photo and its dashed frame.
     */
    private int borderGap = 10;
    private ArrayList<Pair<Float, Float>> sizes = new ArrayList<Pair<Float, Float>>();
    /**
     * Index into sizes and selector of the drawing method, set by the constructor. It must be 0 to
     * 7, or the ratio getters throw IndexOutOfBoundsException.
     */
    private int layoutType = 3;

    // Photo sizes as width/height pairs, selected by layoutType
    private void initSizes() {
        // The list index is the layoutType value, so the order of these adds must not change.
        sizes.add(new Pair<>(22f, 32f));
        sizes.add(new Pair<>(25f, 35f));
        sizes.add(new Pair<>(33f, 48f));
        sizes.add(new Pair<>(35f, 45f));
        sizes.add(new Pair<>(40f, 40f));
        sizes.add(new Pair<>(35f, 49f));
        sizes.add(new Pair<>(40f, 50f));
        sizes.add(new Pair<>(45f, 45f));
    }

    /**
     * initSizes runs here because doInBackground reads sizes through the ratio getters; the task
     * must not be executed before construction completes.
     */
    public ImageLayoutTask(Context context, UriCallback c, int type) {
        contextRef = new WeakReference<>(context);
        callback = c;
        layoutType = type;
        initSizes();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private float getWidthRatio() {
        // Example for layoutType 0: 22 / 50 = 0.44, and doInBackground turns that into round(1056
        // × 0.44) = 465 px.
        return (Float) sizes.get(layoutType).first / ratioBaseWidth;
    }

    private float getHeightRatio() {
        return (Float) sizes.get(layoutType).second / ratioBaseHeight;
    }

    /**
     * Lays out four unrotated copies in a 2×2 grid. It recycles bmp, so the caller must not draw
     * it afterwards.
     */
    private Bitmap drawCorners(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // With the layoutType 0 size of 465×676, topLeftX = (1056 − 930) / 2 = 63 and topLeftY =
        // (1664 − 1352) / 2 = 156.
        float topLeftX = (canvasWidth - 2 * w) / 2;
        float topLeftY = (canvasHeight - 2 * h) / 2;

        // The ±20 shifts push each copy away from the grid centre, leaving a 40 px gap between
        // neighbours both across and down.
        canvas.drawBitmap(bmp, topLeftX - 20, topLeftY - 20, paint);
        canvas.save();
        canvas.drawBitmap(bmp, topLeftX + w + 20, topLeftY - 20, paint);
        canvas.save();
        canvas.drawBitmap(bmp, topLeftX - 20, topLeftY + h + 20, paint);
        canvas.save();
        canvas.drawBitmap(bmp, topLeftX + w + 20, topLeftY + h + 20, paint);
        canvas.save();

        bmp.recycle();
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        // Dashes are 20 px long with 10 px gaps, drawn as a 4 px outline only.
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        // The top-left frame extends borderGap (10 px) beyond its photo on every side.
        RectF r = new RectF(topLeftX - 20 - borderGap, topLeftY - 20 - borderGap,
                topLeftX - 20 + w + borderGap, topLeftY - 20 + h + borderGap);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF(topLeftX + w + borderGap, topLeftY - 20 - borderGap,
                topLeftX + 20 + 2 * w + borderGap, topLeftY + h - borderGap);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF(topLeftX - 20 - borderGap, topLeftY + h + 20 - borderGap,
                topLeftX - 20 + w + borderGap, topLeftY + 20 + 2 * h + borderGap);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF(topLeftX + w + borderGap, topLeftY + h + 20 - borderGap,
                topLeftX + 20 + 2 * w + borderGap, topLeftY + 20 + 2 * h + borderGap);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Rotates the photo 90 degrees and stacks two copies vertically, centred on the page; bmp is
     * recycled here.
     */
    private Bitmap drawRotatedPairA(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // The rotated bitmap has swapped dimensions, h wide and w tall, which is why the x
        // centring uses h and the vertical stacking uses w.
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        bmp.recycle();
        // For layoutType 3 (739×950): topLeftX = (1056 − 950) / 2 = 53 and topLeftY = (1664 −
        // 1478) / 2 = 93, so the copies land at y 63 and 862, leaving 60 px between them.
        float topLeftX = (canvasWidth - h) / 2;
        float topLeftY = (canvasHeight - 2 * w) / 2;
        canvas.drawBitmap(rotated, topLeftX, topLeftY - 30, paint);
        canvas.save();
        canvas.drawBitmap(rotated, topLeftX, topLeftY + w + 30, paint);
        canvas.save();
        rotated.recycle();

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        // Subtracting borderGap before halving places each frame borderGap / 2 = 5 px outside its
        // photo on every side.
        RectF r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 - 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + w + borderGap - 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 + w + 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + 2 * w + borderGap + 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Produces the same drawing as drawRotatedPairA; doInBackground uses it for layoutType 2.
     */
    private Bitmap drawRotatedPairB(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        bmp.recycle();
        float topLeftX = (canvasWidth - h) / 2;
        float topLeftY = (canvasHeight - 2 * w) / 2;
        canvas.drawBitmap(rotated, topLeftX, topLeftY - 30, paint);
        canvas.save();
        canvas.drawBitmap(rotated, topLeftX, topLeftY + w + 30, paint);
        canvas.save();
        rotated.recycle();

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        RectF r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 - 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + w + borderGap - 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 + w + 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + 2 * w + borderGap + 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Produces the same drawing as drawRotatedPairA; doInBackground uses it for layoutType 3.
     */
    private Bitmap drawRotatedPairC(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        bmp.recycle();
        float topLeftX = (canvasWidth - h) / 2;
        float topLeftY = (canvasHeight - 2 * w) / 2;
        canvas.drawBitmap(rotated, topLeftX, topLeftY - 30, paint);
        canvas.save();
        canvas.drawBitmap(rotated, topLeftX, topLeftY + w + 30, paint);
        canvas.save();
        rotated.recycle();

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        RectF r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 - 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + w + borderGap - 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 + w + 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + 2 * w + borderGap + 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Produces the same drawing as drawRotatedPairA; doInBackground uses it for layoutType 5.
     */
    private Bitmap drawRotatedPairD(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        bmp.recycle();
        float topLeftX = (canvasWidth - h) / 2;
        float topLeftY = (canvasHeight - 2 * w) / 2;
        canvas.drawBitmap(rotated, topLeftX, topLeftY - 30, paint);
        canvas.save();
        canvas.drawBitmap(rotated, topLeftX, topLeftY + w + 30, paint);
        canvas.save();
        rotated.recycle();

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        RectF r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 - 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + w + borderGap - 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();
        r = new RectF((canvasWidth - h - borderGap) / 2, (canvasHeight - 2 * w - borderGap) / 2 + w + 30,
                (canvasWidth - h - borderGap) / 2 + h + borderGap, (canvasHeight - 2 * w - borderGap) / 2 + 2 * w + borderGap + 30);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Draws one unrotated copy in the page centre; for layoutType 6 (845×1056) its top-left corner
     * is at (105.5, 304). bmp is recycled.
     */
    private Bitmap drawSingleCentered(Bitmap bmp, int w, int h) {
        Bitmap output = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(bmp, (canvasWidth - w) / 2, (canvasHeight - h) / 2, paint);
        canvas.save();

        bmp.recycle();
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        // As in the rotated layouts, the frame sits borderGap / 2 = 5 px outside the photo.
        RectF r = new RectF((canvasWidth - w - borderGap) / 2, (canvasHeight - h - borderGap) / 2,
                (canvasWidth - w - borderGap) / 2 + w + borderGap, (canvasHeight - h - borderGap) / 2 + h + borderGap);
        canvas.restore();
        canvas.drawRect(r, p);
        canvas.save();

        return output;
    }

    /**
     * Runs off the UI thread. It reads only the first Uri, which must point to a local file path
     * that BitmapFactory can decode.
     */
    @Override
    protected Uri doInBackground(Uri... params) {
        Bitmap temp = BitmapFactory.decodeFile(params[0].getPath());
        // A file that doesn't decode is kept and null is handed on. Otherwise the input file is
        // deleted right after decoding, so the same Uri cannot be processed twice.
        if (temp == null) {
            return null;
        }
        File f = new File(params[0].getPath());
        f.delete();

        // Example for layoutType 3: w = round(1056 × 35 / 50) = round(739.2) = 739, and h =
        // round(1605.12 × 45 / 76) = round(950.4) = 950.
        int w = Math.round(pageWidth * getWidthRatio());
        int h = Math.round(photoHeight * getHeightRatio());
        // Stretches the source to exactly w×h whatever its own aspect ratio, with filtering off,
        // then frees the full-size decode.
        Bitmap bmp = Bitmap.createScaledBitmap(temp, w, h, false);
        temp.recycle();
        AppLogger.logError("AAAAA", "w: " + bmp.getWidth());
        AppLogger.logError("AAAAA", "h: " + bmp.getHeight());

        Bitmap finalB;
        // Mapping: 0 gives the grid; 1, 2, 3 and 5 give the rotated pair; 4, 6, 7 give the single
        // centred copy.
        if (layoutType == 0) {
            finalB = drawCorners(bmp, w, h);
        } else if (layoutType == 1) {
            finalB = drawRotatedPairA(bmp, w, h);
        } else if (layoutType == 2) {
            finalB = drawRotatedPairB(bmp, w, h);
        } else if (layoutType == 3) {
            finalB = drawRotatedPairC(bmp, w, h);
        } else if (layoutType == 5) {
            finalB = drawRotatedPairD(bmp, w, h);
        } else {
            finalB = drawSingleCentered(bmp, w, h);
        }

        FileOutputStream out = null;
        try {
            // The path is fixed, so each run overwrites the previous page.
            out = new FileOutputStream(contextRef.get().getExternalCacheDir() + "/editImage.tmp");
            // JPEG at quality 100. On an IOException the trace is printed, and the input Uri is
            // still returned.
            finalB.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            bmp.recycle();
            finalB.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is the input Uri, whose file was deleted above; the rendered page exists only
        // at the cache path.
        return params[0];
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground, so the callback also
     * receives null when decoding failed.
     */
    @Override
    protected void onPostExecute(Uri save) {
        callback.onUriReceived(save);
        super.onPostExecute(save);
    }
}
