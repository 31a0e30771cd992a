/*
 * Decodes the lut_07 drawable into a bitmap and sets it as the lookup table of the inherited
 * GPUImageLookupFilter.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.huawei.cv80.printer_huawei.abroad.R;

public class Lut07Filter extends LutFilter {

    public Lut07Filter(Context context){
        filter.setBitmap(BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.lut_07));
    }


}
