/*
 * Maps a pair of integer selectors to a new collage layout object for the puzzle view library. An
 * orientation of 0 picks among three slant layouts, and any other value picks among nine straight
 * layouts, with the style number choosing which one. Each layout receives the same color argument.
 * A style outside the handled range falls back to the first layout of that family, so a layout is
 * always returned.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant.OneSlantLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant.ThreeSlantLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.slant.TwoSlantLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.EightStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.FiveStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.FourStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.NineStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.OneStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.SevenStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.SixStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.ThreeStraightLayout;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight.TwoStraightLayout;
import com.xiaopo.flying.puzzle.PuzzleLayout;

public class CollageLayoutFactory {
    public static PuzzleLayout createLayout(int orientation, int style, int color) {
        PuzzleLayout layout;
        // Only 0 selects slant layouts; 1, -1 or any other value goes to the straight branch. For
        // example (0, 2, c) yields TwoSlantLayout and (5, 2, c) yields TwoStraightLayout.
        if (orientation == 0) {
            switch (style) {
                case 1:
                    layout = new OneSlantLayout(color);
                    break;
                case 2:
                    layout = new TwoSlantLayout(color);
                    break;
                case 3:
                    layout = new ThreeSlantLayout(color);
                    break;
                // Styles other than 1 to 3, such as 0 or 4, fall back to OneSlantLayout, so a
                // straight-only style like 7 never produces a slant layout here.
                default:
                    layout = new OneSlantLayout(color);
                    break;
            }
        } else {
            switch (style) {
                case 1:
                    layout = new OneStraightLayout(color);
                    break;
                case 2:
                    layout = new TwoStraightLayout(color);
                    break;
                case 3:
                    layout = new ThreeStraightLayout(color);
                    break;
                case 4:
                    layout = new FourStraightLayout(color);
                    break;
                case 5:
                    layout = new FiveStraightLayout(color);
                    break;
                case 6:
                    layout = new SixStraightLayout(color);
                    break;
                case 7:
                    layout = new SevenStraightLayout(color);
                    break;
                case 8:
                    layout = new EightStraightLayout(color);
                    break;
                case 9:
                    layout = new NineStraightLayout(color);
                    break;
                // Styles outside 1 to 9, such as 0 or 10, fall back to OneStraightLayout.
                default:
                    layout = new OneStraightLayout(color);
                    break;
            }
        }

        return layout;
    }
}
