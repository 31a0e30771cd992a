/*
 * Produces small filtered thumbnails of one image file. A single-thread executor first decodes the
 * file down to about 20000 pixels, rotates it by its EXIF angle and hands it to a private
 * GPUImage. Thumbnail requests queue behind that load on the same thread. Each rendered thumbnail
 * is cached by filter id, and once every filter has an entry, the scaled source and the GPU image
 * are freed. release recycles everything and stops the executor.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.LongSparseArray;

import com.huawei.cv80.printer_huawei.abroad.util.ExifHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;

class PreviewCache {

    private Context context;
    private Bitmap scaledBitmap;
    private GPUImage gpuImage;
    private String imagePath;
    private LongSparseArray<Bitmap> bitmapCache;
    private FilterManager filterManager;
    /**
     * One worker thread runs the load and all renders strictly in the order they were submitted.
     */
    private ExecutorService executor = null;

    PreviewCache(Context context, String imagePath) {
        createExecutor();
        this.context = context;
        this.imagePath = imagePath;
        filterManager = new FilterManager(context);
        bitmapCache = new LongSparseArray<>();
        gpuImage = new GPUImage(this.context);
        loadScaledBitmap();
    }

    private void createExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    private void loadScaledBitmap(){
        executor.submit(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, to choose a sample size.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(imagePath, options);
            float totalPixels = options.outWidth * options.outHeight;
            float maxPixels = 20000.0f;
            // Downsample the source to about maxPixels for the preview thumbnails
            while (totalPixels > maxPixels) {
                totalPixels /= 4;
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // For a source already at or under 20000 pixels the loop never runs and this yields 0,
            // which BitmapFactory treats as 1; the matrix then scales the image up to the target.
            options.inSampleSize /= 2;
            Bitmap sampledBitmap = BitmapFactory.decodeFile(imagePath, options);
            int sampledWidth = sampledBitmap.getWidth();
            int sampledHeight = sampledBitmap.getHeight();
            // For 250×187 this gives sqrt(20000 / 46750) ≈ 0.654, or about 163×122 pixels.
            float resizeRatio = (float) Math.sqrt(maxPixels / (sampledWidth * sampledHeight));
            Matrix matrix = new Matrix();
            matrix.postScale(resizeRatio, resizeRatio);
            matrix.preRotate(ExifHelper.getRotationDegrees(imagePath));
            Bitmap scaledTransformedBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, sampledWidth, sampledHeight, matrix, true);
            // Copying first means scaledBitmap depends on neither intermediate, so recycling both
            // afterwards cannot affect it.
            scaledBitmap = scaledTransformedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            sampledBitmap.recycle();
            scaledTransformedBitmap.recycle();
            gpuImage.setImage(scaledBitmap);
        });
    }

    /**
     * On a cache hit the listener runs at once on the caller's thread; on a miss it runs later on
     * the executor thread.
     */
    void getFilteredBitmap(long id, OnBitmapReadyListener onBitmapReadyListener) {
        Bitmap cachedBitmap;
        synchronized (bitmapCache) {
            cachedBitmap = bitmapCache.get(id);
        }
        if (cachedBitmap == null) {
            executor.submit(() -> {
                // Uses the same lock as release, so release cannot recycle the source while a
                // render is in progress.
                synchronized (this) {
                    // Several requests for the same id can queue up before the first one finishes,
                    // for example when the adapter rebinds every item; this check stops the filter
                    // from rendering twice.
                    Bitmap existing = bitmapCache.get(id);
                    if (existing != null) {
                        onBitmapReadyListener.onBitmapReady(existing);
                        return;
                    }
                    // Once the source has been recycled, either because every thumbnail is cached
                    // or by release, the task returns without calling the listener.
                    if (scaledBitmap.isRecycled()) {
                        return;
                    }
                    gpuImage.setFilter(filterManager.getFilter((int) id));
                    int cachedCount;
                    synchronized (bitmapCache) {
                        bitmapCache.put(id, gpuImage.getBitmapWithFilterApplied());
                        cachedCount = bitmapCache.size();
                    }
                    // This renders a second bitmap, so the listener does not receive the instance
                    // stored in the cache.
                    onBitmapReadyListener.onBitmapReady(gpuImage.getBitmapWithFilterApplied());
                    // With nine filters, the ninth entry makes the count 9; the scaled source is
                    // no longer needed and is freed.
                    if (cachedCount == filterManager.getFilterCount()) {
                        scaledBitmap.recycle();
                        gpuImage.deleteImage();
                    }
                }
            });
        } else {
            onBitmapReadyListener.onBitmapReady(cachedBitmap);
        }
    }

    void release() {
        synchronized (this) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            gpuImage.deleteImage();
            recycleCache();
        }
        // Runs outside the lock, after everything the renders use has been freed.
        shutdownExecutor();
    }

    private void shutdownExecutor() {
        executor.shutdown();
        // shutdown refuses new tasks; shutdownNow then drops queued renders and interrupts the
        // running one.
        executor.shutdownNow();
        executor = null;
    }

    private void recycleCache() {
        if (bitmapCache != null) {
            // Walks from the last slot down so that removing entries does not shift the slots
            // still to visit.
            for (int i = bitmapCache.size() - 1; i >= 0; i--) {
                long j = bitmapCache.keyAt(i);
                if (bitmapCache.get(j) != null) {
                    bitmapCache.get(j).recycle();
                }
                bitmapCache.remove(j);
            }
            bitmapCache.clear();
        }
    }

}
