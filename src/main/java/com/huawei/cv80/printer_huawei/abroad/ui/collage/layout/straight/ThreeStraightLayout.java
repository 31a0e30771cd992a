package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Three photos (the 1x3 previews): theme 1 three rows, 3 a large left photo with two stacked on
 * the right, 5 a large top photo with two below, 6 two on top of a large one; others three columns.
 */
public class ThreeStraightLayout extends PuzzleLayout {
    public ThreeStraightLayout(int theme) {
        switch (theme) {
            case 1:
                addGrid(0f, 0f, 1f, 1f, 1, 3);
                break;
            case 3:
                addRect(0f, 0f, 0.5f, 1f);
                addGrid(0.5f, 0f, 1f, 1f, 1, 2);
                break;
            case 5:
                addRect(0f, 0f, 1f, 0.5f);
                addGrid(0f, 0.5f, 1f, 1f, 2, 1);
                break;
            case 6:
                addGrid(0f, 0f, 1f, 0.5f, 2, 1);
                addRect(0f, 0.5f, 1f, 1f);
                break;
            default:
                addGrid(0f, 0f, 1f, 1f, 3, 1);
                break;
        }
    }
}
