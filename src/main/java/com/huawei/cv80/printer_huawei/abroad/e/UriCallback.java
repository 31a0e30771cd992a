/*
 * Listener interface with one method that receives a single android.net.Uri.
 */
package com.huawei.cv80.printer_huawei.abroad.e;

import android.net.Uri;

public interface UriCallback {
    void onUriReceived(Uri uri);
}
