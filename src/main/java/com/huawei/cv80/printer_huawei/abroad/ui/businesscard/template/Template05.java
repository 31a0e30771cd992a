/*
 * Template01 with a yellow name and the lower fields moved up or down, plus two backgrounds.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template05 extends Template01 {

    /**
     * Changing y in place affects only one field, because each spec owns its PointF. The new
     * values are jobTitle 407 px, company 344 px (above the job title), phone 667 px and email 725
     * px.
     */
    Template05(Resources resources) {
        super(resources);

        name.style.setColor(0xFFFFFF00);

        ((Template01) this).jobTitle.position.y = 0.38541666f;
        ((Template01) this).company.position.y = 0.32575756f;
        ((Template01) this).company.style.setColor(0xFF000000);
        ((Template01) this).phone.position.y = 0.6316288f;
        ((Template01) this).email.position.y = 0.686553f;

        backgroundIds = new int[] {
                R.drawable.card_05,
                R.drawable.card_preview_05,
        };
    }
}
