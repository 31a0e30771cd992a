/*
 * Declares the control handle a player exposes and the listener that receives it when ready and
 * hears of start and stop.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player;

public interface PlayerApi {

    interface PlayerControl {

        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();
    }

    interface PlayerListener {

        void onPlayerReady(PlayerControl control);

        void onPlayStarted();

        void onPlayStopped();
    }
}
