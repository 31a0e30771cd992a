/*
 * start stores the output surface, the initial size and the channel. configure is then called once
 * per received frame: it builds the decoder from the first key frame, queues the frame and renders
 * every output buffer that is ready onto the surface. A decode failure calls stop, which releases
 * the decoder and sets it to null, so the next key frame builds a new one. setConfig takes effect
 * only for a decoder built after it is called.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.util.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.huawei.cv80.printer_huawei.abroad.widget.frame.FrameBuffer;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;
import com.huawei.cv80.printer_huawei.abroad.widget.util.NalParser;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes a live H.264 stream, one FrameBuffer at a time, onto the output surface. The decoder is
 * built from the first key frame, sized by the scale values given to start().
 */
public class LivePlayer {
    private static final String TAG = LivePlayer.class.getSimpleName();
    private Surface surface;
    private MediaCodec decoder;
    private Config config = new Config();
    private int width;
    private int height;
    private int channel;

    public static class Config {
        public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        /**
         * Timeout in microseconds, 10 ms, when waiting for an input buffer and for the first
         * output buffer.
         */
        public long timeoutUs = 10000;
    }

    public void start(Surface surface, float scaleX, float scaleY, int channel) {
        this.surface = surface;
        // The float scale values are truncated to ints, so 1279.9 becomes 1279.
        this.width = (int) scaleX;
        this.height = (int) scaleY;
        this.channel = channel;
    }

    public void setConfig(Config config) {
        if (config != null) {
            this.config = config;
        }
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void configure(FrameBuffer stream, float scaleX, float scaleY) {
        // Frames that arrive before start has supplied a surface are dropped.
        if (stream == null || stream.getData() == null || surface == null) {
            return;
        }
        byte[] data = stream.getData();
        try {
            if (decoder == null) {
                // While no decoder exists, frames that are not key frames are dropped, so decoding
                // always begins at a key frame.
                if (!NalParser.isKeyFrame(data)) {
                    return;
                }
                // The size from this call replaces the one stored by start.
                width = (int) scaleX;
                height = (int) scaleY;
                decoder = MediaCodec.createDecoderByType(config.mimeType);
                decoder.configure(MediaFormat.createVideoFormat(config.mimeType, width, height), surface, null, 0);
                decoder.start();
            }
            // If no input buffer frees up within the timeout, this frame is dropped without an
            // error.
            int in = decoder.dequeueInputBuffer(config.timeoutUs);
            if (in >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(in);
                buffer.clear();
                buffer.put(data);
                // MediaCodec takes the presentation time in microseconds; startTime is multiplied
                // by 1000, so 40 becomes 40,000.
                decoder.queueInputBuffer(in, 0, data.length, stream.startTime * 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Only the first dequeue waits; later ones use timeout 0 to drain what is ready. Any
            // negative code, such as try-again or format-changed, ends the loop. Passing true
            // renders each buffer to the surface.
            int out = decoder.dequeueOutputBuffer(info, config.timeoutUs);
            while (out >= 0) {
                decoder.releaseOutputBuffer(out, true);
                out = decoder.dequeueOutputBuffer(info, 0);
            }
        } catch (IOException | IllegalStateException e) {
            LogFacade.log(TAG, "channel " + channel + " decode fail: " + e.getMessage(), 1);
            stop();
        }
    }

    public void stop() {
        if (decoder != null) {
            try {
                // stop can throw if the codec is in the wrong state; release and the reset to null
                // still run afterwards.
                decoder.stop();
            } catch (IllegalStateException e) {
                LogFacade.log(TAG, "stop: " + e.getMessage(), 1);
            }
            decoder.release();
            decoder = null;
        }
    }
}
