/*
 * Reads and writes the EXIF orientation tag of an image file and turns its value into a clockwise
 * rotation in degrees.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import java.io.IOException;

public class ExifHelper {

    public static int getExifOrientation(String filePath) {
        // Stays 0 for a null path or an unreadable file; a readable file with no orientation tag
        // yields -1.
        int orientation = 0;
        if (filePath != null) {
            try {
                android.support.media.ExifInterface exif = new android.support.media.ExifInterface(filePath);
                orientation = exif.getAttributeInt("Orientation", -1); // -1按原方向旋转
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    // EXIF orientation values 3, 6 and 8 mean rotated by 180, 90 and 270 degrees
    public static int orientationToDegrees(int orientation){
        switch (orientation){
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            // Any other value, including 0, -1 and the mirrored orientations, maps to 0 degrees.
            default:
                return 0;
        }
    }

    public static int getRotationDegrees(String filePath){
        return orientationToDegrees(getExifOrientation(filePath));
    }

    public static  void setExifOrientation(String filePath, int orientation, OrientationCallback callback){
        int result = -1;
        try {
            android.support.media.ExifInterface exif = new android.support.media.ExifInterface(filePath);
            exif.setAttribute("Orientation", String.valueOf(orientation));
            exif.saveAttributes();
           result = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The callback runs synchronously on the calling thread with 0 on success or -1 after an
        // IOException; it must not be null.
        callback.onResult(result);
    }

    public interface OrientationCallback{
        // result 为 0 成功，非0失败
        void onResult(int result);
    }
}
