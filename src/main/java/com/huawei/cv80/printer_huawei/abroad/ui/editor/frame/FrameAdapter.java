/*
 * Supplies the rows of a frame picker list. The constructor picks the portrait or landscape pair
 * of resource arrays once, and each bound row shows a thumbnail decoded from thumbs. A click
 * stores the row as selectedIndex, reports the matching frames entry to the listener and rebinds
 * every row. Rebinding makes only the row equal to selectedIndex show as selected. Entry 0 reports
 * resource id 0 and shows the gallery_frame_0 thumbnail, while every other entry uses the same
 * drawable for thumbnail and frame.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.frame;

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

public class FrameAdapter extends RecyclerView.Adapter {

    /**
     * frames and its thumbs array are parallel: index i of thumbs is drawn in row i and index i of
     * frames is sent to the listener. Row count comes from frames, so both arrays must keep the
     * same length (16 portrait, 14 landscape).
     */
    private final static int[] portraitFrames = new int[]{
            0,
            R.drawable.frame_portrait_1,
            R.drawable.frame_portrait_2,
            R.drawable.frame_portrait_3,
            R.drawable.frame_portrait_4,
            R.drawable.frame_portrait_5,
            R.drawable.frame_portrait_6,
            R.drawable.frame_portrait_7,
            R.drawable.frame_portrait_8,
            R.drawable.frame_portrait_9,
            R.drawable.frame_portrait_10,
            R.drawable.frame_portrait_11,
            R.drawable.frame_portrait_12,
            R.drawable.frame_portrait_13,
            R.drawable.frame_portrait_14,
            R.drawable.frame_portrait_15

    };
    private final static int[] portraitThumbs = new int[]{
            R.drawable.gallery_frame_0,
            R.drawable.frame_portrait_1,
            R.drawable.frame_portrait_2,
            R.drawable.frame_portrait_3,
            R.drawable.frame_portrait_4,
            R.drawable.frame_portrait_5,
            R.drawable.frame_portrait_6,
            R.drawable.frame_portrait_7,
            R.drawable.frame_portrait_8,
            R.drawable.frame_portrait_9,
            R.drawable.frame_portrait_10,
            R.drawable.frame_portrait_11,
            R.drawable.frame_portrait_12,
            R.drawable.frame_portrait_13,
            R.drawable.frame_portrait_14,
            R.drawable.frame_portrait_15

    };

    private final static int[] landscapeFrames = new int[]{
            0,
            R.drawable.frame_landscape_1,
            R.drawable.frame_landscape_2,
            R.drawable.frame_landscape_3,
            R.drawable.frame_landscape_4,
            R.drawable.frame_landscape_5,
            R.drawable.frame_landscape_6,
            R.drawable.frame_landscape_7,
            R.drawable.frame_landscape_8,
            R.drawable.frame_landscape_9,
            R.drawable.frame_landscape_10,
            R.drawable.frame_landscape_11,
            R.drawable.frame_landscape_12,
            R.drawable.frame_landscape_13
    };
    private final static int[] landscapeThumbs = new int[]{
            R.drawable.gallery_frame_0,
            R.drawable.frame_landscape_1,
            R.drawable.frame_landscape_2,
            R.drawable.frame_landscape_3,
            R.drawable.frame_landscape_4,
            R.drawable.frame_landscape_5,
            R.drawable.frame_landscape_6,
            R.drawable.frame_landscape_7,
            R.drawable.frame_landscape_8,
            R.drawable.frame_landscape_9,
            R.drawable.frame_landscape_10,
            R.drawable.frame_landscape_11,
            R.drawable.frame_landscape_12,
            R.drawable.frame_landscape_13
    };

    private int[] frames;
    private int[] thumbs;

    private OnFrameClickListener listener;

    private Context context;

    /**
     * A value that matches no position, such as -1, leaves every row unselected. The constructor
     * always overwrites this default.
     */
    private int selectedIndex = -1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFrameViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindFrameViewHolder((FrameViewHolder) holder, position);
    }

    /**
     * startingIndex is stored unchecked as the initially highlighted row. Landscape selects the
     * landscape arrays and portrait the portrait ones.
     */
    FrameAdapter(Context context, int startingIndex, boolean landscape) {
        this.context = context;
        this.selectedIndex = startingIndex;
        if (landscape) {
            this.thumbs = landscapeThumbs;
            this.frames = landscapeFrames;
        } else {
            this.thumbs = portraitThumbs;
            this.frames = portraitFrames;
        }
    }

    public FrameViewHolder createFrameViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.frame_recycler_item, parent, false);
        return new FrameViewHolder(v);
    }

    public void bindFrameViewHolder(FrameViewHolder holder, @SuppressLint("RecyclerView") int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Non-zero rows decode the full-size frame drawable at 1/8 width and height to save
        // memory. For example, a 1600x1000 frame decodes to 200x125. Row 0 decodes at full size.
        if (position != 0)
            options.inSampleSize = 8;
        // A new bitmap is decoded on every bind, and nothing caches it between binds.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), thumbs[position], options);


        holder.thumbnail.setImageBitmap(b);
        // The lambda captures the position passed to this bind. Because a click rebinds every row,
        // each holder's listener is refreshed with its current position.
        holder.setClickListener(v -> {
            selectedIndex = position;
            if (listener != null)
                listener.onFrameClicked(holder, position, frames[position]);
            // Rebinding all rows is what clears the old highlight and sets the new one through the
            // check below.
            notifyDataSetChanged();
        });
        // The selected state is set in both branches because a recycled view keeps whatever state
        // it had from its previous row.
        if (selectedIndex == position) {
            holder.rootView.setSelected(true);
        } else {
            holder.rootView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return frames.length;
    }

    void setListener(OnFrameClickListener l) {
        listener = l;
    }


    /**
     * index is the clicked row, and imgID is frames[index], which is 0 for row 0.
     */
    public interface OnFrameClickListener {
        void onFrameClicked(FrameViewHolder holder, int index, int imgID);
    }

    /**
     * The whole inflated item view is the click target and carries the selected state. thumbnail
     * is its item_img child.
     */
    class FrameViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        View rootView;

        FrameViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.item_img);
            rootView = v;
        }

        void setClickListener(View.OnClickListener listener) {
            rootView.setOnClickListener(listener);
        }

    }

}
