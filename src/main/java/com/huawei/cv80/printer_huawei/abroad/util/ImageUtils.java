/*
 * Groups static helpers for an activity's window, screen density, device logging and image type
 * checks. decodeMimeType reads only an image file's header to find its MIME type, and
 * isSupportedImage or isGif then test that type against the platform's extension-to-MIME mapping.
 * The helpers keep no state between calls.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

public class ImageUtils {
    public static boolean logEnabled = true;
    public static boolean cacheEnabled = true;
    public static boolean debugMode = false;
    public static boolean testMode = false;

    /**
     * Passes the activity's window to {@link #applyWindowSettings(Window)}.
     */
    public static void configureWindow(Activity activity) {
        Window w = activity.getWindow();
        applyWindowSettings(w);
    }

    /**
     * Currently applies no settings.
     */
    public static void applyWindowSettings(Window w) {
    }

    /**
     * Return dp * density
     */
    public static float dpToPx(float dp, Context c) {
        // Converts by the display's density scale, so 16 dp on a device with density 3.0 gives
        // 48.0 px; no rounding is applied.
        return getDensity(c) * (dp);
    }

    private static float getDensity(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Adding the flag keeps the display awake while this activity's window is visible; passing
     * false removes it again.
     */
    public static void setKeepScreenOn(Activity context, boolean setOn) {
        if (setOn) {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Logs basic device information.
     */
    public static void logSystemInfo() {
        // Joins manufacturer, model, product and OS release with commas and writes them through
        // AppLogger.logError.
        String s = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT + ", " + Build.VERSION.RELEASE;
        AppLogger.logError("printSystemInfo", "Device info: " + s);
    }

    public static String decodeMimeType(String path) {
        String mimeType = null;
        // A null path is logged and yields null without touching the decoder.
        if (path == null) {
            AppLogger.logError("getFileTypeByDecode", "Path is NULL!");
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // If set to true, the decoder will return null (no bitmap), but the out... fields will still be set,
            // allowing the caller to query the bitmap without having to allocate the memory for its pixels.
            options.inJustDecodeBounds = true;

            // The return value is ignored; only the fields filled into options are used, and
            // outMimeType stays null when the file is missing or its format can't be recognised,
            // so callers must handle a null result.
            BitmapFactory.decodeFile(path, options);

            mimeType = options.outMimeType;
        }

        return mimeType;
    }

    /**
     * Use Android system mapping (no magic)
     */
    public static boolean isSupportedImage(String type) {
        boolean fileIsValid = false;
        if (type != null) {
            String gifTypeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");
            String bmpTypeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp");
            String JPEGTypeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");

            String pngTypeStr = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
            // A type containing "bmp" anywhere is accepted as well, so bitmap types that differ
            // from the mapped bmp type still pass; a null type is logged and returns false.
            if (type.equals(gifTypeStr) ||
                    type.equals(JPEGTypeStr) ||
                    type.equals(bmpTypeStr) ||
                    type.contains("bmp") ||
                    type.equals(pngTypeStr)) {
                fileIsValid = true;
            }
        } else {
            AppLogger.logError("checkSupportFile", "Type is NULL!");
        }

        return fileIsValid;
    }

    public static boolean isGif(String mimeType) {
        String filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");
        // The argument must not be null, since equals is called on it.
        return mimeType.equals(filetype);
    }
}
