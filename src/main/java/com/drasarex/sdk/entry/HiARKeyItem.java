package com.drasarex.sdk.entry;

/**
 * One recognition key: the key (file) name and the video shown when its photo is recognised.
 */
public class HiARKeyItem {
    private String name;
    private String videoPath;

    public HiARKeyItem(String name, String videoPath) {
        this.name = name;
        this.videoPath = videoPath;
    }

    public String getName() {
        return name;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
