/*
 * Image source carrying a flag that lets showImage skip re-reading EXIF, the callback for decoded
 * bitmaps and a path listener.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player.source;

import com.huawei.cv80.printer_huawei.abroad.widget.player.ImageLoader;

public class ImageSource extends PlaySource {
    public boolean loaded;
    public ImageLoader.ImageCallback listener;
    public ImageSourceListener pathListener;

    protected ImageSource() {
        super(0, null);
    }

    public interface ImageSourceListener {
        void onPathChanged(String path, boolean wasFit);
    }
}
