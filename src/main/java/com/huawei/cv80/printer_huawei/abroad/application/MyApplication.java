/*
 * Sets up process-wide state at start-up: routes incoming ability events as DeviceEvents, logs
 * start-up details, clears the cache when external storage is available, and loads saved BLE
 * device names and addresses into the PairedDevices singleton. It also holds the current activity
 * name and a foreground flag that other code sets and reads.
 */
package com.huawei.cv80.printer_huawei.abroad.application;

import ability.AbilityInterface;

import android.app.Application;
import android.support.v4.util.ArraySet;

import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

import java.util.Set;

public class MyApplication extends Application {
    private String currentActivityName = "";
    private boolean appForeground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each event's code builds the DeviceEvent, and the original event is bound to it before
        // routing.
        AbilityInterface.initialize(this, event -> {
            DeviceEvent deviceEvent = new DeviceEvent(event.getCode());
            deviceEvent.bind(event);
            EventRouter.route(deviceEvent);
        });

        AppLogger.logError("MyApplication", "Application created.");
        AppLogger.logError("MyApplication", "Version: 1.0.0.127");
        AppLogger.logError("MyApplication", "Internal version: 30.004.00");

        ImageUtils.logSystemInfo();
        if (getExternalCacheDir() != null) {
            FileUtil2.clearCacheDir(this);
        }

        Set<String> names, add;
        // getStringSet throws ClassCastException when the value stored under that key is not a
        // string set; both sets then fall back to empty, so start-up continues with no paired
        // devices.
        try {
            names = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                    .getStringSet("bleDeviceName", new ArraySet<String>());
            add = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                    .getStringSet("bleDeviceAddr", new ArraySet<String>());
        } catch (ClassCastException e) {
            names = new ArraySet<>();
            add = new ArraySet<>();
        }

        PairedDevices.getInstance().setNames(names);
        PairedDevices.getInstance().setAddresses(add);

        for (String name : names) {
            AppLogger.logError("MyApplication", "Device: " + name);
        }
    }

    public void setCurrentActivityName(String name) {
        currentActivityName = name;
    }

    /**
     * Auto-connect is refused only while the recorded activity name is the BLE scan screen; the
     * name starts empty, so it is allowed until setCurrentActivityName says otherwise.
     */
    public boolean canStartAutoConnect() {
        AppLogger.logError("MyApplication", "canStartAutoConnect() " + (!currentActivityName.equals("ui.connection.BleScanActivity")));
        return !currentActivityName.equals("ui.connection.BleScanActivity");
    }

    public void setAppForeground(boolean foreground) {
        appForeground = foreground;
    }

    public boolean isAppForeground() {
        return appForeground;
    }
}
