package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.c.a.d.h;
import com.c.a.d.m;
import com.image.glide.e_2;
import com.c.a.g.e;
import com.image.glide.k;
import com.image.glide.l;

/**
 * Request manager whose factory methods return GlideRequest, so callers get the typed wrappers.
 */
public class GlideRequests extends l {
    public GlideRequests(e_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public k a(Class type) {
        return asType(type);
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asDrawable();
    }

    /**
     * Builds the GlideRequest directly rather than calling super, so the result always has that
     * type.
     */
    public <ResourceType> GlideRequest<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    /**
     * The cast succeeds only if the base method builds its request through the overridden
     * a(Class).
     */
    public GlideRequest<Bitmap> asBitmap() {
        return ((GlideRequest)super.f());
    }

    public GlideRequest<Drawable> asDrawable() {
        return ((GlideRequest)super.g());
    }

    // Wraps plain options so that requests always carry GlideOptions
    @Override
    protected void a(e options) {
        if((options instanceof GlideOptions)) {
            super.a(options);
        }
        else {
            super.a(new GlideOptions().applyOptions(options));
        }
    }
}
