package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Eight photos: two columns by four rows, whatever the theme.
 */
public class EightStraightLayout extends PuzzleLayout {
    public EightStraightLayout(int theme) {
        addGrid(0f, 0f, 1f, 1f, 2, 4);
    }
}
