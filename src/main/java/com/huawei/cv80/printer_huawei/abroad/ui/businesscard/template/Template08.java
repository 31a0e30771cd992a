/*
 * White text in a left column at x 161 px and 629 px wide, starting high at y 85, with the company
 * set apart near the lower right in brown and centred. The photo is at (1270, 370) px. This is the
 * only shown template that changes alignment, and the address may take up to six lines.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;
import android.graphics.PointF;
import android.text.Layout;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template08 extends CardTemplate {

    Template08(Resources resources) {
        name = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.NameStyleLength8))
                .setPosition(161f, 85f, 629f)
                .setColor(0xFFFFFFFF)
                .setTextSize(0.051682692f)
                .build();

        jobTitle = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.JobTitleStyleLength8))
                .setPosition(161f, 193f, 629f)
                .setColor(0xFFFFFFFF)
                .build();

        // Centred within a column 635 px wide that starts at x 947, so its text sits around x
        // 1264.
        company = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.CompanyStyleLength8))
                .setPosition(947f, 745f, 635f)
                .setColor(0xFF4E2B08)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        // Allows six lines, the largest limit among the shown templates, so long addresses wrap
        // before they shrink.
        address = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.AddressStyleLength8))
                .setPosition(161f, 546f, 629f)
                .setColor(0xFFFFFFFF)
                .setMaxLines(6)
                .build();

        phone = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.PhoneNumStyleLength8))
                .setPosition(161f, 360f, 629f)
                .setColor(0xFFFFFFFF)
                .build();

        email = newStyleBuilder()
                .setLineSpacing(resources.getInteger(R.integer.EmailStyleLength8))
                .setPosition(161f, 418f, 629f)
                .setColor(0xFFFFFFFF)
                .setMaxLines(2)
                .build();

        // There is only one background, so setBackgroundIndex(1) only logs.
        backgroundIds = new int[]{
                R.drawable.card_08
        };

        // Lands at (1270, 370) px.
        photoPosition = new PointF(0.76322114f, 0.35037878f);
    }
}
