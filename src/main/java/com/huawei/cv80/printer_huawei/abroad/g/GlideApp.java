/*
 * Static entry points that return Glide.with for a Context or FragmentActivity, cast to
 * GlideRequests; the cast fails unless Glide built a GlideRequests.
 */
package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideApp {
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(FragmentActivity host) {
        return (GlideRequests) Glide.with(host);
    }
}
