package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * One photo over the whole collage, whatever the theme.
 */
public class OneSlantLayout extends PuzzleLayout {
    public OneSlantLayout(int theme) {
        addRect(0f, 0f, 1f, 1f);
    }
}
