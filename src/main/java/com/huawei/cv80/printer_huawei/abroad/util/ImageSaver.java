/*
 * Renders a PuzzleView into a bitmap and writes it as a JPEG, then announces the file to the media
 * scanner and reports through a SaveCallback. Also supplies the single temporary file path used
 * for edited images.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.xiaopo.flying.puzzle.PuzzleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    public static File getEditImageTempFile(Context context) {
        // Fixed name in the external cache dir, so each call yields the same file and a later
        // write replaces an earlier one.
        String filePath = context.getExternalCacheDir() + "/editImage.tmp";
        return new File(filePath);
    }

    public static Bitmap createBitmapFromView(PuzzleView view) {
        // Selection is cleared first so its highlight is not drawn into the bitmap; the view must
        // be laid out, since a zero width or height makes createBitmap throw.
        view.clearSelection();
        view.invalidate();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void saveViewToJpeg(PuzzleView view, File file, int quality, SaveCallback callback)  {
        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        try {
            bitmap = createBitmapFromView(view);
            outputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                AppLogger.logError("FileUtils", "saveViewToJpeg: compress failed.");
                if (callback != null) {
                    callback.onSaveFailure();
                }
                return;
            }
            // Returns with neither callback called when the file is missing after compress.
            if (!file.exists()) {
                AppLogger.logError("FileUtils", "notifySystemGallery: the file do not exist.");
                return;
            }
            view.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            if (callback != null) {
                callback.onSaveSuccess();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onSaveFailure();
            }
        } finally {
            // The bitmap is created inside this method and recycled on every path, and the stream
            // is closed.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
