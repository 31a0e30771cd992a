/*
 * Receives a key and its path once decoding completes.
 */
package com.drasarex.sdk.listener;

public interface VideoDecodeListener {
    void OnComplete(String key,String path);
}
