/*
 * Callback that receives a chosen device entry with its list index.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.connection;

import app.ble.scan.DeviceEntry;

public interface DeviceChooserListener {
    void onDeviceChosen(int index, DeviceEntry deviceInfo);
}
