package com.huawei.cv80.printer_huawei.abroad.base;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

/**
 * Abstract RecyclerView adapter for settings rows, all inflated from one layout. A subclass
 * supplies the item count and implements bindItem, and from inside bindItem it calls the protected
 * setters. Those setters write into whichever row is currently being bound. onBindViewHolder
 * resets the row, makes it current and then calls bindItem, so the setters are valid only during
 * that call. A tap on a row is passed to an optional listener along with the row's adapter
 * position.
 */
public abstract class SettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The row currently being bound, which every protected setter writes to. It stays null until
     * the first bind, so a setter called before then throws NullPointerException.
     */
    private ViewHolder holder;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView arrowView;
        TextView detailView;
        ImageView hintView;
        ImageView iconView;
        TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.titleView = itemView.findViewById(R.id.TV_settings_detail_item_title);
            this.detailView = itemView.findViewById(R.id.TV_settings_detail_item_detail);
            this.arrowView = itemView.findViewById(R.id.IV_settings_detail_item_nextArrow);
            this.hintView = itemView.findViewById(R.id.IV_settings_hint);
            this.iconView = itemView.findViewById(R.id.item_image);
            // Text size follows screen width. The width in pixels goes through pxToSp, then the
            // title uses a twentieth-second of the result and the detail a twenty-ninth. If the
            // conversion yields 360, the title is about 16.4 and the detail about 12.4 in sp
            // units.
            float scale = DensityUtils.pxToSp(itemView.getContext(), itemView.getResources().getDisplayMetrics().widthPixels);
            this.titleView.setTextSize(scale / 22.0f);
            this.detailView.setTextSize(scale / 29.0f);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored. While an adapter change is pending,
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1).
            if (SettingListAdapter.this.listener != null) {
                SettingListAdapter.this.listener.onItemClick(getAdapterPosition());
            }
            AppLogger.logDebug("aaa", "getLayoutPosition" + getLayoutPosition());
        }

        /**
         * Recycled holders keep their earlier content, so the row is cleared before each bind.
         * This stops a bindItem that sets fewer fields from showing stale text, arrow or icons.
         * INVISIBLE keeps the arrow's space in the layout.
         */
        void reset() {
            this.titleView.setText("");
            this.detailView.setText("");
            this.arrowView.setVisibility(View.INVISIBLE);
            this.iconView.setImageResource(0);
            this.hintView.setImageResource(0);
        }
    }

    public abstract void bindItem(int i);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleview_settinglist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        ViewHolder vh = (ViewHolder) holder;
        vh.reset();
        // The holder must be made current before bindItem, so that the setters the subclass calls
        // reach this row.
        setHolder(vh);
        bindItem(position);
    }

    private void setHolder(ViewHolder viewholder) {
        this.holder = viewholder;
    }

    protected void setTitle(int resId) {
        this.holder.titleView.setText(resId);
    }

    protected void setDetail(CharSequence detail) {
        this.holder.detailView.setText(detail);
    }

    protected void showArrow() {
        this.holder.arrowView.setVisibility(View.VISIBLE);
    }

    /**
     * With captrued true the icon is tinted red, otherwise black. The filter stays until the next
     * setIcon call on this holder.
     */
    protected void setIcon(int posIconId, boolean captrued) {
        this.holder.iconView.setImageResource(posIconId);
        if (captrued) {
            this.holder.iconView.setColorFilter(Color.RED);
        } else {
            this.holder.iconView.setColorFilter(Color.BLACK);
        }
    }

    protected void setHintVisible(boolean visible) {
        // Resource 0 clears the image and hides the dot.
        this.holder.hintView.setImageResource(visible ? R.drawable.menu_dot : 0);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
