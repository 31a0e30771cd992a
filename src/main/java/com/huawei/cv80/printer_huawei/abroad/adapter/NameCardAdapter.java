/*
 * Presents ten fixed name-card templates in a RecyclerView, with one selected card, optionally
 * sized to a given height. Binding decodes each bitmap through the resources of the RecyclerView
 * passed to the constructor, so that view must be present before any bind. A tap moves the
 * selection, scrolls to the card, rebinds all rows and then tells the listener the new and
 * previous positions; setSelectedPosition and setCardHeight rebind without notifying.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;

public class NameCardAdapter extends RecyclerView.Adapter<NameCardAdapter.CardViewHolder> {
    private RecyclerView recyclerView;
    /**
     * Defaults to 0, so the first card shows as selected until a tap or setSelectedPosition
     * changes it.
     */
    private int selectedPosition;

    private int[] cardImageIds = {
            R.drawable.gallery_namecard_01,
            R.drawable.gallery_namecard_02,
            R.drawable.gallery_namecard_03,
            R.drawable.gallery_namecard_04,
            R.drawable.gallery_namecard_05,
            R.drawable.gallery_namecard_06,
            R.drawable.gallery_namecard_07,
            R.drawable.gallery_namecard_08,
            R.drawable.gallery_namecard_09,
            R.drawable.gallery_namecard_10
    };

    /**
     * 0 until setCardHeight is called; while it is not positive, item views keep the size from
     * their layout.
     */
    private int cardHeight;

    private OnCardSelectedListener listener;

    public NameCardAdapter(RecyclerView view) {
        recyclerView = view;
    }

    @Override
    public int getItemCount() {
        return cardImageIds.length;
    }

    @Override
    public long getItemId(int position) {
        // In range, the card's drawable resource id serves as its item id; other positions fall
        // back to the base adapter's id.
        if (position < getItemCount()) {
            return cardImageIds[position];
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int position) {
        bindCardViewHolder(cardViewHolder, position);
    }

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;

        CardViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cardEditItem);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The previous selection is captured first so the listener can receive both positions
            // after the rows are rebound.
            int oldPosition = selectedPosition;
            selectedPosition = getAdapterPosition();
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(getAdapterPosition());
            }
            notifyDataSetChanged();
            if (listener!=null) {
                listener.onCardSelected(selectedPosition, oldPosition);
            }
        }
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_edit_item, parent, false);
        return new CardViewHolder(view);
    }

    public void bindCardViewHolder(CardViewHolder cardViewHolder, int position) {
        // For a height of 156 px the width is 156*76/52 = 228 px, with 26 px side padding and 13
        // px top and bottom padding. Multiplying before dividing keeps integer precision.
        if (cardHeight>0) {
            ViewGroup.LayoutParams layoutParams = cardViewHolder.itemView.getLayoutParams();
            layoutParams.height = cardHeight;
            layoutParams.width = cardHeight * 76 /52;    // keeps the card's 76:52 aspect ratio
            cardViewHolder.itemView.setLayoutParams(layoutParams);
            cardViewHolder.itemView.setPaddingRelative(cardHeight/6, cardHeight/12, cardHeight/6, cardHeight/12);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the bitmap at full resolution; a new bitmap is decoded on
        // every bind.
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(recyclerView.getResources(), cardImageIds[position], options);
        cardViewHolder.imageView.setImageBitmap(bitmap);

        // The selected state is cleared as well as set, since recycled holders otherwise keep it.
        if (selectedPosition == position) {
            cardViewHolder.imageView.setSelected(true);
        } else {
            cardViewHolder.imageView.setSelected(false);
        }
    }

    public void setCardHeight(int height) {
        cardHeight = height;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface OnCardSelectedListener {
        void onCardSelected(int position, int oldPosition);
    }

    public void setOnCardSelectedListener(OnCardSelectedListener l) {
        listener = l;
    }
}
