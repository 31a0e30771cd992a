/*
 * Picks a known camera app out of the activities that can handle an image-capture intent, by
 * matching their package names against a fixed list of eight. The result is reported through a
 * callback that runs synchronously, once per call.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery;

import android.content.pm.ResolveInfo;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class CameraAppFinder {

    /**
     * Builds a new list on each call; its order does not affect the result, which follows the
     * order of cameraList.
     */
    private static ArrayList<String> getCameraPackages() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("com.huawei.camera");
        list.add("com.android.camera");
        list.add("com.motorola.camera");
        list.add("com.sec.android.app.camera");
        list.add("com.asus.camera");
        list.add("com.sonyericsson.android.camera");
        list.add("com.lge.camera");
        list.add("com.google.android.GoogleCamera");

        return list;
    }

    static void findCameraApp(List<ResolveInfo> cameraList, CameraCheckCallback callback) {
        boolean checkPackageName = false;
        String matchedPackage = null;

        // The label lets a match in the inner loop break out of both loops, so the first entry in
        // cameraList that matches wins.
        Outer:
        for (ResolveInfo resolveInfo : cameraList) {
            AppLogger.logError("checkPackageName", "resolveInfo:" + resolveInfo.activityInfo.packageName);
            for (String item : getCameraPackages()) {
                // Names are compared in upper case so letter case doesn't matter, and the spelling
                // from the fixed list is the one reported.
                if (resolveInfo.activityInfo.packageName.toUpperCase().equals(item.toUpperCase())) {
                    checkPackageName = true;
                    matchedPackage = item;
                    break Outer;
                }
            }
        }

        // An empty list or no match gives (false, null).
        callback.onResult(checkPackageName, matchedPackage);
    }

    interface CameraCheckCallback {
        void onResult(boolean checkResult, String packageName);
    }
}
