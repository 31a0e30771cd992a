/*
 * Receives the reply that RemoteTask hands over when it completes.
 */
package com.huawei.cv80.printer_huawei.abroad.task;

public interface ResultCallback {
    void onResult(Object result);
}
