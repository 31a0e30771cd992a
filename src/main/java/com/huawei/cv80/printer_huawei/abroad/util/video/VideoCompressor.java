package com.huawei.cv80.printer_huawei.abroad.util.video;

import java.util.ArrayList;

/**
 * 视频压缩
 */
public class VideoCompressor {
    public interface ProgressCallback {
        void onProgress(int progress);
    }

    private Transcoder transcoder = new Transcoder();
    private Mp4Muxer muxer = new Mp4Muxer();

    /**
     * 视频压缩入口
     *
     * @param inputPath 原文件路径
     * @param outputPath 输出文件路径
     * @param startMs 片段开始 (ms)
     * @param endMs 片段结束 (ms), 0 为到结尾
     * @param callback 进度回调
     */
    public void compress(String inputPath, String outputPath, int startMs, int endMs,
                         VideoCompressor.ProgressCallback callback) {
        // The transcoder takes a list of inputs, so the single path is wrapped in one. The
        // callback is adapted so the transcoder does not depend on this class's callback type.
        ArrayList<String> files = new ArrayList<String>();
        files.add(inputPath);
        Transcoder.ProgressListener listener = ProgressCallbackAdapter.adapt(callback);
        transcoder.transcode(files, outputPath, listener, startMs, endMs);
    }

    public static boolean isVideoFile(String path) {
        return VideoTrackUtils.isVideoFile(path);
    }
}
