/*
 * Receives a download's expected length, its running byte count and its completion.
 */
package com.drasarex.sdk.net;

public interface DownloadListener {
    void onDownLoadStart(int length);

    void onDownLoadProgress(int current, int total);

    void onDownLoadComplete();
}
