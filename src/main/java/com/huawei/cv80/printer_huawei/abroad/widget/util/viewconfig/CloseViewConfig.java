/*
 * Preset for view code 2: a narrow 50 field of view with both axes at 0, and a 550 starting focal
 * length that the controller clamps between 300 and 870.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

public class CloseViewConfig extends ViewConfig {

    @Override
    public float getFov() {
        return 50;
    }

    @Override
    public float getFocalLength() {
        return 550;
    }

    @Override
    public float getMaxFocal() {
        return 870;
    }

    @Override
    public float getMinFocal() {
        return 300;
    }

    @Override
    public float getXAxis() {
        return 0.0f;
    }

    @Override
    public float getYAxis() {
        return 0.0f;
    }
}
