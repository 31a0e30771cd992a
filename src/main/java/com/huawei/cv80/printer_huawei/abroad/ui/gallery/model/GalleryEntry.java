/*
 * Gallery item that carries a position index and a kind value of 1, with its date-added value
 * always passed to the base as 0.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.model;

public class GalleryEntry extends GalleryItem {

    public int index;
    public int kind = 1;

    public GalleryEntry(final String name, final String path, final String mimeType, int index) {
        super(name, path, mimeType, 0);
        this.index = index;
    }
}
