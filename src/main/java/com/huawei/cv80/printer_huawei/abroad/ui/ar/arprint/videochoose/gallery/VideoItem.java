/*
 * One video in the gallery list, which adds the duration in milliseconds, as read from MediaStore,
 * to the base item's name, path, date and size.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.gallery;

import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryItem;

public class VideoItem extends GalleryItem {

    public long duration;

    VideoItem(String displayName,  String path, String date, long size,long duration) {
        super(displayName, path, date, size);
        this.duration = duration;
    }
}
