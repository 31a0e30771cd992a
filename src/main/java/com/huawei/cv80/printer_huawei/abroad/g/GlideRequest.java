package com.huawei.cv80.printer_huawei.abroad.g;

import android.content.Context;
import android.net.Uri;

import com.c.a.c.b.i;
import com.image.glide.e_2;
import com.c.a.g.d_2;
import com.c.a.g.e;
import com.image.glide.k;
import com.image.glide.l;
import com.image.glide.m;

/**
 * Typed request whose overrides send base calls to wrappers that return GlideRequest, so chains
 * keep the type parameter.
 */
public class GlideRequest<TranscodeType> extends k<TranscodeType> implements Cloneable {
    GlideRequest(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public k a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public k a(d_2 listener) {
        return applyListener(listener);
    }

    @Override
    public k a(e options) {
        return applyOptions(options);
    }

    @Override
    public k a(m transition) {
        return applyTransition(transition);
    }

    @Override
    public k a(Object model) {
        return applyModel(model);
    }

    @Override
    public k b() {
        return cloneRequest();
    }

    @Override
    public Object clone() {
        return cloneRequest();
    }

    /**
     * If a() is already GlideOptions it is updated in place through the wrapper; otherwise a new
     * GlideOptions is first seeded from b, so earlier settings carry over. The setters below
     * follow the same pattern.
     */
    public GlideRequest<TranscodeType> setStrategy(i strategy) {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applyStrategy(strategy);
        }
        else {
            b = new GlideOptions().applyOptions(b).applyStrategy(strategy);
        }

        return this;
    }

    public GlideRequest<TranscodeType> setBooleanOption(boolean flag) {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applyBooleanFlag(flag);
        }
        else {
            b = new GlideOptions().applyOptions(b).applyBooleanFlag(flag);
        }

        return this;
    }

    public GlideRequest<TranscodeType> setSize(int width, int height) {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applySize(width, height);
        }
        else {
            b = new GlideOptions().applyOptions(b).applySize(width, height);
        }

        return this;
    }

    public GlideRequest<TranscodeType> setLongOption(long value) {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applyLong(value);
        }
        else {
            b = new GlideOptions().applyOptions(b).applyLong(value);
        }

        return this;
    }

    /**
     * Note the mapping: applyOptionsA applies applyDefaultsB and applyOptionsB applies
     * applyDefaultsE; the letters do not line up.
     */
    public GlideRequest<TranscodeType> applyOptionsA() {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applyDefaultsB();
        }
        else {
            b = new GlideOptions().applyOptions(b).applyDefaultsB();
        }

        return this;
    }

    public GlideRequest<TranscodeType> applyOptionsB() {
        if(this.a() instanceof GlideOptions) {
            b = ((GlideOptions)this.a()).applyDefaultsE();
        }
        else {
            b = new GlideOptions().applyOptions(b).applyDefaultsE();
        }

        return this;
    }

    /**
     * The wrappers call super to avoid recursing through the overrides above; each cast assumes
     * the base returns this request or a GlideRequest copy.
     */
    public GlideRequest<TranscodeType> applyOptions(e options) {
        return ((GlideRequest)super.a(options));
    }

    public GlideRequest<TranscodeType> applyTransition(m<?, ? super TranscodeType> transition) {
        return ((GlideRequest)super.a(transition));
    }

    public GlideRequest<TranscodeType> applyListener(d_2<TranscodeType> listener) {
        return ((GlideRequest)super.a(listener));
    }

    public GlideRequest<TranscodeType> applyModel(Object model) {
        return ((GlideRequest)super.a(model));
    }

    public GlideRequest<TranscodeType> loadUri(Uri uri) {
        return ((GlideRequest)super.a(uri));
    }

    public GlideRequest<TranscodeType> cloneRequest() {
        return ((GlideRequest)super.b());
    }
}
