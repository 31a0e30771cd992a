package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Four photos (the 2x2 previews): theme 6 a large top photo with three below, 8 a large left
 * photo with three stacked on the right; others a 2x2 grid.
 */
public class FourStraightLayout extends PuzzleLayout {
    public FourStraightLayout(int theme) {
        switch (theme) {
            case 6:
                addRect(0f, 0f, 1f, 2f / 3f);
                addGrid(0f, 2f / 3f, 1f, 1f, 3, 1);
                break;
            case 8:
                addRect(0f, 0f, 2f / 3f, 1f);
                addGrid(2f / 3f, 0f, 1f, 1f, 1, 3);
                break;
            default:
                addGrid(0f, 0f, 1f, 1f, 2, 2);
                break;
        }
    }
}
