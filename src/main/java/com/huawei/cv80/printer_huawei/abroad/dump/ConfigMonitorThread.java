/*
 * Background thread that configures crash dumping and then dumps on a timer. On start it reads
 * config.txt under AutoDump in the storage root. A first line of OFF ends the thread, with no
 * recorder and no crash handler. A first line of ON reads a path, ratio and limit, each falling
 * back to the DumpRecorder defaults. Any other content, or an empty, missing or unreadable file,
 * gives a default recorder. Once a recorder exists, CrashHandler is installed with it, and the
 * thread calls dump every intervalMillis until interrupted.
 */
package com.huawei.cv80.printer_huawei.abroad.dump;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigMonitorThread extends Thread {
    private Context context = null;
    private int intervalMillis;
    private DumpRecorder recorder = null;
    /**
     * Both paths are resolved once, at construction, through FileUtils.getStoragePath.
     */
    private final String appConfigPath = FileUtils.getStoragePath() + "/AutoDump/app_config.txt";
    private final String configPath = FileUtils.getStoragePath() + "/AutoDump/config.txt";

    public ConfigMonitorThread(Context context, int intervalMillis) {
        this.intervalMillis = intervalMillis;
        this.context = context;
    }
    @Override
    public void run() {
        try {
            if (new File(configPath).exists()) {
                FileReader read = new FileReader(configPath);
                BufferedReader bufferedReader = new BufferedReader(read);
                try {
                    // Config lines: ON/OFF, then path, ratio and limit
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        // The match is exact and case-sensitive, so "off" falls to the
                        // default-recorder branch. Returning here skips the handler and the loop,
                        // but the finally block still closes the readers.
                        if (line.equals("OFF")) {
                            return;
                        } else if (line.equals("ON")) {
                            String path;
                            double ratio = DumpRecorder.getDefaultRatio();
                            long fileLimit = DumpRecorder.getDefaultLimit();
                            // If the file ends after ON, path is null and is handed to
                            // DumpRecorder as it is.
                            path = bufferedReader.readLine();
                            line = bufferedReader.readLine();
                            if (line != null) {
                                try {
                                    // For example, "0.5" gives a ratio of 0.5, while "abc" throws
                                    // NumberFormatException and the default ratio is kept.
                                    ratio = Double.valueOf(line);
                                } catch (Exception e) {
                                    ratio = DumpRecorder.getDefaultRatio();
                                }
                            }
                            line = bufferedReader.readLine();
                            if (line != null) {
                                try {
                                    // For example, "200" parses to 200, while "2.5" fails Long
                                    // parsing and the default limit is kept.
                                    fileLimit = Long.valueOf(line);
                                } catch (Exception e) {
                                    fileLimit = DumpRecorder.getDefaultLimit();
                                }
                            }
                            recorder = new DumpRecorder(context, path, ratio, fileLimit);
                        } else {
                            recorder = new DumpRecorder(context);
                        }
                    } else {
                        recorder = new DumpRecorder(context);
                    }
                } finally {
                    bufferedReader.close();
                    read.close();
                }
            } else {
                recorder = new DumpRecorder(context);
            }
            CrashHandler.install(this.context, recorder);
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable config gets the defaults, as a missing one does.
            recorder = new DumpRecorder(context);
            CrashHandler.install(this.context, recorder);
        }
        while (!interrupted()) {
            // Periodic dumps run with busy set to false, while CrashHandler sets it to true before
            // its own dump.
            recorder.setBusy(false);
            recorder.dump();
            try {
                sleep(intervalMillis);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                // sleep cleared the flag; set it again so the loop ends.
                interrupt();
            }
        }
    }
}
