/*
 * Level-named wrappers over android.util.Log; the error, warn, info and debug methods print only
 * while the shared ImageUtils.testMode flag is true, so with the flag off they emit nothing.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.util.Log;

public class AppLogger {

    public static void logError(String tag, String message) {
        if (ImageUtils.testMode) {
            Log.e(tag, message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (ImageUtils.testMode) {
            Log.w(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (ImageUtils.testMode) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (ImageUtils.testMode) {
            Log.d(tag, message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (ImageUtils.testMode) {
        }
    }
}
