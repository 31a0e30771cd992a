/*
 * Video source of type 1 carrying playback flags and listeners that PlayerController passes to a
 * VideoPlayer.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player.source;

import com.huawei.cv80.printer_huawei.abroad.widget.player.PlayerApi;
import com.huawei.cv80.printer_huawei.abroad.widget.player.VideoPlayer;

public class VideoSource extends PlaySource {
    /**
     * looping and keepScreenOn take effect only when PlayerController builds a new VideoPlayer,
     * not when it reuses one.
     */
    public boolean looping = false;
    public boolean keepScreenOn = false;
    public PlayerApi.PlayerListener listener;
    public VideoPlayer.SizeListener frameListener = null;

    public VideoSource(String source, boolean looping,
                       boolean keepScreenOn, PlayerApi.PlayerListener listener,
                       VideoPlayer.SizeListener frameListener) {
        // Type 1 routes this source to the video branch of PlayerController.play.
        super(1, source);
        this.looping = looping;
        this.keepScreenOn = keepScreenOn;
        this.listener = listener;
        this.frameListener = frameListener;
    }
}
