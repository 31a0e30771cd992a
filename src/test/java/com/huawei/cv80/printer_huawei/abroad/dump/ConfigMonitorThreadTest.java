/*
 * Checks that ConfigMonitorThread, given a config path it cannot read, still installs CrashHandler
 * as the default uncaught exception handler and stops when interrupted. The old process-wide
 * handler is put back whatever happens.
 */
package com.huawei.cv80.printer_huawei.abroad.dump;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dump thread the launch screen starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigMonitorThreadTest {

    /** A config that can't be read gets the defaults, crash handler included, and an interrupt ends the thread. */
    @Test
    public void unreadableConfigRunsOnDefaultsUntilInterrupted() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // mkdirs makes a directory where the config file is expected, so reading it as a file
        // fails.
        assertTrue(new File(FileUtils.getStoragePath() + "/AutoDump/config.txt").mkdirs());
        ConfigMonitorThread dump = new ConfigMonitorThread(RuntimeEnvironment.getApplication(), 60000);
        try {
            dump.start();
            // Polls at most 100 times every 20 ms, about 2 s, and stops as soon as the handler
            // changes.
            for (int i = 0; i < 100 && Thread.getDefaultUncaughtExceptionHandler() == before; i++) {
                Thread.sleep(20);
            }
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            dump.interrupt();
            dump.join(2000);
            assertFalse(dump.isAlive());
        } finally {
            // Restoring the earlier handler keeps CrashHandler from leaking into later tests in
            // the same process.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
