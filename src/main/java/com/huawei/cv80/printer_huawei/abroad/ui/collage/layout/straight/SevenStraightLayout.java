package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Seven photos: three on top of four, whatever the theme.
 */
public class SevenStraightLayout extends PuzzleLayout {
    public SevenStraightLayout(int theme) {
        addGrid(0f, 0f, 1f, 0.5f, 3, 1);
        addGrid(0f, 0.5f, 1f, 1f, 4, 1);
    }
}
