/*
 * Static helpers for the dump package. The storage root is worked out on first use and cached in a
 * static field, so every later call, including the AutoDump path fields in ConfigMonitorThread,
 * sees the same value.
 */
package com.huawei.cv80.printer_huawei.abroad.dump;

import android.os.Environment;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;

class FileUtils {
    /**
     * Null until the first getStoragePath call and then never reset.
     */
    private static String storagePath = null;
    private static boolean dumpEnabled = false;
    private static int maxFileCount = 4;
    private static int maxFileSize = 2;
    private static int minLevel = 1;

    public static String getStoragePath() {
        if (storagePath == null) {
            File internalPath = new File("/storage/emulated/0");
            // A fixed internal path is preferred whenever it exists.
            if (internalPath.exists()) {
                storagePath = "/storage/emulated/0";
                return storagePath;
            }
            // Fall back to the external storage directory and log what exists under /storage
            File path = new File("/storage");
            // list returns null when the path is not a readable directory, which the null check
            // below allows for.
            String[] listNames = path.list();
            AppLogger.logError("FileServerAPI", "Can't find internal path, exist path as following!");
            if (listNames != null) {
                for (int i = 0; i < listNames.length; i++) {
                    AppLogger.logError("FileServerAPI", "[" + i + "]" + listNames[i]);
                }
            }
            // The fallback is cached too, so the fixed path is not checked again even if it
            // appears later.
            storagePath = Environment.getExternalStorageDirectory().getPath();
            return storagePath;
        }
        return storagePath;
    }

    public static void deleteFile(File file) {
        if (file != null && !file.delete()) {
        }
    }

    public static void createDirectory(File file) {
        if (!file.mkdirs()) {
        }
    }
}
