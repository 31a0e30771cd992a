package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

/**
 * One camera preset of the 360° view: field of view, focal length with its zoom range, and the two angles.
 */
public abstract class ViewConfig {

    public abstract float getFov();

    public abstract float getFocalLength();

    public abstract float getMaxFocal();

    public abstract float getMinFocal();

    public abstract float getXAxis();

    public abstract float getYAxis();
}
