package com.drasarex.sdk.widget;

/**
 * Something drawn on a recognised photo: width x height (the photo's size) in the photo's plane,
 * placed by the target's pose.
 */
public abstract class Widget {
    protected float width;
    protected float height;
    protected final float[] parentMV = new float[16];
    private boolean fitToDraw = true;

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setFitToDraw(boolean fitToDraw) {
        this.fitToDraw = fitToDraw;
    }

    public boolean fitToDraw() {
        return fitToDraw;
    }

    /**
     * The target's pose (a 4x4 model-view matrix) that places this widget.
     */
    public void setParentMVMatirx(float[] pose) {
        System.arraycopy(pose, 0, parentMV, 0, 16);
    }

    /**
     * On the GL thread.
     */
    public abstract void draw();
}
