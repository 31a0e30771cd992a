/*
 * Declares a LinearLayoutManager subclass whose only constructor passes context, orientation and
 * the reverse-layout flag to the parent.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for the collage preview strip.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
