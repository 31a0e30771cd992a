package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * One photo over the whole collage, whatever the theme.
 */
public class OneStraightLayout extends PuzzleLayout {
    public OneStraightLayout(int theme) {
        addRect(0f, 0f, 1f, 1f);
    }
}
