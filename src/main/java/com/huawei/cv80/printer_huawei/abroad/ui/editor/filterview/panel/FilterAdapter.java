/*
 * Shows one thumbnail and label per filter in a RecyclerView, highlights the selected item and
 * forwards clicks. The item count comes from its own FilterManager. Thumbnails come from a
 * PreviewCache, which renders them off the UI thread; bindItem then posts each result back to the
 * UI thread. A click records the position, notifies the listener and rebinds every item so that
 * only one is highlighted. When the adapter is detached, it releases the cache and the filters.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.TextViewAutoSize;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {

    private ArrayList<Integer> labelResIds;
    private FilterManager filterManager;
    private PreviewCache previewCache;
    /**
     * -1 means no item is selected; the constructor replaces it with startingFilter when a path is
     * given.
     */
    private int selectedPosition = -1;
    private Activity activity;
    private FilterAdapter.OnItemClickListener itemClickListener;
    private Uri sourceUri;

    class FilterViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView labelView;
        View rootView;

        FilterViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_img);
            labelView = itemView.findViewById(R.id.item_text);
            TextViewAutoSize.applyAutoSize(labelView,9,14);
            rootView = itemView;
        }

        void setClickListener(View.OnClickListener listener) {
            rootView.setOnClickListener(listener);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FilterAdapter.FilterViewHolder holder, int position);
    }

    FilterAdapter(Activity activity, String backgroundPath, int startingFilter) {
        this.activity = activity;
        // The filter manager, labels and preview cache are only built when a background path is
        // given.
        if (backgroundPath != null) {
            this.sourceUri = Uri.parse(backgroundPath);
            this.selectedPosition = startingFilter;
            filterManager = new FilterManager(this.activity);
            labelResIds = new ArrayList<Integer>();
            // PreviewCache decodes from a file path, so the Uri is turned back into its path
            // component.
            previewCache = new PreviewCache(this.activity, sourceUri.getPath());
            populateLabels();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int i) {
        bindItem((FilterViewHolder) holder, i);
    }

    public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.activity).inflate(R.layout.filter_recycler_item, parent, false);
        return new FilterViewHolder(itemView);
    }

    public void bindItem(FilterViewHolder holder, @SuppressLint("RecyclerView") int i) {
        // The tag records which position this holder is currently bound to. If a holder bound to 2
        // is reused for 7 before thumbnail 2 arrives, its tag reads 7 and thumbnail 2 is dropped.
        holder.imageView.setTag(i);
        previewCache.getFilteredBitmap(i, bitmap -> {
            // The callback may run on the cache's executor thread, so view changes are posted to
            // the UI thread.
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && Integer.valueOf(i).equals(holder.imageView.getTag())) {
                    holder.imageView.setImageBitmap(bitmap);
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
        });

        // Label i belongs to filter i: nine labels match the nine filters, in the same order.
        holder.labelView.setText(labelResIds.get(i));
        holder.setClickListener(v -> {
            selectedPosition = i;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder, i);
            }
            // Rebinding every item clears the highlight on the previously selected one.
            notifyDataSetChanged();
        });
        if (selectedPosition == i) {
            holder.imageView.setSelected(true);
        } else {
            holder.imageView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return filterManager.getFilterCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops thumbnail work and recycles thumbnails, then destroys this adapter's own filters;
        // the cache holds a separate FilterManager.
        previewCache.release();
        filterManager.releaseFilters();
    }

    private void populateLabels() {
        labelResIds.add(R.string.F06010_01);
        labelResIds.add(R.string.F06010_02);
        labelResIds.add(R.string.F06010_03);
        labelResIds.add(R.string.F06010_04);
        labelResIds.add(R.string.F06010_05);
        labelResIds.add(R.string.F06010_06);
        labelResIds.add(R.string.F06010_07);
        labelResIds.add(R.string.F06010_08);
        labelResIds.add(R.string.F06010_09);
    }

    void setItemClickListener(FilterAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
