/*
 * Gallery item that also keeps the path of a thumbnail, passing name, path, MIME type and
 * date-added to the base record unchanged.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.model;

public class GalleryMedia extends GalleryItem {
    public String thumbnailPath;

    public GalleryMedia(
            final String name,
            final String path,
            final String mimeType,
            long dateAdded,
            final String thumbnailPath) {
        super(name, path, mimeType, dateAdded);
        this.thumbnailPath = thumbnailPath;
    }
}
