/*
 * Shows media files either as a three-column grid of square, cropped cells (mode 0) or as
 * full-width previews (mode 1). Binding sets the size, padding, click handlers and expand-icon
 * visibility; the image itself loads later, when the view attaches, using the holder's adapter
 * position at that time. mode and showExpand are read only during binding, so after setMode or
 * setShowExpand a rebind is needed before they show on screen.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryMedia;
import com.huawei.cv80.printer_huawei.abroad.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class SubGalleryAdapter extends RecyclerView.Adapter<SubGalleryAdapter.SubGalleryViewHolder> {

    private Context context;
    private ArrayList<GalleryMedia> items;

    private int screenWidth;
    private int screenHeight;

    /**
     * 0 is the grid and 1 is the preview; any other value leaves the layout params and padding
     * untouched.
     */
    private int mode = 0;
    private boolean showExpand = false;

    private SubGalleryListener listener;

    public interface SubGalleryListener {
        void onItemClick(int position, GalleryMedia item);
        void onExpandClick(int position);
    }

    public SubGalleryAdapter(Context context, ArrayList<GalleryMedia> items) {
        this.context = context;
        this.items = items;

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public SubGalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.sub_gallery_recycler_item, viewGroup, false);
        return new SubGalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubGalleryViewHolder holder, int position) {
        applyLayout(holder, position);

        // Clears the previous image so a reused holder does not show another item's picture before
        // the posted load runs.
        holder.thumbnail.setImageResource(0);
        holder.cover.setImageResource(R.drawable.ic_expand);

        // A tap on the cover reports the position to onExpandClick in every mode.
        holder.cover.setOnClickListener(view -> {
            if (listener != null) {
                listener.onExpandClick(position);
            }
        });

        holder.setClickListener(view -> {
            // Item taps are ignored in preview mode 1.
            if (mode != 1 && listener != null) {
                listener.onItemClick(position, items.get(position));
            }
        });

        if (showExpand) {
            holder.cover.setVisibility(View.VISIBLE);
        } else {
            holder.cover.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewAttachedToWindow(SubGalleryViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The position is read inside the posted runnable. If the holder has no position by then,
        // or the list has shrunk, no load is made.
        holder.container.post(() -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) {
                return;
            }
            ImageLoader.loadImage(context, Uri.fromFile(new File(items.get(pos).path)), holder.thumbnail);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Mutates the list passed to the constructor in place.
     */
    public void replaceItems(ArrayList<GalleryMedia> update) {
        items.clear();
        items.addAll(update);
        notifyDataSetChanged();
    }

    public GalleryMedia getItem(int position) {
        return items.get(position);
    }

    private void applyLayout(SubGalleryViewHolder holder, int position) {
        switch (mode) {
            case 0:
                ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
                // Each cell is a third of the screen width, using integer division: 1080 pixels
                // gives 360-pixel squares.
                layoutParams.width = (screenWidth/3);
                layoutParams.height = (screenWidth/3);

                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Converts 2dp to pixels; at a density of 3.0 this is 6 pixels.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

                // Cells on the screen edges get no padding on their outer side, and the middle
                // column is padded on both sides. Position 4 gives 4 % 3 = 1, so it is a middle
                // cell.
                if (position % 3 == 0) {
                    holder.container.setPadding(0, padding, padding, padding);
                } else if (position % 3 == 1) {
                    holder.container.setPadding(padding, padding, padding, padding);
                } else {
                    holder.container.setPadding(padding, padding, 0, padding);
                }
                break;
            case 1:
                ViewGroup.LayoutParams previewParams = holder.container.getLayoutParams();
                previewParams.width = screenWidth;
                // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
                previewParams.height = -1;

                holder.container.setPadding(0,0,0,0);
                holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                break;
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowExpand(boolean showExpand) {
        this.showExpand = showExpand;
    }

    public void setListener(SubGalleryListener listener) {
        this.listener = listener;
    }

    class SubGalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView cover;
        View container;

        SubGalleryViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.item_img);
            cover = view.findViewById(R.id.item_cover);
            container = view;
        }

        /**
         * The whole cell view receives item taps, separate from the cover's expand listener.
         */
        void setClickListener(View.OnClickListener listener) {
            container.setOnClickListener(listener);
        }
    }
}
