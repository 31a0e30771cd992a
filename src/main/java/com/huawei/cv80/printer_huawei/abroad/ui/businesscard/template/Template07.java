/*
 * Template01's layout with an opaque company colour and a single background.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template07 extends Template01 {

    Template07(Resources resources) {
        super(resources);
        company.style.setColor(-16749641);
        backgroundIds = new int[]{
                R.drawable.card_07
        };
    }

}
