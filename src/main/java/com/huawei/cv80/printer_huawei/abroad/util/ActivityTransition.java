package com.huawei.cv80.printer_huawei.abroad.util;

import android.app.Activity;

import com.huawei.cv80.printer_huawei.abroad.R;

public class ActivityTransition {

    // Open next activity (activity B) from activity A.
     // Activity B slide in from right to left.
     // Activity A slide out from right to left.
    public static void slideInFromRight(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // Exit activity B.
    // Activity A slide in from left to right.
    // Activity B slide out from left to right;
    public static void slideInFromLeft(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
