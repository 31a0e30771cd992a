/*
 * Builds three slanted strips in unit coordinates: theme 1 stacks them top to bottom, any other
 * theme sets them left to right.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Three photos split by two slanted lines: theme 1 across, others down.
 */
public class ThreeSlantLayout extends PuzzleLayout {
    public ThreeSlantLayout(int theme) {
        if (theme == 1) {
            // Each strip's lower corners repeat as the next strip's upper corners, so the strips
            // meet without gaps.
            addArea(0f, 0f, 1f, 0f, 1f, 0.25f, 0f, 0.4f);
            addArea(0f, 0.4f, 1f, 0.25f, 1f, 0.6f, 0f, 0.75f);
            addArea(0f, 0.75f, 1f, 0.6f, 1f, 1f, 0f, 1f);
        } else {
            addArea(0f, 0f, 0.4f, 0f, 0.25f, 1f, 0f, 1f);
            addArea(0.4f, 0f, 0.75f, 0f, 0.6f, 1f, 0.25f, 1f);
            addArea(0.75f, 0f, 1f, 0f, 1f, 1f, 0.6f, 1f);
        }
    }
}
