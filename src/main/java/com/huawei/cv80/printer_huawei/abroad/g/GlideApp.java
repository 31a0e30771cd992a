package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.support.v4.app.j;

import com.image.glide.e_2;

/**
 * Static entry points; both casts assume the returned manager is a GlideRequests.
 */
public final class GlideApp {
    public static GlideRequests with(Context context) {
        return (GlideRequests) e_2.b(context);
    }

    public static GlideRequests with(j host) {
        return (GlideRequests) e_2.a(host);
    }
}
