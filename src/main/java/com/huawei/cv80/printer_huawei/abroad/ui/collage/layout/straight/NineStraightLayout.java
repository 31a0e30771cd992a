package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Nine photos: a 3x3 grid, whatever the theme.
 */
public class NineStraightLayout extends PuzzleLayout {
    public NineStraightLayout(int theme) {
        addGrid(0f, 0f, 1f, 1f, 3, 3);
    }
}
