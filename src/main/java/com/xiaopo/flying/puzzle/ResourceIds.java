package com.xiaopo.flying.puzzle;

import com.huawei.cv80.printer_huawei.abroad.R;

public final class ResourceIds{
  public static final class Styleable{
    /**
     * Each PuzzleView_ constant below is a position in this array, so reordering entries breaks
     * those lookups.
     */
    public static final int[] PuzzleView = {
        R.attr.animation_duration, R.attr.handle_bar_color, R.attr.line_color, R.attr.line_size,
        R.attr.need_draw_line, R.attr.need_draw_outer_line, R.attr.piece_padding, R.attr.radian,
        R.attr.selected_line_color,
    };
    /**
     * Indices run 0 through 8, one per entry, in attribute-name order.
     */
    public static final int PuzzleView_animation_duration = 0;
    public static final int PuzzleView_handle_bar_color = 1;
    public static final int PuzzleView_line_color = 2;
    public static final int PuzzleView_line_size = 3;
    public static final int PuzzleView_need_draw_line = 4;
    public static final int PuzzleView_need_draw_outer_line = 5;
    public static final int PuzzleView_piece_padding = 6;
    public static final int PuzzleView_radian = 7;
    public static final int PuzzleView_selected_line_color = 8;
  }
}
