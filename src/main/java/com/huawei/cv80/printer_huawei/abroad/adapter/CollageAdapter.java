/*
 * Feeds a RecyclerView with a row of collage layout thumbnails chosen by a layout count, and
 * tracks one selected thumbnail. The constructor fills a list of drawable ids once, and binding
 * draws each thumbnail and tints the one at selectedPosition. A tap reports its position to the
 * registered listener, moves the selection there and rebinds every item so the tint follows.
 * Without a listener, taps change nothing.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;

import java.util.ArrayList;

public class CollageAdapter extends RecyclerView.Adapter<CollageAdapter.CollageViewHolder> {

    /**
     * Starts at 0, so the first thumbnail is tinted before any tap; only a tap with a listener set
     * changes it.
     */
    private int selectedPosition = 0;
    /**
     * Drawable resource ids in display order; its size is the item count.
     */
    private ArrayList<Integer> collageImageIds;
    private CollageAdapter.OnCollageSelectedListener listener;

    public CollageAdapter(int collageType) {
        super();
        collageImageIds = new ArrayList<>();
        // Each branch appends a fixed set: type 2 gives 6 thumbnails, 3 gives 7, 4 gives 8, 5
        // gives 7 and 6 gives 6. Any other type leaves the list empty, so getItemCount returns 0
        // and the list shows nothing. Each add index equals the current size, so these calls
        // simply append.
        if (collageType == 2) {     // need number of 1*2
            collageImageIds.add(0, R.drawable.gallery_collage_1x2_01);
            collageImageIds.add(1, R.drawable.gallery_collage_1x2_02);
            collageImageIds.add(2, R.drawable.gallery_collage_1x2_03);
            collageImageIds.add(3, R.drawable.gallery_collage_1x2_04);
            collageImageIds.add(4, R.drawable.gallery_collage_1x2_05);
            collageImageIds.add(5, R.drawable.gallery_collage_1x2_06);

        } else if (collageType == 3) {     // need number of 1*3
            collageImageIds.add(0, R.drawable.gallery_collage_1x3_01);
            collageImageIds.add(1, R.drawable.gallery_collage_1x3_02);
            collageImageIds.add(2, R.drawable.gallery_collage_1x3_03);
            collageImageIds.add(3, R.drawable.gallery_collage_1x3_04);
            collageImageIds.add(4, R.drawable.gallery_collage_1x3_05);
            collageImageIds.add(5, R.drawable.gallery_collage_1x3_06);
            collageImageIds.add(6, R.drawable.gallery_collage_1x3_07);

        } else if (collageType == 4) {     // need number of 2*2
            collageImageIds.add(0, R.drawable.gallery_collage_2x2_01);
            collageImageIds.add(1, R.drawable.gallery_collage_2x2_02);
            collageImageIds.add(2, R.drawable.gallery_collage_2x2_03);
            collageImageIds.add(3, R.drawable.gallery_collage_2x2_04);
            collageImageIds.add(4, R.drawable.gallery_collage_2x2_05);
            collageImageIds.add(5, R.drawable.gallery_collage_2x2_06);
            collageImageIds.add(6, R.drawable.gallery_collage_2x2_07);
            collageImageIds.add(7, R.drawable.gallery_collage_2x2_08);

        } else if (collageType == 5) {     // need number of 1*5
            collageImageIds.add(0, R.drawable.gallery_collage_1x5_01);
            collageImageIds.add(1, R.drawable.gallery_collage_1x5_02);
            collageImageIds.add(2, R.drawable.gallery_collage_1x5_03);
            collageImageIds.add(3, R.drawable.gallery_collage_1x5_04);
            collageImageIds.add(4, R.drawable.gallery_collage_1x5_05);
            collageImageIds.add(5, R.drawable.gallery_collage_1x5_06);
            collageImageIds.add(6, R.drawable.gallery_collage_1x5_07);

        } else if (collageType == 6) {     // need number of 2*3
            collageImageIds.add(0, R.drawable.gallery_collage_2x3_01);
            collageImageIds.add(1, R.drawable.gallery_collage_2x3_02);
            collageImageIds.add(2, R.drawable.gallery_collage_2x3_03);
            collageImageIds.add(3, R.drawable.gallery_collage_2x3_04);
            collageImageIds.add(4, R.drawable.gallery_collage_2x3_05);
            collageImageIds.add(5, R.drawable.gallery_collage_2x3_06);

        }
    }

    public class CollageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;

        CollageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.collage_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onCollageSelected(getAdapterPosition());
                selectedPosition = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public CollageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCollageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CollageViewHolder collageViewHolder, int position) {
        bindCollageViewHolder(collageViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return collageImageIds.size();
    }

    public CollageViewHolder createCollageViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because the RecyclerView attaches holder views itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycleview_collage_item, parent, false);
        return new CollageViewHolder(view);
    }

    public void bindCollageViewHolder(CollageViewHolder collageViewHolder, int position) {
        collageViewHolder.imageView.setImageResource(collageImageIds.get(position));
        // Both branches are needed because holders are recycled: a view last bound as the selected
        // item would otherwise keep the tint when reused for another position.
        if (position == selectedPosition) {
            collageViewHolder.imageView.setColorFilter(Color.parseColor("#2073F2"));// changes the color of image if selected
        } else {
            collageViewHolder.imageView.setColorFilter(0);// if not selected, it reverts to its original color
        }
    }

    /**
     * Receives the adapter position of a tapped thumbnail, before selectedPosition and the tint
     * are updated.
     */
    public interface OnCollageSelectedListener {
        void onCollageSelected(int position);
    }

    /**
     * Replaces any earlier listener; passing null makes taps inert again.
     */
    public void setOnCollageSelectedListener(CollageAdapter.OnCollageSelectedListener l) {
        listener = l;
    }
}
