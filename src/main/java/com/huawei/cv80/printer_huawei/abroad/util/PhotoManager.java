/*
 * Holds the width, height and file path of one photo in a lazily created shared instance, and can
 * swap width and height to match the EXIF rotation. Set the path and both sizes before calling
 * checkAndSwitchWH, because it reads the path's orientation and swaps the stored values.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.media.ExifInterface;

public class PhotoManager {
    private static PhotoManager instance;
    private int width;
    private int height;
    private String path;

    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }
        return instance;
    }

    public PhotoManager() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void checkAndSwitchWH() {
        int orientation = ExifHelper.getExifOrientation(path);
        AppLogger.logError("PhotoManager", "checkAndSwitchWH:" + orientation);
        // For example 4000 x 3000 with a 90 or 270 degree tag becomes 3000 x 4000; calling this
        // twice swaps the values back.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            switchWH();
        }
    }

    public void switchWH() {
        AppLogger.logError("PhotoManager", "switchWH");
        int temp = width;
        width = height;
        height = temp;
    }
}
