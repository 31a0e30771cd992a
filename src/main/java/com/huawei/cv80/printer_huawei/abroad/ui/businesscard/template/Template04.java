/*
 * Text on the left at x 310 px, with name and job title 597 px wide and the lower four fields 1240
 * px wide. The photo is at (1270, 316) px. The company is coloured, the address and email may take
 * two lines, and there is only one background, so setBackgroundIndex accepts only index 0.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;
import android.graphics.PointF;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template04 extends CardTemplate {

    Template04(Resources resources) {

        name = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.NameStyleLength4))
               .setPosition(310f, 235f, 597f)
               .setTextSize(0.051682692f)
               .build();

        jobTitle = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.JobTitleStyleLength4))
               .setPosition(310f, 343f, 597f)
               .build();

        // The company starts a block of four lines that are 1240 px wide, at y 810, above address,
        // phone and email.
        company = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.CompanyStyleLength4))
               .setPosition(310f, 810f, 1240f)
               .setColor(0xFF28A5B3)
               .build();

        address = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.AddressStyleLength4))
               .setPosition(310f, 871f, 1240f)
               .setMaxLines(2)
               .build();

        phone = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.PhoneNumStyleLength4))
               .setPosition(310f, 649f, 1240f)
               .build();

        email = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.EmailStyleLength4))
               .setPosition(310f, 708f, 1240f)
               .setMaxLines(2)
               .build();

        // There is only one background, so setBackgroundIndex(1) only logs.
        backgroundIds = new int[] {
                R.drawable.card_04
        };

        // Lands at (1270, 316) px.
        photoPosition = new PointF(0.76322114f, 0.29924244f);
    }
}
