package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Two photos split by a slanted line: theme 1 a falling line across, others a leaning line down.
 */
public class TwoSlantLayout extends PuzzleLayout {
    public TwoSlantLayout(int theme) {
        if (theme == 1) {
            addArea(0f, 0f, 1f, 0f, 1f, 0.4f, 0f, 0.6f);
            addArea(0f, 0.6f, 1f, 0.4f, 1f, 1f, 0f, 1f);
        } else {
            addArea(0f, 0f, 0.6f, 0f, 0.4f, 1f, 0f, 1f);
            addArea(0.6f, 0f, 1f, 0f, 1f, 1f, 0.4f, 1f);
        }
    }
}
