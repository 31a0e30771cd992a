/*
 * Glide request options type that GlideRequest and GlideRequests keep on their requests,
 * converting plain RequestOptions into it. Each override keeps the base method's RequestOptions
 * return type and forwards to a public final wrapper, which calls the super method and casts the
 * result to GlideOptions. Code chaining through the overridden names therefore sees RequestOptions
 * at compile time, while the wrappers give GlideOptions without a cast. Overrides and wrappers
 * come in pairs, so a new override needs a wrapper that calls super rather than the override.
 */
package com.huawei.cv80.printer_huawei.abroad.g;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Subclass of RequestOptions whose overrides send every base call to a typed wrapper, so chained calls keep
 * returning GlideOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
    /**
     * Starts from the base defaults; GlideRequest and GlideRequests create one this way and then
     * merge existing options in through applyOptions, so earlier settings are kept.
     */
    public GlideOptions() {
    }

    @Override
    public RequestOptions clone()
    {
        return cloneOptions();
    }

    @Override
    public RequestOptions sizeMultiplier(float multiplier) {
        return applyFloat(multiplier);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return applySize(width, height);
    }

    @Override
    public RequestOptions frame(long value) {
        return applyLong(value);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy downsample) {
        return applyDownsample(downsample);
    }

    @Override
    public <Y> RequestOptions set(Option<Y> option, Y value) {
        // Y ties the value to the Option it is stored under, and applyOptionValue keeps that
        // binding, so a mismatched pair does not compile.
        return applyOptionValue(option, value);
    }

    /**
     * A raw Transformation is passed on as Transformation<Bitmap>; a transformation for another type is not rejected at
     * compile time.
     */
    @Override
    public RequestOptions transform(Transformation<Bitmap> transformation) {
        return applyBitmapTransform(transformation);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return applyPriority(priority);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return applyBoolean(flag);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return applyStrategy(strategy);
    }

    @Override
    public RequestOptions signature(Key key) {
        // The Key goes to super.signature through applyOption; Option values go through
        // applyOptionValue instead, despite the similar names.
        return applyOption(key);
    }

    @Override
    public RequestOptions decode(Class<?> type) {
        return applyClass(type);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        // This flag maps to applyBooleanFlag, while useUnlimitedSourceGeneratorsPool maps to
        // applyBoolean; swapping the two would set the wrong option.
        return applyBooleanFlag(flag);
    }

    /**
     * The overrides optionalCenterCrop() to autoClone() map in order onto applyDefaultsA to applyDefaultsG.
     */
    @Override
    public RequestOptions optionalCenterCrop() {
        return applyDefaultsA();
    }

    @Override
    public RequestOptions centerCrop() {
        return applyDefaultsB();
    }

    @Override
    public RequestOptions fitCenter() {
        return applyDefaultsC();
    }

    @Override
    public RequestOptions centerInside() {
        return applyDefaultsD();
    }

    @Override
    public RequestOptions dontAnimate() {
        return applyDefaultsE();
    }

    @Override
    public RequestOptions lock() {
        return applyDefaultsF();
    }

    @Override
    public RequestOptions autoClone() {
        return applyDefaultsG();
    }

    /**
     * Wrappers call super rather than the overridden names; calling them here would loop
     * back through the overrides above without end.
     */
    public final GlideOptions applyFloat(float multiplier) {
        // The cast holds when the base method returns this instance or a copy made from it; any
        // other RequestOptions would raise ClassCastException here and in each wrapper below.
        return (GlideOptions) super.sizeMultiplier(multiplier);
    }

    public final GlideOptions applyBoolean(boolean flag) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    public final GlideOptions applyStrategy(DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    public final GlideOptions applyPriority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    public final GlideOptions applyBooleanFlag(boolean flag) {
        return (GlideOptions) super.skipMemoryCache(flag);
    }

    public final GlideOptions applySize(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    public final GlideOptions applyOption(Key key) {
        return (GlideOptions) super.signature(key);
    }

    /**
     * Succeeds when the base clone keeps the runtime class, as Object.clone does, so the copy is
     * still a GlideOptions.
     */
    public final GlideOptions cloneOptions() {
        return (GlideOptions) super.clone();
    }

    public final <Y> GlideOptions applyOptionValue(Option<Y> option, Y value) {
        return (GlideOptions) super.set(option, value);
    }

    public final GlideOptions applyClass(Class<?> type) {
        return (GlideOptions) super.decode(type);
    }

    public final GlideOptions applyLong(long value) {
        return (GlideOptions) super.frame(value);
    }

    public final GlideOptions applyDownsample(DownsampleStrategy downsample) {
        return (GlideOptions) super.downsample(downsample);
    }

    public final GlideOptions applyDefaultsA() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    public final GlideOptions applyDefaultsB() {
        return (GlideOptions) super.centerCrop();
    }

    public final GlideOptions applyDefaultsC() {
        return (GlideOptions) super.fitCenter();
    }

    public final GlideOptions applyDefaultsD() {
        return (GlideOptions) super.centerInside();
    }

    public final GlideOptions applyDefaultsE() {
        return (GlideOptions) super.dontAnimate();
    }

    public final GlideOptions applyBitmapTransform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    /**
     * Merges the settings of the given options into these through super.apply; this is how
     * GlideRequest and GlideRequests copy plain RequestOptions into a fresh GlideOptions.
     */
    public final GlideOptions applyOptions(RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    /**
     * super.lock locks these options against further change; autoClone, reached through
     * applyDefaultsG, is the base variant that makes later changes apply to a copy.
     */
    public final GlideOptions applyDefaultsF() {
        return (GlideOptions) super.lock();
    }

    public final GlideOptions applyDefaultsG() {
        return (GlideOptions) super.autoClone();
    }
}
