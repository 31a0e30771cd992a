/*
 * Loads images into ImageViews through the app's generated Glide API, bound to the application
 * context so requests are not tied to the calling activity's lifecycle. loadImage skips the disk
 * cache and cross-fades in; loadImageWithListener adds a RequestListener for load results.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.huawei.cv80.printer_huawei.abroad.g.GlideApp;

public class ImageLoader {

    public static void loadImage(Context context, Object model, ImageView target) {
        GlideApp.with(context.getApplicationContext())
                .asBitmap()
                .applyModel(model)
                .applyOptionsA()
                .setBooleanOption(true)
                .setStrategy(DiskCacheStrategy.NONE)
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(target);
    }

    public static void loadImageWithListener(Context context, Object model, RequestListener listener, ImageView into) {
        GlideApp.with(context.getApplicationContext())
                .asBitmap()
                .applyModel(model)
                .setLongOption(0L)
                .applyOptionsA()
                .addListener(listener)
                .into(into);
    }
}
