/*
 * Enables uniform auto-sizing on a TextView through the support library, between the given min and
 * max in sp, stepping 2 sp.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.util.TypedValue;
import android.widget.TextView;

public class TextViewAutoSize {

    public static void applyAutoSize(TextView textView, int minTextSize, int maxTextSize){
        android.support.v4.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,minTextSize,maxTextSize,2, TypedValue.COMPLEX_UNIT_SP);
    }
}
