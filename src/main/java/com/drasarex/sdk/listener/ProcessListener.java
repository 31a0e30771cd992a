/*
 * Callbacks that receive lists of targets when they are tracked, lost or recognised.
 */
package com.drasarex.sdk.listener;

import com.drasarex.sdk.core.TargetInfo;

import java.util.List;

public interface ProcessListener {
    void onTracking(List<TargetInfo> targets);

    void onLost(List<TargetInfo> targets);

    void onRecognized(List<TargetInfo> targets);
}
