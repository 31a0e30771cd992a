/*
 * Draws the theme's list divider under each visible RecyclerView child, inset 12 dp from both
 * sides. The constructor reads android:listDivider and the density-based inset once; onDraw then
 * calls drawVertical on each draw, whatever orientation was passed, and draws nothing when the
 * theme gives no divider or no layout manager is set. Item offsets come from the superclass.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.connection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

public class ListDividerDecoration extends DividerItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    private final Rect bounds = new Rect();
    private int insetPx;

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        // Read android:listDivider attribute from the theme
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);

        divider = styledAttributes.getDrawable(0);

        // With no listDivider in the theme, divider stays null and onDraw returns early, so no
        // dividers appear.
        if (divider == null) {
            AppLogger.logWarn("BleScanListDivider", "@android:attr/listDivider was not set in the theme used for this "
                    + "DividerItemDecoration. Please set that attribute all call setDrawable()");
        }
        // The TypedArray must be recycled once the drawable is read.
        styledAttributes.recycle();

        setOrientation(orientation);
        // At density 2.0, 12 dp gives a 24 px inset; the cast truncates, so 12 × 1.33 = 15.96
        // becomes 15.
        insetPx = (int) (dpToPx(12, context));
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        drawVertical(c, parent);
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // Saving and restoring keeps the clipRect below from affecting later drawing.
        canvas.save();
        final int left;
        final int right;
        // With clipToPadding the divider is clipped to the padded area and starts after the left
        // padding; otherwise it spans the full width minus the inset.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft() + insetPx;
            right = parent.getWidth() - parent.getPaddingRight() - insetPx;
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = insetPx;
            right = parent.getWidth() - insetPx;
        }

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // The divider's bottom sits on the child's decorated bottom, shifted by translationY
            // so it follows moving items: bottom 200 with translation 10.4 gives 210, and a 2 px
            // divider spans 208 to 210.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
    }

    private float dpToPx(float dp, Context context) {
        return dp * getDensity(context);
    }

    private float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
