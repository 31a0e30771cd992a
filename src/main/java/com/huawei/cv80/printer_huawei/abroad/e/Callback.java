/*
 * Listener interface with a single no-argument method, onDone, returning nothing.
 */
package com.huawei.cv80.printer_huawei.abroad.e;

public interface Callback {
    void onDone();
}
