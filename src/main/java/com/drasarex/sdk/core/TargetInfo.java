/*
 * Result holder per target, with pose preallocated as sixteen floats.
 */
package com.drasarex.sdk.core;

import com.drasarex.sdk.entry.HiARKeyItem;

public class TargetInfo {
    public int targetId;
    public String modelId;
    public float[] pose = new float[16];
    public int state;

    public HiARKeyItem hiARKeyItem;
}
