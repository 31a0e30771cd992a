package com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;

/**
 * This {@code Fragment} displays a horizontal list containing available
 * stickers.
 */
public class StickerPanelFragment extends Fragment {
    /**
     * Callback when a sticker is selected.
     */
    private OnStickerSelectedListener listener;

    /**
     * Starting index passed to the adapter.
     */
    private int startingIndex;

    /**
     * Creates a new {@code StickerPanelFragment}.
     */
    public StickerPanelFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // Without arguments startingIndex stays 0, and the adapter receives 0 as its selected
        // index.
        if (args != null) startingIndex = args.getInt("ARG_STARTING_INDEX");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.recycler_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pick out recycler list.
        recyclerView = view.findViewById(R.id.RV_Recycler_List);
        // Create layout and adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(
                view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets startingIndex before any binding takes place.
        adapter = new StickerAdapter(this.getContext(), startingIndex);
        // The outer listener is read at click time, so setListener works before or after the view
        // exists. With a null listener, clicks are dropped.
        adapter.setListener((holder, position, resId) -> {
            // Pass on events to external listeners.
            if (StickerPanelFragment.this.listener != null) {
                StickerPanelFragment.this.listener
                        .onStickerSelected(position, resId);
            }
        });
        // The adapter is set after its listener, so no bound item can be clicked before forwarding
        // is in place.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets the callback listener of this {@code StickerPanelFragment}.
     *
     * @param listener A {@code OnStickerSelectedListener} to pass on user
     *                 selection to the outside world.
     */
    public void setListener(OnStickerSelectedListener listener) {
        // Stickers selected while no listener is set are lost, not queued.
        this.listener = listener;
    }

    /**
     * Interface which specifies how this {@code StickerPanelFragment} will
     * propagate user events to external listeners.
     */
    public interface OnStickerSelectedListener {
        /**
         * Called when a sticker is selected.
         */
        void onStickerSelected(int position, int resId);
    }

    private RecyclerView recyclerView;

    private StickerAdapter adapter;
}
