/*
 * Preset for view code 3, which ViewModeSwitcher starts in and falls back to: a 100 field of view,
 * both axes at 0, and focal length starting at its 450 minimum, capped at 950.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

public class FrontViewConfig extends ViewConfig {

    @Override
    public float getFov() {
        return 100;

    }

    @Override
    public float getFocalLength() {
        return 450;
    }

    @Override
    public float getMaxFocal() {
        return 950;
    }

    @Override
    public float getMinFocal() {
        return 450;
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
