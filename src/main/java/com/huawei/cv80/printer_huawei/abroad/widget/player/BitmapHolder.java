/*
 * Holds a bitmap with an integer index and a shared flag; release() recycles the bitmap and clears
 * the field, so calling it again does nothing.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player;

import android.graphics.Bitmap;

public class BitmapHolder {
    public Bitmap bitmap;
    public int index;
    public boolean shared;


    public BitmapHolder(Bitmap bitmap, int index, boolean shared) {
        this.bitmap = bitmap;
        this.index = index;
        this.shared = shared;
    }


    /**
     * Release memory
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
