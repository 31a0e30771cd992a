/*
 * Told when a key name is recognized, with a decode callback, or lost.
 */
package com.drasarex.sdk.listener;

public interface RecognitionListener {
    void onReco(String keyName, VideoDecodeListener listener);
    void onLost(String keyName);
}
