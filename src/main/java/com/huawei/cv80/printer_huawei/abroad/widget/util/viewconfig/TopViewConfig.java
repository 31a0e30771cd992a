/*
 * Preset for view code 6: a 100 field of view with both axes at 0; because minimum and maximum
 * focal are both 950, CameraController clamps every focal length to 950.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

public class TopViewConfig extends ViewConfig {

    @Override
    public float getFov() {
        return 100;
    }

    @Override
    public float getFocalLength() {
        return 950;
    }

    @Override
    public float getMaxFocal() {
        return 950;
    }

    @Override
    public float getMinFocal() {
        return 950;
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
