/*
 * Writes bitmaps to disk as PNG, as JPEG, or as a scaled JPEG with a watermark, off the calling
 * thread on a private single-thread executor. Each public save method submits one task, which
 * encodes the bitmap, reports the outcome through the ResultCallback given to the constructor,
 * then shuts the executor down and clears it, so an instance serves a single save. The callback
 * therefore runs on the worker thread, not the caller's. The watermark path first writes the plain
 * JPEG, hands it to the HiAR API to generate a key, and only then re-encodes with the watermark.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.drasarex.sdk.HiARAPI;
import com.drasarex.sdk.listener.GeneratesKeyListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageSaver {
    private ExecutorService executor = null;
    private ResultCallback callback;
    /**
     * Gap in pixels kept between the watermark and the bottom-right corner of the centred output
     * region.
     */
    private final int margin = 32;

    public interface ResultCallback {
        void onResult(boolean ok);
    }

    public AsyncImageSaver(ResultCallback cb) {
        initExecutor();
        callback = cb;
    }

    private void initExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    // 保存PNG图片，保存完成后回调 callback.onResult
    public void saveAsPng(final Bitmap bitmap, final String filePath) {
        // savePng recycles the bitmap only when the write succeeds, so after a true result the
        // caller must not use it.
        executor.submit(() -> {
            boolean ok = savePng(bitmap, filePath);
            callback.onResult(ok);
            shutdownExecutor();
        });
    }

    // 保存JPEG图片，是否优化占用空间，保存完成后回调 callback.onResult
    public void saveAsJpeg(final Bitmap bitmap, final String filePath, final boolean zip) {
        // saveJpeg recycles the bitmap whatever the outcome.
        executor.submit(() -> {
            boolean ok = saveJpeg(bitmap, filePath, zip);
            callback.onResult(ok);
            shutdownExecutor();
        });
    }

    public void saveWithWatermark(final Bitmap bitmap, final Bitmap watermark,
                                  final String filePath, HiARAPI hiarApi) {
        executor.submit(() -> {
            // Single-element array so the anonymous listener can set a flag that the enclosing
            // lambda reads.
            final boolean[] uploadSuccess = {false};
            final File file = new File(filePath);
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // The unwatermarked image is written first because the HiAR call below takes it
                // from filePath.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                callback.onResult(false);
                shutdownExecutor();
                return;
            }
            hiarApi.generateKeyWithImage(filePath, filePath, new GeneratesKeyListener() {
                @Override
                public void onSucceed(String mName) {
                    AppLogger.logDebug("FileSaving", "onSucceed:" + mName);
                    uploadSuccess[0] = true;
                    // The key just generated is removed again by name, and the result of that is
                    // only logged.
                    List<String> list = new ArrayList<>();
                    list.add(mName);
                    boolean removeKeysByName = hiarApi.removeKeysByName(list);
                    AppLogger.logDebug("FileSaving", "removeKeysByName:" + removeKeysByName);
                }

                @Override
                public void onError(String mName) {
                    AppLogger.logDebug("FileSaving", "onError:" + mName);
                    uploadSuccess[0] = false;
                }
            });
            // The flag is read as soon as generateKeyWithImage returns, so the watermark is
            // applied only if onSucceed has already run by then; a later listener call has no
            // effect on the outcome.
            if (uploadSuccess[0]){
                boolean result = saveJpegWithWatermark(bitmap, watermark, filePath);
                callback.onResult(result);
            }else {
                callback.onResult(false);
            }
            shutdownExecutor();
        });
    }

    private boolean savePng(Bitmap bitmap, String filePath) {
        long startTime = System.currentTimeMillis();
        AppLogger.logDebug("FileSaving", "savePNG S:");
        boolean ok = false;
        File file = new File(filePath);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            bitmap.recycle();
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppLogger.logDebug("FileSaving", "savePNG E:" + (System.currentTimeMillis() - startTime));
        return ok;
    }

    private boolean saveJpeg(Bitmap bitmap, String filePath, boolean zip) {
        long startTime = System.currentTimeMillis();
        AppLogger.logDebug("FileSaving", "saveJPEG S:");
        boolean ok = false;
        int quality = 100;
        File file = new File(filePath);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
            AppLogger.logInfo("FileSaving", "quality:" + quality + ",file size :" + file.length());
            if (zip) {
                // Re-encodes the whole file one quality step lower until it is at most 1.1 ×
                // 1048576 = 1153433.6 bytes; for example a 1.4 MB result at 100 is retried at 99,
                // 98 and so on, each pass overwriting filePath.
                while (file.length() > 1153433.6) { // 1.1Mb
                    quality--;
                    outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    outputStream.close();
                    AppLogger.logInfo("FileSaving", "quality:" + quality + ",file size :" + file.length());
                }
            }
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
        AppLogger.logDebug("FileSaving", "saveJPEG E:" + (System.currentTimeMillis() - startTime));
        return ok;
    }

    private boolean saveJpegWithWatermark(Bitmap bitmap, Bitmap watermark,
                                          final String filePath) {
        long startTime = System.currentTimeMillis();
        AppLogger.logDebug("FileSaving", "saveJPEGWithWaterMark S:");
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int ww = watermark.getWidth();
        int wh = watermark.getHeight();
        float scale;
        // Taking the larger ratio makes the scaled image cover the target box in both dimensions:
        // a 4000×3000 landscape gives max(0.416, 0.352) = 0.416 and scales to 1664×1248.
        if (bw > bh) { // 横版
            scale = Math.max(1664f / bw, 1056f / bh);
        } else { // 竖版
            scale = Math.max(1056f / bw, 1664f / bh);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newbit = Bitmap.createBitmap(bitmap, 0, 0, bw,
                bh, matrix, true);
        // The source bitmap is recycled here, so callers must not reuse it after passing it in.
        bitmap.recycle();
        Bitmap resultBit = Bitmap.createBitmap(newbit.getWidth(), newbit.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBit);
        canvas.drawBitmap(newbit, 0, 0, null);
        newbit.recycle();
        float lp;
        float tp;
        if (bw > bh) { // 横版
            int h = resultBit.getHeight();
            // Places the watermark margin pixels inside the bottom-right corner of the 1664×1056
            // region centred in the scaled image; in the 1664×1248 example lp = 1664 - ww - 32 and
            // tp = 1248 - 96 - wh - 32 = 1120 - wh.
            lp = (1664f + ((bw * scale) - 1664f) / 2f - ww - margin);
            tp = (h - ((h - 1056f) / 2f) - wh - margin);
        } else {
            int w = resultBit.getWidth();
            // Same placement for portrait, using a 1056×1664 region centred in the scaled image.
            lp = (w - ((w - 1056f) / 2f) - ww - margin);
            tp = (1664f + ((bh * scale) - 1664f) / 2f - wh - margin);
        }
        canvas.drawBitmap(watermark, lp, tp, null);
        boolean ok;
        File file = new File(filePath);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            resultBit.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            // The watermark is recycled too, so the same watermark bitmap cannot be passed to a
            // second save.
            watermark.recycle();
            resultBit.recycle();
        }

        AppLogger.logDebug("FileSaving", "saveJPEGWithWaterMark E:" + (System.currentTimeMillis() - startTime));
        return ok;
    }


    /**
     * Runs as the last step of each submitted task; afterwards executor is null, so no further
     * save call can be made on this instance.
     */
    private void shutdownExecutor(){
        executor.shutdown();
        executor.shutdownNow();
        executor = null;
    }
}
