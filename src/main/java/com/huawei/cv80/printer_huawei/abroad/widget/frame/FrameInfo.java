/*
 * Records one frame's size, presentation timestamp and four public time marks, and formats them as
 * a two-line string for logging.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.frame;

public class FrameInfo {
    private int orientation = 0;
    private int width = 0;
    private int height = 0;
    /**
     * -1 means no timestamp has been given through setPts yet.
     */
    private long pts = -1;

    public long timeStart;
    public long timeEnd;
    public long dataStart;
    public long dataEnd;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPts(long pts) {
        this.pts = pts;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPts() {
        return pts;
    }

    @Override
    public String toString() {
        String info = "";
        // orientation has no setter in this class, so it always prints as 0.
        info += "Ori:" + orientation + " " + width + "x" + height + " Pts:" + pts + "\n";
        info += "Time RS:" + timeStart + " RE:" + timeEnd + " DS:" + dataStart + " DE:" + dataEnd;
        return info;
    }
}
