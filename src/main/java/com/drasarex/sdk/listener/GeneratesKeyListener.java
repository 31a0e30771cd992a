/*
 * Reports either a generated key or an error message.
 */
package com.drasarex.sdk.listener;

public interface GeneratesKeyListener {
    void onSucceed(String key);
    void onError(String msg);
}
