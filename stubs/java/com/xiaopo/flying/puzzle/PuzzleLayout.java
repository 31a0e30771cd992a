// Stand-in for the unserved puzzle collage library: a collage layout, a list of areas in unit coordinates.
package com.xiaopo.flying.puzzle;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class PuzzleLayout {
    /** Each area is a polygon: x0, y0, x1, y1, ... with 0..1 spanning the view. */
    private final List<float[]> areas = new ArrayList<>();

    public int getAreaCount() {
        return areas.size();
    }

    /** Adds a polygon area given as x, y pairs in unit coordinates. */
    protected void addArea(float... points) {
        areas.add(points);
    }

    protected void addRect(float left, float top, float right, float bottom) {
        addArea(left, top, right, top, right, bottom, left, bottom);
    }

    /** Adds columns x rows equal rectangles filling the given box, row by row. */
    protected void addGrid(float left, float top, float right, float bottom, int columns, int rows) {
        float w = (right - left) / columns;
        float h = (bottom - top) / rows;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                addRect(left + c * w, top + r * h, left + (c + 1) * w, top + (r + 1) * h);
            }
        }
    }

    Path getAreaPath(int index, float width, float height) {
        float[] p = areas.get(index);
        Path path = new Path();
        path.moveTo(p[0] * width, p[1] * height);
        for (int i = 2; i < p.length; i += 2) {
            path.lineTo(p[i] * width, p[i + 1] * height);
        }
        path.close();
        return path;
    }

    RectF getAreaBounds(int index, float width, float height) {
        RectF bounds = new RectF();
        getAreaPath(index, width, height).computeBounds(bounds, true);
        return bounds;
    }
}
