/*
 * Base record for one gallery file, holding its display name, file path, MIME type and date-added
 * value exactly as the constructor receives them; the two subclasses add their own fields on top.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.model;

public class GalleryItem {

    public String name;
    public String path;
    public long dateAdded;
    public String mimeType;

    public GalleryItem(final String name, final String path, final String mimeType, long dateAdded) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.dateAdded = dateAdded;
    }
}
