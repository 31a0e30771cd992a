/*
 * For each input in turn, two extractors open the same file, one selecting its video track and one
 * its audio track, so each can seek and advance on its own. transcode seeks both to the key frame
 * at or before startMs and hands them to copySamples, which shifts timestamps onto a running
 * offset. The muxer's tracks are added from the first input's formats only, and it is started
 * once, before any sample is written; later inputs write into those same tracks. The offset
 * carried to the next input is the later of the two track ends, so each input begins after the
 * previous one.
 */
package com.huawei.cv80.printer_huawei.abroad.util.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Copies the window startMs..endMs (endMs 0: to the end) of the inputs' video and audio tracks, one
 * input after another, into one MP4 file, without re-encoding. The listener hears once, when done:
 * 100 on success, -1 on failure.
 */
class Transcoder {
    private static final String TAG = "Transcoder";

    interface ProgressListener {
        void onProgress(int progress);
    }

    void transcode(List<String> files, String outputPath, ProgressListener listener, int startMs, int endMs) {
        int result = 100;
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            int audioTrack = -1;
            long offsetUs = 0;
            for (int i = 0; i < files.size(); i++) {
                MediaExtractor video = new MediaExtractor();
                MediaExtractor audio = new MediaExtractor();
                try {
                    video.setDataSource(files.get(i));
                    audio.setDataSource(files.get(i));
                    MediaFormat videoFormat = VideoTrackUtils.selectTrackByMime(video, "video/");
                    MediaFormat audioFormat = VideoTrackUtils.selectTrackByMime(audio, "audio/");
                    // Tracks are added and the muxer is started only for the first input, because
                    // MediaMuxer takes no new tracks once started; later inputs reuse videoTrack
                    // and audioTrack.
                    if (i == 0) {
                        videoTrack = muxer.addTrack(videoFormat);
                        if (videoFormat.containsKey("rotation-degrees")) {
                            muxer.setOrientationHint(videoFormat.getInteger("rotation-degrees"));
                        }
                        if (audioFormat != null) {
                            audioTrack = muxer.addTrack(audioFormat);
                        }
                        muxer.start();
                    }
                    // Seeking to the previous sync sample makes the first written video sample a
                    // key frame; its time becomes baseUs. Math.max guards the -1 that
                    // getSampleTime returns when no sample is left.
                    video.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long baseUs = Math.max(0, video.getSampleTime());
                    long lastUs = copySamples(video, muxer, videoFormat == null ? -1 : videoTrack, baseUs, endMs, offsetUs);
                    // Audio seeks to the video's baseUs rather than startMs, so both tracks are
                    // shifted by the same base and stay aligned.
                    audio.seekTo(baseUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long audioLastUs = copySamples(audio, muxer, audioFormat == null ? -1 : audioTrack, baseUs, endMs, offsetUs);
                    // Example: video ends at 4,966,666 µs with a 33,333 µs step, giving 5,000,000;
                    // audio ends at 4,990,000 with a 23,220 step, giving 5,013,220; the next input
                    // then starts at 5,013,220.
                    offsetUs = Math.max(lastUs, audioLastUs);
                } finally {
                    video.release();
                    audio.release();
                }
            }
            // Reached only when every input was copied; any IOException or RuntimeException skips
            // it and sets result to -1.
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            AppLogger.logError(TAG, "transcode fail: " + e.getMessage());
            result = -1;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
        // Called exactly once, after the muxer is released, with 100 or -1.
        listener.onProgress(result);
    }

    /**
     * Writes the samples from baseUs up to endMs, shifted to start at offsetUs; returns the end of the
     * written samples (latest written time plus one sample step).
     */
    private long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long baseUs, int endMs, long offsetUs) {
        // lastUs starts at the offset so the first sample's gap is measured from where this input
        // begins; endUs tracks the largest written time.
        long lastUs = offsetUs;
        long endUs = offsetUs;
        long stepUs = 0;
        // A missing track writes nothing and returns the offset unchanged, so it does not push the
        // next input's offset forward.
        if (track < 0) {
            return lastUs;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            long timeUs = extractor.getSampleTime();
            // endMs is compared with the source time, not the shifted time; endMs 0 means the loop
            // runs until readSampleData returns a negative size.
            if (endMs > 0 && timeUs > endMs * 1000L) {
                break;
            }
            // Samples earlier than baseUs, such as audio that lies before the video key frame, are
            // read and skipped.
            if (timeUs >= baseUs) {
                long outUs = timeUs - baseUs + offsetUs;
                long deltaUs = outUs - lastUs;
                // stepUs keeps the smallest positive gap between consecutive written times.
                // Example: output times 0, 33,333 and 66,666 give a step of 33,333, used as the
                // length of the last sample.
                if (deltaUs > 0 && (stepUs == 0 || deltaUs < stepUs)) {
                    stepUs = deltaUs;
                }
                lastUs = outUs;
                endUs = Math.max(endUs, outUs);
                info.set(0, size, lastUs, extractor.getSampleFlags());
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }
        // With a single sample, or all samples at one time, stepUs stays 0 and 1 µs is added, so
        // the next input still starts strictly after this one.
        return endUs + Math.max(stepUs, 1);
    }
}
