/*
 * Moves a CameraController between preset views chosen by an integer code. Each switch builds the
 * ViewConfig for the code, installs its focal limits on the controller, animates or snaps the
 * camera to its field of view, focal length and axes, and then records the code so that a repeat
 * request is ignored. The constructor does the same for the front view, using a snap.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig;

import com.huawei.cv80.printer_huawei.abroad.widget.texture.CameraController;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;

public class ViewModeSwitcher {

    public static final String TAG = ViewModeSwitcher.class.getSimpleName();

    private static void log(String content, int level) {
        LogFacade.log(TAG, content, level);
    }

    private ViewConfig config = null;

    private CameraController controller;

    private int viewType = -1;

    public ViewModeSwitcher(CameraController controller) {
        this.controller = controller;
        // starts in the front view (type 3)
        this.config = createConfig(3);

        setViewType(3);

        // Limits must be set before snapTo, because the controller's buildState clamps focal
        // length through getZoomLimits, which reads a null field until setZoomLimits has run.
        applyAngles();
        controller.snapTo(config.getFov(),
                config.getFocalLength(),
                config.getXAxis(),
                config.getYAxis());
    }

    public void switchView(int viewType, boolean animate) {
        log("modeSwitch viewType: " + viewType, 3);

        // The check compares stored codes, not configs: after an unknown code such as 7 (which
        // shows the front view), a later switchView(3) still re-applies the front view.
        if (getViewType() == viewType) {
            log("is same view type", 2);
            return;
        }

        config = createConfig(viewType);
        applyAngles();
        applyConfig(animate);
        setViewType(viewType);
    }

    private int getViewType() {
        return viewType;
    }

    private void setViewType(int viewType) {
        this.viewType = viewType;
    }

    private void applyConfig(boolean animate) {
        if (animate) {
            controller.animateTo(config.getFov(),
                    config.getFocalLength(),
                    config.getXAxis(),
                    config.getYAxis());
        } else {
            // snapTo does nothing while an animation is still running, whereas animateTo cancels
            // any running animation and starts a new one.
            controller.snapTo(config.getFov(),
                    config.getFocalLength(),
                    config.getXAxis(),
                    config.getYAxis());
        }
    }

    private void applyAngles() {
        controller.setZoomLimits(config.getMaxFocal(), config.getMinFocal());
    }

    /**
     * Maps a view type code to its configuration; unknown codes fall back to the front view.
     */
    private ViewConfig createConfig(int viewType) {
        switch (viewType) {
            case 2:
                return new CloseViewConfig();
            case 3:
                return new FrontViewConfig();
            case 5:
                return new AngledViewConfig();
            case 6:
                return new TopViewConfig();
            default:
                return new FrontViewConfig();
        }
    }
}
