/*
 * Holds one GPUImageLookupFilter created with the object, which subclass constructors fill with a
 * lookup bitmap and getFilter returns.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a;

public class LutFilter {

    jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter filter = new jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter();
    public jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter getFilter(){
        return filter;
    }
}
