/*
 * Glide request builder that keeps its options as GlideOptions and its builder methods typed as
 * GlideRequest. Overrides of load, listener, apply, transition and clone forward to public
 * wrappers that call the super method and cast the result back. The setter methods change the
 * request's options and return this, replacing requestOptions with a GlideOptions when it is not
 * one already. The constructor is package-private; in this package GlideRequests.asType is where
 * instances are made.
 */
package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * All four arguments go straight to RequestBuilder; transcodeClass is the runtime class
     * matching TranscodeType.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return applyListener(listener);
    }

    @Override
    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transition) {
        return applyTransition(transition);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Object model) {
        // load(Uri) goes to loadUri and load(Object) to applyModel; each wrapper calls the
        // matching super overload, so the overload chosen by the caller is kept.
        return applyModel(model);
    }

    @Override
    public RequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }

    /**
     * If getMutableOptions() is already GlideOptions it is updated in place through the wrapper; otherwise a new
     * GlideOptions is first seeded from requestOptions, so earlier settings carry over. The setters below
     * follow the same pattern.
     */
    public GlideRequest<TranscodeType> setStrategy(DiskCacheStrategy strategy) {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applyStrategy(strategy);
        }
        else {
            // Here requestOptions is first merged into a new GlideOptions by applyOptions and the
            // strategy is set on that new object, so the previous options object is left as it
            // was.
            requestOptions = new GlideOptions().applyOptions(requestOptions).applyStrategy(strategy);
        }

        // Returning this lets chained calls continue on the same request even though its options
        // object may have been replaced.
        return this;
    }

    public GlideRequest<TranscodeType> setBooleanOption(boolean flag) {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applyBooleanFlag(flag);
        }
        else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).applyBooleanFlag(flag);
        }

        return this;
    }

    /**
     * width and height go to override unchanged, e.g. setSize(200, 100) asks for a 200 by 100
     * pixel result.
     */
    public GlideRequest<TranscodeType> setSize(int width, int height) {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applySize(width, height);
        }
        else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).applySize(width, height);
        }

        return this;
    }

    public GlideRequest<TranscodeType> setLongOption(long value) {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applyLong(value);
        }
        else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).applyLong(value);
        }

        return this;
    }

    /**
     * applyOptionsA sets centerCrop through applyDefaultsB and applyOptionsB below sets
     * dontAnimate through applyDefaultsE, so the letters do not match between the two classes.
     */
    public GlideRequest<TranscodeType> applyOptionsA() {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applyDefaultsB();
        }
        else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).applyDefaultsB();
        }

        return this;
    }

    public GlideRequest<TranscodeType> applyOptionsB() {
        if(this.getMutableOptions() instanceof GlideOptions) {
            requestOptions = ((GlideOptions)this.getMutableOptions()).applyDefaultsE();
        }
        else {
            requestOptions = new GlideOptions().applyOptions(requestOptions).applyDefaultsE();
        }

        return this;
    }

    /**
     * Unlike GlideOptions.applyOptions, which merges into an options object, this applies options
     * to the request itself through RequestBuilder.apply.
     */
    public GlideRequest<TranscodeType> applyOptions(RequestOptions options) {
        return ((GlideRequest)super.apply(options));
    }

    public GlideRequest<TranscodeType> applyTransition(TransitionOptions<?, ? super TranscodeType> transition) {
        return ((GlideRequest)super.transition(transition));
    }

    public GlideRequest<TranscodeType> applyListener(RequestListener<TranscodeType> listener) {
        return ((GlideRequest)super.listener(listener));
    }

    public GlideRequest<TranscodeType> applyModel(Object model) {
        return ((GlideRequest)super.load(model));
    }

    public GlideRequest<TranscodeType> loadUri(Uri uri) {
        return ((GlideRequest)super.load(uri));
    }

    /**
     * The cast holds when RequestBuilder.clone keeps the runtime class; cloneRequest is the typed
     * route for callers that need a GlideRequest.
     */
    public GlideRequest<TranscodeType> cloneRequest() {
        return ((GlideRequest)super.clone());
    }
}
