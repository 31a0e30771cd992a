/*
 * Declares the state for writing an MP4 file: a track count, a start time in microseconds, and a
 * nested MuxerState holding the MediaMuxer, the video and audio formats, their track indices and a
 * started flag.
 */
package com.huawei.cv80.printer_huawei.abroad.util.video;

import android.media.MediaFormat;
import android.media.MediaMuxer;

/**
 * MP4 生成器
 */
public class Mp4Muxer {
    private static final String TAG = Mp4Muxer.class.getSimpleName();

    public interface Listener {
    }

    private int trackCount = 0;
    private long startTimeUs = 0;
    private class MuxerState {
        private MediaMuxer muxer = null;        // 生成器
        private MediaFormat videoFormat = null;
        private MediaFormat audioFormat = null;
        private int videoTrackIndex = -1;
        private int audioTrackIndex = -1;
        private Mp4Muxer.Listener listener = null;
        private boolean started = false;
    }
    private MuxerState state = new MuxerState();
}
