/*
 * Writes tagged, timestamped lines to the Android log, dropping any message whose level exceeds
 * the static threshold of 3.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static int level = 3;

    public static void log(String tag, String log, int level) {
        // For example, level 4 is above 3 and returns here. Negative levels pass this check but
        // match no branch below, so nothing is written.
        if (level > Logger.level) {
            return;
        }

        // A new formatter is built on each call, so no instance is shared between threads.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        String str = df.format(new Date());

        if (level == 0) {
            Log.e(tag, str + "[ERROR]" + log);
        } else if (level == 1) {
            Log.w(tag, str + "[WARNING]" + log);
        } else if (level == 2) {
            Log.i(tag, str + "[INFO]" + log);
        } else if (level == 3) {
            Log.i(tag, str + "[DEBUG]" + log);
        } else if (level == 4) {
            Log.i(tag, str + "[MASS_DEBUG]" + log);
        }
    }
}
