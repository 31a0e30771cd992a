package com.drasarex.sdk.core;

/**
 * A model of the gallery as native code fills it: its key name and the size of its photo.
 */
public class ModelInfo {
    public String name;
    public float width;
    public float height;
}
