/*
 * Crops the first bitmap passed to execute around its centre to a fixed aspect ratio, writes it to
 * the given path as a full-quality JPEG on a background thread, then calls back on the main
 * thread. The page and split indexes pick the shape: pages at or past the split get a tall
 * 1056:1664 frame, earlier pages a wide 1664:1056 band. The bitmap is only cut, never scaled.
 */
package com.huawei.cv80.printer_huawei.abroad.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.huawei.cv80.printer_huawei.abroad.e.Callback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveTask extends AsyncTask<Bitmap, Integer, String> {

    /**
     * Only the ratio of these two sizes is used, about 0.6346; the crop keeps the source's own
     * pixel size.
     */
    private final float targetWidth = 1056.f;
    private final float targetHeight = 1664.f;
    private String path;
    private int splitIndex;
    private int pageIndex;
    private Callback callback;

    public ImageSaveTask(String filePath, int split, int page, Callback callback) {
        path = filePath;
        splitIndex = split;
        pageIndex = page;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        Bitmap finalBmp;
        if (pageIndex >= splitIndex) {
            float srcRatio = (float) bitmaps[0].getWidth() / bitmaps[0].getHeight();
            float trgRatio = targetWidth / targetHeight;
            // A source narrower than the target keeps its full width and loses height: 1000x2000
            // gives h=round(1000*1.5758)=1576, cut from y=212.
            if (srcRatio < trgRatio) {
                int h = Math.round(bitmaps[0].getWidth() * (targetHeight / targetWidth));
                finalBmp = Bitmap.createBitmap(bitmaps[0], 0, (bitmaps[0].getHeight() - h) / 2,
                        bitmaps[0].getWidth(), h);
            } else {
                // Otherwise the full height is kept: 2000x1000 gives w=635, cut from x=682.
                int w = Math.round(bitmaps[0].getHeight() * trgRatio);
                finalBmp = Bitmap.createBitmap(bitmaps[0], (bitmaps[0].getWidth() - w) / 2, 0,
                        w, bitmaps[0].getHeight());
            }
        } else {
            float trgRatio = targetWidth / targetHeight;
            // This uses width*0.6346, a band wider than it is tall. For example, a width of 1056
            // gives h=670. If h exceeds the source height, a full-height centred band is cropped.
            int h = Math.round(bitmaps[0].getWidth() * trgRatio);
            if (h > bitmaps[0].getHeight()) {
                // Here width*0.6346 exceeds the height, so height/0.6346 stays below the width and
                // the band fits; a height of 500 gives w=788.
                int w = Math.round(bitmaps[0].getHeight() / trgRatio);
                finalBmp = Bitmap.createBitmap(bitmaps[0], (bitmaps[0].getWidth() - w) / 2, 0,
                        w, bitmaps[0].getHeight());
            } else {
                finalBmp = Bitmap.createBitmap(bitmaps[0], 0, (bitmaps[0].getHeight() - h) / 2,
                        bitmaps[0].getWidth(), h);
            }
        }
        // Write errors are only logged; the path is still returned and onDone still runs either
        // way.
        try {
            FileOutputStream fos = new FileOutputStream(path);
            finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        callback.onDone();
    }
}
