/*
 * Reuses Template01's layout with another company colour and two backgrounds.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template03 extends Template01 {

    Template03(Resources resources) {
        super(resources);
        // Any int from -16777216 to -1 is a fully opaque ARGB colour.
        company.style.setColor(-13862037);
        backgroundIds = new int[]{
                R.drawable.card_03,
                R.drawable.card_preview_03,
        };
    }

}
