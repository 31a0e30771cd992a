package com.drasarex.sdk.core;

/**
 * Tracking methods; native code receives the ordinal.
 */
public enum TrackingAlgorithm {
    OPTICAL_FLOW, FEATURE
}
