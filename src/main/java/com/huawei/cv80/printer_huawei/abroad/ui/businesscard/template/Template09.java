/*
 * Template01's layout with another company colour and two backgrounds.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template09 extends Template01 {

    Template09(Resources resources) {
        super(resources);
        company.style.setColor(0xFF00879A);
        backgroundIds = new int[] {
                R.drawable.card_09,
                R.drawable.card_preview_09,
        };
    }

}
