package com.huawei.cv80.printer_huawei.abroad.g;

import android.graphics.Bitmap;

import com.c.a.c.d.a.k;
import com.c.a.c.h;
import com.c.a.c.i;
import com.c.a.c.m;
import com.c.a.g.e;
import com.image.glide.i_2;

/**
 * Subclass of e whose overrides send every base call to a typed wrapper, so chained calls keep
 * returning GlideOptions.
 */
public final class GlideOptions extends e implements Cloneable {
    public GlideOptions() {
    }

    /**
     * Each override only forwards; the wrapper's cast succeeds only if the base method returns
     * this object or a copy of the same class.
     */
    @Override
    public e a()
    {
        return cloneOptions();
    }

    @Override
    public e a(float multiplier) {
        return applyFloat(multiplier);
    }

    @Override
    public e a(int width, int height) {
        return applySize(width, height);
    }

    @Override
    public e a(long value) {
        return applyLong(value);
    }

    @Override
    public e a(k downsample) {
        return applyDownsample(downsample);
    }

    /**
     * The raw option and value are forwarded unchecked, so a value whose type does not match the
     * option is not caught at compile time.
     */
    @Override
    public e a(i option, Object value) {
        return applyOptionValue(option, value);
    }

    /**
     * A raw m is passed on as m<Bitmap>; a transformation for another type is not rejected at
     * compile time.
     */
    @Override
    public e a(m transformation) {
        return applyBitmapTransform(transformation);
    }

    @Override
    public e a(e options) {
        return applyOptions(options);
    }

    @Override
    public e a(i_2 priority) {
        return applyPriority(priority);
    }

    @Override
    public e a(boolean flag) {
        return applyBoolean(flag);
    }

    @Override
    public e b(com.c.a.c.b.i strategy) {
        return applyStrategy(strategy);
    }

    @Override
    public e b(h key) {
        return applyOption(key);
    }

    @Override
    public e b(Class type) {
        return applyClass(type);
    }

    @Override
    public e b(boolean flag) {
        return applyBooleanFlag(flag);
    }

    /**
     * Returns the same copy as a(), typed as Object to satisfy Cloneable.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }

    /**
     * The overrides d() to j() map in order onto applyDefaultsA to applyDefaultsG.
     */
    @Override
    public e d() {
        return applyDefaultsA();
    }

    @Override
    public e e() {
        return applyDefaultsB();
    }

    @Override
    public e f() {
        return applyDefaultsC();
    }

    @Override
    public e g() {
        return applyDefaultsD();
    }

    @Override
    public e h() {
        return applyDefaultsE();
    }

    @Override
    public e i() {
        return applyDefaultsF();
    }

    @Override
    public e j() {
        return applyDefaultsG();
    }

    /**
     * Wrappers call super rather than the overridden names; calling a() or b() here would loop
     * back through the overrides above without end.
     */
    public final GlideOptions applyFloat(float multiplier) {
        return (GlideOptions) super.a(multiplier);
    }

    public final GlideOptions applyBoolean(boolean flag) {
        return (GlideOptions) super.a(flag);
    }

    public final GlideOptions applyStrategy(com.c.a.c.b.i strategy) {
        return (GlideOptions) super.b(strategy);
    }

    public final GlideOptions applyPriority(i_2 priority) {
        return (GlideOptions) super.a(priority);
    }

    public final GlideOptions applyBooleanFlag(boolean flag) {
        return (GlideOptions) super.b(flag);
    }

    public final GlideOptions applySize(int width, int height) {
        return (GlideOptions) super.a(width, height);
    }

    public final GlideOptions applyOption(h key) {
        return (GlideOptions) super.b(key);
    }

    public final GlideOptions cloneOptions() {
        return (GlideOptions) super.a();
    }

    public final <Y> GlideOptions applyOptionValue(i<Y> option, Y value) {
        return (GlideOptions) super.a(option, value);
    }

    public final GlideOptions applyClass(Class<?> type) {
        return (GlideOptions) super.b(type);
    }

    public final GlideOptions applyLong(long value) {
        return (GlideOptions) super.a(value);
    }

    public final GlideOptions applyDownsample(k downsample) {
        return (GlideOptions) super.a(downsample);
    }

    public final GlideOptions applyDefaultsA() {
        return (GlideOptions) super.d();
    }

    public final GlideOptions applyDefaultsB() {
        return (GlideOptions) super.e();
    }

    public final GlideOptions applyDefaultsC() {
        return (GlideOptions) super.f();
    }

    public final GlideOptions applyDefaultsD() {
        return (GlideOptions) super.g();
    }

    public final GlideOptions applyDefaultsE() {
        return (GlideOptions) super.h();
    }

    public final GlideOptions applyBitmapTransform(m<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    /**
     * GlideRequest uses this to seed a fresh GlideOptions from plain options before applying
     * another setting.
     */
    public final GlideOptions applyOptions(e options) {
        return (GlideOptions) super.a(options);
    }

    public final GlideOptions applyDefaultsF() {
        return (GlideOptions) super.i();
    }

    public final GlideOptions applyDefaultsG() {
        return (GlideOptions) super.j();
    }
}
