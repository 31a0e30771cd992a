/*
 * Passes log calls straight to Logger, which filters and formats them.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

public class LogFacade {

    public static void log(String tag, String log, int level) {
        Logger.log(tag, log, level);
    }
}
