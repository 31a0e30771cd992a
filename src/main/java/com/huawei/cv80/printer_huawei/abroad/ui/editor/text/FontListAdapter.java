/*
 * Shows a list of font names, each drawn in its own typeface, and tracks one highlighted row. The
 * name list is fetched from the provider in the constructor. selectedIndex starts at the caller's
 * index, changes on each tap, and decides on every bind which row is blue. A tap reports the row
 * to the listener and then redraws every row so the old highlight clears.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

import java.util.List;

import team.uptech.motionviews.a.a_2;

public class FontListAdapter extends RecyclerView.Adapter {
    private Context context;

    /**
     * Besides the name list, it turns each title into the typeface used during binding through
     * a(title).
     */
    private final a_2 fontProvider;
    private List<String> fonts;
    private FontSelectListener itemClickListener;
    /**
     * -1 highlights no row; any index outside 0..size-1 has the same effect.
     */
    private int selectedIndex = -1;

    FontListAdapter(Context context, int index) {
        this.context = context;
        this.selectedIndex = index;
        fontProvider = new a_2(context.getResources());
        // Fetched only here, so getItemCount and binding both work from this one list.
        fonts = fontProvider.a();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The cast holds because createItemHolder is the only holder factory used by this adapter.
        bindFontItem((FontViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public FontViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.font_recycler_item, parent, false);

        FontViewHolder viewHolder = new FontViewHolder(view);

        return viewHolder;
    }

    public void bindFontItem(FontViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String title = fonts.get(position);
        holder.textView.setTypeface(fontProvider.a(title));
        holder.textView.setText(title);
        // The listener is set again on every bind because holders are recycled and the lambda
        // captures this row's position.
        holder.setClickListener(v -> {
            selectedIndex = position;

            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder, position, fonts.get(position));
            }
            // A full redraw is needed because both the old and the new selected rows must change
            // color; e.g. tapping row 3 while row 1 is selected turns row 1 black and row 3 blue.
            notifyDataSetChanged();
        });

        // The color is set in both branches so a recycled holder never keeps a stale blue.
        if (selectedIndex == position) {
            holder.textView.setTextColor(Color.BLUE);
        } else {
            holder.textView.setTextColor(Color.BLACK);
        }
    }

    void setItemClickListener(FontSelectListener listener) {
        itemClickListener = listener;
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView textView;

        FontViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_text);
            rootView = itemView;
        }

        void setClickListener(View.OnClickListener clickListener) {
            rootView.setOnClickListener(clickListener);
        }
    }

    public interface FontSelectListener {
        void onItemClick(FontViewHolder view, int position, String fontFamily);
    }
}
