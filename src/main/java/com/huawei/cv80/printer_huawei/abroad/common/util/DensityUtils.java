package com.huawei.cv80.printer_huawei.abroad.common.util;

import android.content.Context;

public class DensityUtils {

    private static float cachedScale = 0;
    private static int cachedFirstInt = -1;
    private static int cachedSecondInt = -1;

    /**
     * Divides the given size by the screen's scaledDensity and rounds the result.
     */
    public static int pxToSp(Context context, float fontSize) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return pxToSpWithDensity(scaledDensity, fontSize);
    }

    /**
     * Divides the given size by the given density, rounded to the nearest int.
     */
    public static int pxToSpWithDensity(float scaledDensity, float fontSize) {
        // Adding 0.5 before the int cast rounds half up for positive results: 31 / 2.0 = 15.5
        // becomes 16, while 30 / 2.0 = 15.0 stays 15.
        return (int) (fontSize / scaledDensity + 0.5f);
    }

}
