/*
 * Process-wide default handler for uncaught exceptions, installed by ConfigMonitorThread. It logs
 * the failure, has the recorder dump with busy set to true, and then kills the process.
 */
package com.huawei.cv80.printer_huawei.abroad.dump;

import android.content.Context;
import android.os.Process;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context = null;
    private DumpRecorder recorder = null;

    private CrashHandler(Context context, DumpRecorder recorder) {
        this.recorder = recorder;
        this.context = context;
    }

    static void install(Context context, DumpRecorder recorder) {
        // Replaces any existing default handler for all threads, and each later call replaces it
        // again.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, recorder));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        AppLogger.logError("UI_UncaughtException", "FATAL uncaughtException!");
        exception.printStackTrace();
        if (this.recorder != null) {
            this.recorder.setBusy(true);
            this.recorder.dump();
        }
        Process.killProcess(Process.myPid());
        // Reached only if killProcess returns, and ends the JVM with status 10.
        System.exit(10);
    }

}
