/*
 * Reuses Template02's layout with another company colour and two backgrounds.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template06 extends Template02 {

    Template06(Resources resources) {
        super(resources);
        // This negative literal is an opaque ARGB colour, since it lies between -16777216 and -1.
        company.style.setColor(-2802891);
        backgroundIds = new int[]{
                R.drawable.card_06,
                R.drawable.card_preview_06,
        };
    }

}
