package com.huawei.cv80.printer_huawei.abroad.util;

import android.content.Context;
import android.widget.ImageView;

import com.c.a.c.b.i;

public class ImageLoader {

    public static void loadImage(Context context, Object model, ImageView target) {
        com.huawei.cv80.printer_huawei.abroad.g.a_2.a(context.getApplicationContext())
                .i()
                .b(model)
                .c()
                .a(true)
                .a(i.b)
                .b(com.c.a.c.d.a.f.c())
                .a(target);
    }

    public static void loadImageWithListener(Context context, Object model, com.c.a.g.d_2 listener, ImageView into) {
        com.huawei.cv80.printer_huawei.abroad.g.a_2.a(context.getApplicationContext())
                .i()
                .b(model)
                .a(0L)
                .c()
                .b(listener)
                .a(into);
    }
}
