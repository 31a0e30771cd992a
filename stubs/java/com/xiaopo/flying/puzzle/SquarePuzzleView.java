// Stand-in for the unserved puzzle collage library: a PuzzleView measured square, 2:3 or 3:2 (width:height).
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.util.AttributeSet;

public class SquarePuzzleView extends PuzzleView {
    private boolean ratio2to3;
    private boolean ratio3to2;

    public SquarePuzzleView(Context context) {
        super(context);
    }

    public SquarePuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True makes the view 2 wide by 3 high; false goes back to square. */
    public void set2to3(boolean on) {
        ratio2to3 = on;
        ratio3to2 = false;
        requestLayout();
    }

    /** True makes the view 3 wide by 2 high; false goes back to square. */
    public void set3to2(boolean on) {
        ratio3to2 = on;
        ratio2to3 = false;
        requestLayout();
    }

    /** The largest box of the current shape that fits in the space offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float ratio = ratio2to3 ? 2f / 3f : ratio3to2 ? 3f / 2f : 1f;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (h == 0 || w < h * ratio) {
            h = Math.round(w / ratio);
        } else {
            w = Math.round(h * ratio);
        }
        setMeasuredDimension(w, h);
    }
}
