/*
 * Wraps a VideoCompressor progress callback as a Transcoder progress listener, forwarding each
 * progress value unchanged. The constructor is private, so adapt is the only way to create one.
 */
package com.huawei.cv80.printer_huawei.abroad.util.video;

/**
 * 做一个适配器，分离 VideoCompressor 与 Transcoder
 */
final class ProgressCallbackAdapter implements Transcoder.ProgressListener {
    private final VideoCompressor.ProgressCallback listener;

    private ProgressCallbackAdapter(VideoCompressor.ProgressCallback listener) {
        this.listener = listener;
    }

    static Transcoder.ProgressListener adapt(VideoCompressor.ProgressCallback callback) {
        return new ProgressCallbackAdapter(callback);
    }

    @Override
    public void onProgress(int progress) {
        listener.onProgress(progress);
    }
}
