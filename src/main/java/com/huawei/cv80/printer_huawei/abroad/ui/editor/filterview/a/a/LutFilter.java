package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a;

/**
 * Each subclass sets up this shared filter instance in its constructor. getFilter returns that
 * same instance.
 */
public class LutFilter {

    jp.co.cyberagent.android.gpuimage.c_2 filter = new jp.co.cyberagent.android.gpuimage.c_2();
    public jp.co.cyberagent.android.gpuimage.c_2 getFilter(){
        return filter;
    }
}
