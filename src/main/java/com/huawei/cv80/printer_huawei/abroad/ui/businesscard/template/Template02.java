/*
 * A mirror of Template01 with the text on the left at x 114 px. Name and job title are 793 px
 * wide, while the lower four fields span 1436 px. The photo sits on the right at (1270, 316). The
 * company is coloured, and both the address and the email may take two lines.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;
import android.graphics.PointF;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template02 extends CardTemplate {

    Template02(Resources resources) {

        name = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.NameStyleLength2))
               .setPosition(114f, 235f, 793f)
               .setTextSize(0.051682692f)
               .build();

        jobTitle = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.JobTitleStyleLength2))
               .setPosition(114f, 343f, 793f)
               .build();

        // The lower block runs across 1436 px, so longer company names fit before they shrink.
        company = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.CompanyStyleLength2))
               .setPosition(114f, 810f, 1436f)
               .setColor(0xFF28A5B3)
               .build();

        address = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.AddressStyleLength2))
               .setPosition(114f, 871f, 1436f)
               .setMaxLines(2)
               .build();

        phone = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.PhoneNumStyleLength2))
               .setPosition(114f, 649f, 1436f)
               .build();


        email = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.EmailStyleLength2))
               .setPosition(114f, 708f, 1436f)
               .setMaxLines(2)
               .build();

        // Two backgrounds: build applies card_02, and setBackgroundIndex(1) switches to
        // card_preview_02.
        backgroundIds = new int[] {
                R.drawable.card_02,
                R.drawable.card_preview_02,
        };

        // Lands at (1270, 316) px.
        photoPosition = new PointF(0.76322114f, 0.29924244f);
    }
}
