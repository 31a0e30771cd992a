/*
 * Shows a row of ten equal cells sized from the screen width, with at most one cell marked
 * selected, so the row can be read as ten slots. The cells are built in a posted runnable once the
 * view is attached, and the first cell starts out selected. setItemSelect chooses a cell by index
 * and getSelectCount reads the index back.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.cv80.printer_huawei.abroad.R;

import java.util.ArrayList;

public class FrameSelectPanel extends LinearLayout {
    private int screenWidth;
    /**
     * Public because callers size slot arithmetic from it; each cell is screenWidth / itemCount
     * wide.
     */
    public final int itemCount = 10;
    /**
     * One holder per cell, in the same order as the child views. It stays empty until the posted
     * runnable runs, so until then setItemSelect changes nothing and getSelectCount returns -1.
     */
    private ArrayList<ItemHolder> items;

    public FrameSelectPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        items = new ArrayList<>();
        initItems(context);
    }

    /**
     * Builds no cells; only the constructor taking an attribute set fills the panel.
     */
    public FrameSelectPanel(Context context) {
        super(context);
    }

    private void initItems(Context context) {
        // Posting defers the work until the view is attached and its parent has set its layout
        // params, which are then resized to a fifth of the screen width, e.g. 216 px on a 1080 px
        // screen.
        post((Runnable) () -> {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            getLayoutParams().height = screenWidth / 5;
            for (int i = 0; i < itemCount; i++) {
                final View itemView = LayoutInflater.from(context).inflate(R.layout.frame_select_item, null);
                addItem(itemView);
                if (i == 0) {
                    // The first cell is marked selected in a further posted step, after the loop
                    // has added every cell.
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setSelected(true);
                        }
                    });

                }
            }
        });
    }

    private void addItem(View itemView) {
        ItemHolder itemHolder = new ItemHolder(itemView);
        addView(itemView);
        items.add(itemHolder);
    }

    /**
     * Selects exactly the cell at that index and clears the others; an index outside 0 to 9, e.g.
     * -1, leaves no cell selected.
     */
    public void setItemSelect(int item) {
        for (int i = 0; i < items.size(); i++) {
            if (i == item) {
                items.get(i).itemView.setSelected(true);
            } else {
                items.get(i).itemView.setSelected(false);
            }
        }
    }

    /**
     * Returns the highest selected index, or -1 when no cell is selected.
     */
    public int getSelectCount() {
        int result = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemView.isSelected()) {
                result = i;
            }
        }
        return result;
    }

    private class ItemHolder {
        ImageView image;
        View itemView;

        private ItemHolder(View itemView) {
            image = itemView.findViewById(R.id.item_img);
            this.itemView = itemView;
            // The holder is only created inside the posted runnable after screenWidth is read, so
            // the resize sees the real width.
            resize();
        }

        private void resize() {
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            // On a 1080 px screen each image is 108 px wide and 216 px tall.
            lp.width = screenWidth / itemCount;
            lp.height = screenWidth / 5;
        }
    }
}
