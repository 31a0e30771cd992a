/*
 * Outcome of ImageSaver.saveViewToJpeg, which calls at most one of these.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

public interface SaveCallback {
    void onSaveSuccess();
    void onSaveFailure();
}
