/*
 * Builds nine GPUImage filters keyed 0 to 8, a LookupFilter at 0 and the eight Lut filters at 1 to
 * 8, and returns them by index. The activity, the adapter and the preview cache each create their
 * own instance, so none of them shares filter objects with another. releaseFilters destroys each
 * filter and empties the map.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel;

import android.content.Context;
import android.util.SparseArray;

import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.LookupFilter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut01Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut02Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut03Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut04Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut05Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut06Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut07Filter;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.a.a.Lut08Filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class FilterManager {

    private SparseArray<GPUImageFilter> filters = new SparseArray<>();

    public FilterManager(Context context) {
        filters.put(0, new LookupFilter(context).getFilter());
        filters.put(1, new Lut01Filter(context).getFilter());
        filters.put(2, new Lut02Filter(context).getFilter());
        filters.put(3, new Lut03Filter(context).getFilter());
        filters.put(4, new Lut04Filter(context).getFilter());
        filters.put(5, new Lut05Filter(context).getFilter());
        filters.put(6, new Lut06Filter(context).getFilter());
        filters.put(7, new Lut07Filter(context).getFilter());
        filters.put(8, new Lut08Filter(context).getFilter());
    }

    public GPUImageFilter getFilter(int index) {
        // SparseArray.get returns null for a key with no entry, such as 9 or any key after
        // releaseFilters.
        return filters.get(index);
    }

    public int getFilterCount() {
        return filters.size();
    }

    public void releaseFilters() {
        // Walks from the last slot down, so that deleting the current key leaves the slots still
        // to visit at the same positions.
        for (int i = getFilterCount() - 1; i >= 0; i--) {
            int j = filters.keyAt(i);
            GPUImageFilter f = filters.get(j);
            if (f != null) {
                f.destroy();
                f.onDestroy();
            }
            filters.delete(j);
        }
    }
}
