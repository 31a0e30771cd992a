package com.huawei.cv80.printer_huawei.abroad.g;

/**
 * Empty subclass; it adds no behaviour beyond its base class AppGlideModule.
 */
public class PrinterGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
