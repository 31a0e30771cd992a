/*
 * Forwards media content changes to one callback, on the thread of the Handler given to the
 * constructor.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

public class ImageChangeObserver extends ContentObserver {
    private ImageChangeCallback callback;

    public ImageChangeObserver(Handler handler, ImageChangeCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AppLogger.logInfo("ImageListener", "onChange:" + selfChange);
        // With a null callback, changes are only logged.
        if (callback != null) callback.onImagesChanged();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The base class passes this form on to onChange(boolean), so the callback still runs for
        // changes delivered with a URI.
        super.onChange(selfChange, uri);
    }

    public interface ImageChangeCallback {
        void onImagesChanged();
    }
}
