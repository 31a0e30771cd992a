package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Six photos (the 2x3 previews): theme 1 three columns by two rows, 13 a large photo over two
 * thirds of the width and height with five around it; others two columns by three rows.
 */
public class SixStraightLayout extends PuzzleLayout {
    public SixStraightLayout(int theme) {
        switch (theme) {
            case 1:
                addGrid(0f, 0f, 1f, 1f, 3, 2);
                break;
            case 13:
                addRect(0f, 0f, 2f / 3f, 2f / 3f);
                addGrid(2f / 3f, 0f, 1f, 2f / 3f, 1, 2);
                addGrid(0f, 2f / 3f, 1f, 1f, 3, 1);
                break;
            default:
                addGrid(0f, 0f, 1f, 1f, 2, 3);
                break;
        }
    }
}
