/*
 * Inspects the tracks of a media file with MediaExtractor against a fixed list of supported audio
 * and video codecs. selectTrackByMime picks the first supported track of a given kind, and
 * isVideoFile reports whether a file has any supported video track.
 */
package com.huawei.cv80.printer_huawei.abroad.util.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 视频的音轨和视轨
 */
class VideoTrackUtils {
    /**
     * 支持的编码
     */
    private static ArrayList<String> supportedMimeTypes(){
        // A new list is built on each call; HEVC is included only on API level 24 (N) and above,
        // so HEVC files are rejected on older devices.
        return new ArrayList<String>() {{
            add(MediaFormat.MIMETYPE_AUDIO_AAC);
            add(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            add(MediaFormat.MIMETYPE_AUDIO_AMR_WB);
            add(MediaFormat.MIMETYPE_VIDEO_H263);
            add(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            add(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                add(MediaFormat.MIMETYPE_VIDEO_HEVC);
            }
        }};
    }

    static MediaFormat selectTrackByMime(MediaExtractor extractor, String mimeType) {
        MediaFormat trackFormat;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // The match is a prefix, so passing "video/" accepts "video/avc"; a matching but
            // unsupported track is logged and skipped, and null is returned when no track
            // qualifies. The chosen track is also selected on the extractor, so later reads come
            // from it.
            if (mime.startsWith(mimeType)) {
                if (supportedMimeTypes().contains(mime)) {
                    AppLogger.logError("VideoExtractor", "getAndSelectTrackIndex find supported mime: " + mime);
                    extractor.selectTrack(i);
                    return trackFormat;
                }
                AppLogger.logError("VideoExtractor", "getAndSelectTrackIndex find not supported mime: " + mime);
            }
        }
        return null;
    }

    static boolean isVideoFile(String filePath) {
        MediaExtractor mExtractor = new MediaExtractor();
        boolean isValid = false;
        try {
            mExtractor.setDataSource(filePath);
            for (int index = 0; index < mExtractor.getTrackCount(); index++) {
                MediaFormat format = mExtractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                AppLogger.logError("VideoExtractor", "MimeType: " + mime);

                if (mime != null &&
                        mime.contains("video/") &&
                        supportedMimeTypes().contains(mime)) {
                    isValid = true;
                }
            }
        } catch (IOException e) {
            // An unreadable path ends the loop here and leaves the result false; the extractor is
            // released afterwards either way.
            e.printStackTrace();
        }
        mExtractor.release();
        return isValid;
    }
}
