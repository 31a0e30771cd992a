/*
 * Holds the attribute id array for the PuzzleView styleable and each attribute's index within it,
 * so styled values can be read by position.
 */
package com.xiaopo.flying.puzzle;

public final class ResourceIds{
  public static final class Styleable{
    /**
     * The nine entries are ordered to match the index constants 0 to 8 below.
     */
    public static final int[] PuzzleView = {
        0x7f020034, 0x7f0200ba, 0x7f02010f, 0x7f020110, 0x7f020124,
        0x7f020125, 0x7f020134, 0x7f020150, 0x7f020166,
    };
    public static final int PuzzleView_animation_duration = 0;
    public static final int PuzzleView_handle_bar_color = 1;
    /**
     * For example, index 2 selects the third array entry.
     */
    public static final int PuzzleView_line_color = 2;
    public static final int PuzzleView_line_size = 3;
    public static final int PuzzleView_need_draw_line = 4;
    public static final int PuzzleView_need_draw_outer_line = 5;
    public static final int PuzzleView_piece_padding = 6;
    public static final int PuzzleView_radian = 7;
    public static final int PuzzleView_selected_line_color = 8;
  }
}
