package com.drasarex.sdk.listener;

/**
 * Receives each camera preview frame (NV21).
 */
public interface NewFrameListener {
    void onNewFrame(byte[] frame, int width, int height);
}
