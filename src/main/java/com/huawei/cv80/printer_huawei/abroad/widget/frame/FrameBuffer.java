/*
 * Holds a frame's byte array with an index and start and end times; reset clears only the ready
 * flag and leaves the data and times in place.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.frame;

public class FrameBuffer {
    public int index;
    @SuppressWarnings("unused")
    private boolean ready;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public long startTime;
    public long endTime;

    public void reset() {
        ready = false;
    }
}
