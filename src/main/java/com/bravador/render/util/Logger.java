/*
 * Maps levels 0 to 3 onto Android log calls with a prefix: 0 is error, 1 is warning, 2 is info,
 * and 3 is debug but still logged at info priority. Any other level, negative or above 3, is
 * dropped silently.
 */
package com.bravador.render.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg, int level) {
        if (level <= 3) {
            if (level == 0) {
                Log.e(tag, "[ERROR]" + msg);
            }
            else if (level == 1) {
                Log.w(tag, "[WARNING]" + msg);
            }
            else if (level == 2) {
                Log.i(tag, "[INFO]" + msg);
            }
            else if (level == 3) {
                Log.i(tag, "[DEBUG]" + msg);
            }
        }
    }
}
