/*
 * Reads one integer EXIF tag from an image file through the support-library ExifInterface, for
 * width, length or orientation.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util;

import android.support.media.ExifInterface;

import java.io.IOException;

public class ExifReader {

    public static int getImageWidth(String filename){
        return readTag(filename, ExifInterface.TAG_IMAGE_WIDTH);
    }

    public static int getImageLength(String filename){
        return readTag(filename, ExifInterface.TAG_IMAGE_LENGTH);
    }

    public static int getOrientation(String filename){
        return readTag(filename, ExifInterface.TAG_ORIENTATION);
    }

    /**
     * Returns -1 both when the tag is absent, which is the getAttributeInt default, and when
     * opening the file throws IOException.
     */
    private static int readTag(String filename, String tag){
        int ret = -1;
        try {
            ExifInterface exif = new ExifInterface(filename);
            ret = exif.getAttributeInt(tag, -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }


}
