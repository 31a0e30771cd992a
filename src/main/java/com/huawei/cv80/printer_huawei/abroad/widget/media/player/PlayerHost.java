package com.huawei.cv80.printer_huawei.abroad.widget.media.player;

/**
 * What a playing source reports back to its host view.
 */
public interface PlayerHost {

    interface HostListener {
        void onSizeChanged(int width, int height);

        void onStreamInfo(int bits);
    }
}
