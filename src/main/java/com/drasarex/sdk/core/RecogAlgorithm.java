package com.drasarex.sdk.core;

/**
 * Recognition methods; native code receives the ordinal.
 */
public enum RecogAlgorithm {
    BAYES, VLAD
}
