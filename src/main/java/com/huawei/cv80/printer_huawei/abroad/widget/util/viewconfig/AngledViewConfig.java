/*
 * Preset for view code 5: a 145 field of view, y axis at -85 (the lowest CameraController allows),
 * and a starting focal length equal to its 480 maximum.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

public class AngledViewConfig extends ViewConfig {

    @Override
    public float getFov() {
        return 145;
    }

    @Override
    public float getFocalLength() {
        return 480;
    }

    @Override
    public float getMaxFocal() {
        return 480;
    }

    @Override
    public float getMinFocal() {
        return 200;
    }

    @Override
    public float getXAxis() {
        return 0.0f;
    }

    @Override
    public float getYAxis() {
        return -85;
    }
}
