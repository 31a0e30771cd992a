/*
 * Callbacks telling a listener that a runnable has suspended or stopped.
 */
package com.drasarex.sdk.thread;

public interface RunnableSateCallback {
    void onRunnableSuspend();

    void onRunnableStop();
}
