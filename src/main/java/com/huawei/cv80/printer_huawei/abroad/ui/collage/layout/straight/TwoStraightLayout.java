package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Two photos (the 1x2 previews): theme 1 stacks them, any other theme sets them side by side.
 */
public class TwoStraightLayout extends PuzzleLayout {
    public TwoStraightLayout(int theme) {
        if (theme == 1) {
            addGrid(0f, 0f, 1f, 1f, 1, 2);
        } else {
            addGrid(0f, 0f, 1f, 1f, 2, 1);
        }
    }
}
