/*
 * Template08 mirrored: the white column moves to x 874 px, the company moves to (79, 745) px in
 * black, and the photo moves to (396.5, 370) px.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;
import android.graphics.PointF;

import com.huawei.cv80.printer_huawei.abroad.R;

class Template10 extends Template08 {

    Template10(Resources resources) {
        super(resources);
        // The y fractions put the lines at name 211, job 319, phone 486, email 544 and address 672
        // px.
        name.position = new PointF(874f / FULL_IMAGE_WIDTH, 0.19981061f);
        jobTitle.position = new PointF(874f / FULL_IMAGE_WIDTH, 0.30208334f);
        company.position = new PointF(0.04747596f, 0.70549244f);
        company.style.setColor(-16777216);
        address.position = new PointF(874f / FULL_IMAGE_WIDTH, 0.6363636f);
        phone.position = new PointF(874f / FULL_IMAGE_WIDTH, 0.46022728f);
        email.position = new PointF(874f / FULL_IMAGE_WIDTH, 0.5151515f);
        backgroundIds = new int[]{
                R.drawable.card_10,
                R.drawable.card_preview_10,
        };
        // Lands at (396.5, 370) px on the canvas.
        photoPosition = new PointF(0.23828125f, 0.35037878f);
    }
}
