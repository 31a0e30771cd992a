/*
 * Writes info-level log lines under a fixed tag or a caller's tag; a null message prints as
 * "null".
 */
package com.drasarex.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "HiAR";

    public static void Logi(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
