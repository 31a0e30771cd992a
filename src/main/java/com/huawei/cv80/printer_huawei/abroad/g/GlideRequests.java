/*
 * Request manager that makes each builder it creates through as(Class) a GlideRequest and each
 * options object it stores a GlideOptions. as(Class) routes to asType, asBitmap and asDrawable
 * narrow their return type by cast, and setRequestOptions wraps plain options before storing them.
 */
package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> type) {
        return asType(type);
    }

    public <ResourceType> GlideRequest<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Passes the manager's own glide and context, and this as the RequestManager, so the
        // request stays tied to this manager.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * The cast succeeds only if the base method builds its request through the overridden
     * as(Class).
     */
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return ((GlideRequest)super.asBitmap());
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return ((GlideRequest)super.asDrawable());
    }

    // Wraps plain options so that requests always carry GlideOptions
    @Override
    protected void setRequestOptions(RequestOptions options) {
        if((options instanceof GlideOptions)) {
            super.setRequestOptions(options);
        }
        else {
            // A plain options object is merged into a fresh GlideOptions, so its settings survive
            // the wrapping; a GlideOptions is passed on as it is.
            super.setRequestOptions(new GlideOptions().applyOptions(options));
        }
    }
}
