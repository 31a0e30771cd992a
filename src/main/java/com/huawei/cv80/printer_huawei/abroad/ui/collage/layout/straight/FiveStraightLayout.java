package com.huawei.cv80.printer_huawei.abroad.ui.collage.layout.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Five photos (the 1x5 previews): theme 18 three over two, 19 a large top photo over four, 20 two
 * columns of two and three, 21 of three and two, 22 a large left photo beside four, 23 a large
 * top photo over a 2x2 grid; others two over three.
 */
public class FiveStraightLayout extends PuzzleLayout {
    public FiveStraightLayout(int theme) {
        switch (theme) {
            case 18:
                addGrid(0f, 0f, 1f, 0.5f, 3, 1);
                addGrid(0f, 0.5f, 1f, 1f, 2, 1);
                break;
            case 19:
                addRect(0f, 0f, 1f, 0.6f);
                addGrid(0f, 0.6f, 1f, 1f, 4, 1);
                break;
            case 20:
                addGrid(0f, 0f, 0.5f, 1f, 1, 2);
                addGrid(0.5f, 0f, 1f, 1f, 1, 3);
                break;
            case 21:
                addGrid(0f, 0f, 0.5f, 1f, 1, 3);
                addGrid(0.5f, 0f, 1f, 1f, 1, 2);
                break;
            case 22:
                addRect(0f, 0f, 0.6f, 1f);
                addGrid(0.6f, 0f, 1f, 1f, 1, 4);
                break;
            case 23:
                addRect(0f, 0f, 1f, 0.5f);
                addGrid(0f, 0.5f, 1f, 1f, 2, 2);
                break;
            default:
                addGrid(0f, 0f, 1f, 0.5f, 2, 1);
                addGrid(0f, 0.5f, 1f, 1f, 3, 1);
                break;
        }
    }
}
