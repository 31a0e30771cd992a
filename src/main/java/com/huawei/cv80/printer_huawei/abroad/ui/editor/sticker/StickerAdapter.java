package com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;

/**
 * {@code RecyclerView.Adapter} which handles displaying available stickers.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
    /**
     * Creates a new {@code StickerAdapter}.
     *
     * @param context The context which holds current application.
     */
    StickerAdapter(Context context, int startingIndex) {
        this.context = context;
        // This replaces the field default of -1.
        this.selectedIndex = startingIndex;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout for each list row
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.frame_recycler_item, parent, false);
        return new StickerAdapter.StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each dimension, so a thumbnail holds a quarter of the pixels. For
        // example, a 400x400 decode becomes 200x200.
        options.inSampleSize = 2;
        // Set image for corresponding sticker.
        Bitmap stickerImage = BitmapFactory.decodeResource(
                this.context.getResources(),
                this.stickerResIds[position], options
        );
        // The thumbnail is decoded on the UI thread every time an item is bound, including on
        // every rebind.
        holder.image.setImageBitmap(stickerImage);
        // Mark the item as selected when it matches the selected index.
        holder.root.setSelected(position == this.selectedIndex);
        // Set up listener.
        holder.setClickListener(v -> {
            // The click uses the position captured at bind time. The notifyDataSetChanged below
            // rebinds all items, which refreshes these captured positions.
            StickerAdapter.this.selectedIndex = position;
            if (listener != null) {
                // The id comes from the same array as the thumbnail, so the listener receives the
                // full drawable and not the downsampled bitmap.
                listener.onStickerClick(holder, position, stickerResIds[position]);
            }
            // Refresh the items to update their selected state.
            StickerAdapter.this.notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        // The count is the length of stickerResIds, currently 24. Adding a sticker only needs a
        // new array entry.
        return stickerResIds.length;
    }

    /**
     * Adds another listener to this instance.
     *
     * @param listener Listener which will listen to click.
     */
    void setListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    /*
     * Various resource ids of full-size stickers.
     */
    private final int[] stickerResIds = {
            R.drawable.sticker_01,
            R.drawable.sticker_02,
            R.drawable.sticker_03,
            R.drawable.sticker_04,
            R.drawable.sticker_05,
            R.drawable.sticker_06,
            R.drawable.sticker_07,
            R.drawable.sticker_08,
            R.drawable.sticker_09,
            R.drawable.sticker_10,
            R.drawable.sticker_11,
            R.drawable.sticker_12,
            R.drawable.sticker_13,
            R.drawable.sticker_14,
            R.drawable.sticker_15,
            R.drawable.sticker_16,
            R.drawable.sticker_17,
            R.drawable.sticker_18,
            R.drawable.sticker_19,
            R.drawable.sticker_20,
            R.drawable.sticker_21,
            R.drawable.sticker_22,
            R.drawable.sticker_23,
            R.drawable.sticker_24,
    };

    /**
     * Context which holds current application.
     */
    private Context context;

    /**
     * Listener which handles item click.
     */
    private OnStickerClickListener listener;

    /**
     * Index of selected item.
     */
    private int selectedIndex = -1;

    /**
     * {@code ViewHolder} which represents a list item in the view.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View root;

        StickerViewHolder(View itemView) {
            super(itemView);

            this.image = itemView.findViewById(R.id.item_img);
            this.root = itemView;
        }

        /**
         * Sets a callback to be invoked when this viewHolder is clicked.
         *
         * @param listener Listener which will listen to clicks.
         */
        void setClickListener(View.OnClickListener listener) {
            // The listener is set on the item root, so a tap anywhere in the item counts as a
            // click.
            this.root.setOnClickListener(listener);
        }
    }

    public interface OnStickerClickListener {
        /**
         * Called when a {@code ViewHolder} is clicked.
         *
         * @param v          The {@code ViewHolder} being clicked.
         * @param position   The position of the item.
         * @param imageResId The resource id of the item.
         */
        void onStickerClick(StickerViewHolder v, int position, int imageResId);
    }
}
