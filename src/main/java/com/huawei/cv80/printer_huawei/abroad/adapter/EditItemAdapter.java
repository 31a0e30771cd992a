/*
 * Shows labelled icons built from two parallel lists of string and drawable resource ids, and can
 * colour the selected entry. configure supplies the Context, the highlight switch and the initial
 * selection; binding uses that Context whenever highlighting is on, so configure must come first
 * in that mode. Allowed taps store the position, report it to the listener and rebind all rows.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.util.ArrayList;

public class EditItemAdapter extends RecyclerView.Adapter<EditItemAdapter.EditItemViewHolder> {
    private Context context;
    /**
     * -1 means no entry is highlighted until configure or a tap sets one.
     */
    private int selectedPosition = -1;

    /**
     * Item count comes from textIds, so drawableIds must hold at least as many entries, matched by
     * index.
     */
    private ArrayList<Integer> textIds;
    private ArrayList<Integer> drawableIds;
    private boolean highlightSelection = false;
    /**
     * When false, taps leave the selection unchanged and reach no listener.
     */
    private boolean clickable = true;
    private int selectionHint = -1;

    private OnEditItemClickListener listener;

    public EditItemAdapter(ArrayList<Integer> texts, ArrayList<Integer> drawables) {
        textIds = texts;
        drawableIds = drawables;
    }

    public void configure(Context context, boolean highLightedSelection, int selectedPosition) {
        this.context = context;
        this.highlightSelection = highLightedSelection;
        this.selectedPosition = selectedPosition;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public class EditItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;

        EditItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.editItem);
            // Label size is a 25th of the screen width in pixels, converted to sp. For a
            // 1080-pixel width the integer division gives 43 px; at a scaledDensity of 3.0 that is
            // 14.33, rounded to 14 sp.
            textView.setTextSize(DensityUtils.pxToSp(itemView.getContext(), itemView.getResources().getDisplayMetrics().widthPixels / 25));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            AppLogger.logDebug("ViewHolder", "");
            // The selection is stored before the listener runs, then every row is rebound so the
            // highlight moves. A listener must be registered before any tap arrives while
            // clickable is true.
            if (clickable) {
                selectedPosition = getAdapterPosition();
                listener.onEditItemClicked(getAdapterPosition());
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public EditItemAdapter.EditItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEditItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(EditItemAdapter.EditItemViewHolder editItemAdapter, int position) {
        bindEditItemViewHolder(editItemAdapter, position);
    }

    @Override
    public int getItemCount() {
        return textIds.size();
    }

    public EditItemAdapter.EditItemViewHolder createEditItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.edit_item, parent, false);
        return new EditItemAdapter.EditItemViewHolder(view);
    }

    public void bindEditItemViewHolder(EditItemAdapter.EditItemViewHolder editItemAdapter, int position) {
        editItemAdapter.textView.setText(textIds.get(position));
        // The drawable is placed above the text; getCompoundDrawables returns left, top, right,
        // bottom, so index 1 is that top drawable.
        editItemAdapter.textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableIds.get(position), 0, 0);

        Drawable[] drawables = editItemAdapter.textView.getCompoundDrawables();
        // With highlighting off no colours are set and rows keep the layout's styling. With it on,
        // text and icon get the accent colour for the selected row and gray otherwise; both
        // branches run because recycled rows keep earlier colours.
        if (highlightSelection) {
            if (selectedPosition == position) {
                editItemAdapter.textView.setTextColor(context.getResources().getColor(R.color.colorAccent, null));
                drawables[1].setColorFilter(context.getResources().getColor(R.color.colorAccent, null), PorterDuff.Mode.SRC_ATOP);

            } else {
                editItemAdapter.textView.setTextColor(context.getResources().getColor(R.color.textColorGray, null));
                drawables[1].setColorFilter(context.getResources().getColor(R.color.textColorGray, null), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public interface OnEditItemClickListener {
        void onEditItemClicked(int position);
    }

    public void setOnEditItemClickListener(OnEditItemClickListener l) {
        listener = l;
    }
}
