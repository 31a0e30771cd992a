/*
 * A layout with a text column on the right, starting at x 698 px and 794 px wide, and the photo on
 * the left at (357, 316). From top to bottom the lines are name, job title, phone, email, company
 * and address. Line spacing comes from integer resources, and the company is the only coloured
 * text.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;
import android.graphics.PointF;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template01 extends CardTemplate {

    Template01(Resources resources) {

        // The name uses the larger size, 0.051682692 of the width (86 px), and keeps the one-line
        // limit.
        name = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.NameStyleLength1))
               .setPosition(698f, 235f, 794f)
               .setTextSize(0.051682692f)
               .build();

        jobTitle = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.JobTitleStyleLength1))
               .setPosition(698f, 343f, 794f)
               .build();

        company = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.CompanyStyleLength1))
               .setPosition(698f, 764f, 794f)
               .setColor(0xFF054173)
               .build();

        // The address may wrap to three lines before fitTextSize shrinks it.
        address = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.AddressStyleLength1))
               .setPosition(698f, 822f, 794f)
               .setMaxLines(3)
               .build();

        phone = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.PhoneNumStyleLength1))
               .setPosition(698f, 608f, 794f)
               .build();

        email = newStyleBuilder()
               .setLineSpacing(resources.getInteger(R.integer.EmailStyleLength1))
               .setPosition(698f, 666f, 794f)
               .setMaxLines(2)
               .build();

        backgroundIds = new int[] {
                R.drawable.card_01
        };

        // Converts to the pixel point (357, 316) on the 1664x1056 canvas.
        photoPosition = new PointF(0.21454327f, 0.29924244f);
    }
}
