/*
 * Contract for opening a video file, returning bitmaps at microsecond times, and releasing
 * resources.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame;

import android.graphics.Bitmap;

public interface FrameExtractor {
    void setDataSource(String filePath);

    Bitmap getFrame(long timeUs);

    void release();
}
