/*
 * Live source holding the frame buffer, config and channel given to LivePlayer, plus a started
 * flag PlayerController sets so repeated plays do not restart the stream.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player.source;

import com.huawei.cv80.printer_huawei.abroad.widget.frame.FrameBuffer;
import com.huawei.cv80.printer_huawei.abroad.widget.util.player.LivePlayer;

public class LiveSource extends PlaySource {
    public FrameBuffer stream;
    public LivePlayer.Config config;
    public boolean started;
    public int channel;
    public LiveCallback listener;

    protected LiveSource() {
        super(0, null);
    }

    public interface LiveCallback {
        void onStateChanged(int state);
    }
}
