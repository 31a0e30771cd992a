/*
 * Captures logcat output into timestamped text files in a folder, by default AutoDump under the
 * storage path. dump caps each file at the smaller of fileLimit and ratio times the folder's
 * usable space. It copies logcat up to that many bytes, then prunes older files with the same
 * prefix. The busy flag, set from another thread, chooses between the crash_ and dump_ prefixes.
 * Each prefix is pruned on its own. dump is synchronized, so two dumps never write or prune at
 * once.
 */
package com.huawei.cv80.printer_huawei.abroad.dump;

import android.content.Context;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes the device log (logcat) into files under a folder. Each file holds at most fileLimit
 * bytes and at most ratio of the folder's free space; only the newest files are kept.
 */
class DumpRecorder {
    private static final double DEFAULT_RATIO = 0.1;
    private static final long DEFAULT_LIMIT = 2L * 1024 * 1024;
    private static final int MAX_FILES = 4;

    private final Context context;
    private final File folder;
    private final double ratio;
    private final long fileLimit;
    // Set while the app is crashing: the dump is then kept under a crash_ name.
    private volatile boolean busy;

    DumpRecorder(Context context) {
        this(context, null, DEFAULT_RATIO, DEFAULT_LIMIT);
    }

    DumpRecorder(Context context, String path, double ratio, long fileLimit) {
        this.context = context;
        this.folder = new File(path != null ? path : FileUtils.getStoragePath() + "/AutoDump");
        this.ratio = ratio;
        this.fileLimit = fileLimit;
    }

    static double getDefaultRatio() {
        return DEFAULT_RATIO;
    }

    static long getDefaultLimit() {
        return DEFAULT_LIMIT;
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }

    synchronized void dump() {
        FileUtils.createDirectory(folder);
        // Example: fileLimit 2 MiB with 10 MiB usable at ratio 0.1 gives min(2097152, 1048576) =
        // 1048576 bytes; a full disk gives 0 and nothing is written.
        long allowed = Math.min(fileLimit, (long) (folder.getUsableSpace() * ratio));
        if (allowed <= 0) {
            return;
        }
        String prefix = busy ? "crash_" : "dump_";
        File file = new File(folder, prefix + context.getPackageName() + "_" + System.currentTimeMillis() + ".txt");
        try {
            // -d dumps the buffered log and exits, so the stream ends; -v time adds a timestamp to
            // each line.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int read;
                // The last chunk is trimmed to fit: with 10000 bytes allowed, two reads of 8192
                // write 8192 and then 1808, and the loop stops.
                while (written < allowed && (read = in.read(buffer)) > 0) {
                    int n = (int) Math.min(read, allowed - written);
                    out.write(buffer, 0, n);
                    written += n;
                }
            } finally {
                // destroy runs even when writing fails, so the logcat process is not left running.
                process.destroy();
            }
        } catch (IOException e) {
            AppLogger.logError("DumpRecorder", "dump failed: " + e.getMessage());
            // A partial file is removed on error; pruning still runs afterwards.
            FileUtils.deleteFile(file);
        }
        removeOldFiles(prefix);
    }

    private void removeOldFiles(String prefix) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Files with the same prefix also share the package name, so sorting by name orders them
        // by their millisecond timestamp. Walking from the end keeps the newest MAX_FILES (4) and
        // deletes older ones; files with other prefixes are skipped and not counted.
        Arrays.sort(files);
        int kept = 0;
        for (int i = files.length - 1; i >= 0; i--) {
            if (files[i].getName().startsWith(prefix) && ++kept > MAX_FILES) {
                FileUtils.deleteFile(files[i]);
            }
        }
    }
}
