package com.huawei.cv80.printer_huawei.abroad.g;

/**
 * Empty subclass; it adds no behaviour beyond its base class a_2.
 */
public class PrinterGlideModule extends com.c.a.e.a_2 {
}
