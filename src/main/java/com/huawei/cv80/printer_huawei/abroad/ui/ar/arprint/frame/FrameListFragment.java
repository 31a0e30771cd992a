/*
 * Hosts the horizontal thumbnail list next to a ten-slot selection panel and converts between list
 * positions and video times. The current frame is the first visible item plus the selected slot,
 * and its time is that index times 500 ms. Clicks, drags and settling report times through
 * Listener. In the other direction, seekToPosition and seekByOffset turn a time into an item
 * index, move the selected slot near the list ends, and scroll so that the item sits under the
 * selected slot.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.View.FrameSelectPanel;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.VideoSnapHelper;

public class FrameListFragment extends Fragment {
    private VideoSnapHelper snapHelper;
    private FrameSelectPanel selectPanel;
    private RecyclerView recyclerView;
    private Listener listener;
    private String videoPath;
    private LinearLayoutManager layoutManager;
    /**
     * Matches the adapter's item spacing of one item per 500 ms.
     */
    private int frameIntervalMs = 500;
    private int scrollState;
    private FrameListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding this key, because getArguments() is
        // used without a null check.
        videoPath = getArguments().getString("ARG_VIDEO_RESOURCE");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycler_panel, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupRecycler(view);
        bindSelectPanel(view);
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removing the adapter makes RecyclerView call its onDetachedFromRecyclerView, which
        // deletes the frame folder and releases the extractor.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLogger.logDebug("FrameListPanelFragment", "onDetach");
        recyclerView.setAdapter(null);
    }


    private void bindSelectPanel(View view) {
        selectPanel = view.findViewById(R.id.frame_select_panel);
        selectPanel.setVisibility(View.VISIBLE);
    }

    private void setupRecycler(View root) {
        recyclerView = root.findViewById(R.id.RV_Recycler_List);
        layoutManager = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        //使用吸咐效果
        snapHelper = new VideoSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        adapter = new FrameListAdapter(getActivity(), this, videoPath);
        adapter.setItemListener(new FrameListAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    // Item position times the interval gives the seek time, e.g. item 15 is 7500
                    // ms.
                    listener.onSeek(position * frameIntervalMs);
                }
                // The clicked item minus the first visible item is its slot, e.g. first visible 12
                // and clicked 15 selects slot 3.
                selectPanel.setItemSelect(position - getFirstVisiblePosition());
            }

            @Override
            public void onLoadError() {
                AppLogger.logError("FrameListPanelFragment", "onLoadError");
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                AppLogger.logWarn("FrameListPanelFragment", "onFling " + velocityX);
                //处理是否接管fling并消耗
                if (Math.abs(velocityX) > 2000) {
                    // Caps the horizontal speed at 2000 and scales the vertical speed by the same
                    // factor, keeping the direction: (-5000, 1000) becomes (-2000, 400). Returning
                    // true consumes the original fling; slower flings return false and are left to
                    // RecyclerView.
                    recyclerView.fling(2000 * velocityX / Math.abs(velocityX), 2000 * velocityY / Math.abs(velocityX));
                    return true;
                } else {
                    return false;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The state is stored so onScrolled reports only while dragging or settling;
                // scrolls made in the idle state, e.g. from scrollToPosition, are not reported as
                // user scrolling.
                scrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (listener != null) {
                        listener.onScrollStart();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (listener != null) {
                        listener.onScrollEnd(getCurrentTimeMs());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (listener != null) {
                        listener.onScrolling(getCurrentTimeMs());
                    }
                }
            }
        });
    }

    public void seekToPosition(float timeMs) {
        // 2600 ms gives 5.2, rounded to item 5; 2750 ms gives 5.5, rounded to 6.
        int position = Math.round(timeMs / frameIntervalMs);
        updateSelectPanel(false, position);
        if (position == 0) {
            recyclerView.scrollToPosition(position);
        } else {
            // Adding the slots to the right of the selected one targets an item further on. When
            // the list must move forward to show that item, it ends at the right edge and the
            // wanted item sits under the selected slot: slot 3 adds 6, so item 5 becomes a scroll
            // to 11.
            position += getPanelTrailingCount();
            recyclerView.scrollToPosition(position);
        }

    }

    public void seekByOffset(boolean isProgressChanged, float timeMs) {
        int position = Math.round(timeMs / frameIntervalMs);
        // A time past the end is clamped to the last item, e.g. item 6 of a 7-item list.
        if (position >= adapter.getItemCount()) {
            position = adapter.getItemCount() - 1;
        }
        updateSelectPanel(isProgressChanged, position);
        if (position == 0) {
            recyclerView.scrollToPosition(position);
            //向前
        } else if (position > getCurrentFrameIndex()) {
            // Forward moves pad the target by the trailing slots, as in seekToPosition.
            position += getPanelTrailingCount();
            if (position >= adapter.getItemCount()) {
                // Padding would pass the last item, so the list scrolls to the unpadded target
                // instead; updateSelectPanel has already moved the slot for this case.
                recyclerView.scrollToPosition(position - getPanelTrailingCount());
            } else {
                recyclerView.scrollToPosition(position);
            }
            //向后
        } else {
            // Going back, the scroll target is the selected slot's count of items earlier, so that
            // item comes in at the left edge and the wanted one sits under the slot: slot 3 and
            // item 20 scroll to 17.
            position -= getSelectedPanelIndex();
            recyclerView.scrollToPosition(position);
        }
    }

    public int getFirstVisiblePosition() {
        return adapter.getMinVisiblePosition();
    }

    public void updateSelectPanel(boolean sync, int position) {
        // Item 0 always selects slot 0, because the list cannot scroll before its start.
        if (position == 0) {
            selectPanel.setItemSelect(position);
        } else {
            if (sync) {
                // When the target index is below the selected slot index, slot position - 1 is
                // chosen, e.g. slot 4 and position 2 select slot 1.
                if (position < getSelectedPanelIndex()) {
                    selectPanel.setItemSelect(position - 1);
                }
            } else {
                // Near the end the list cannot scroll far enough for the item to sit under the
                // selected slot, so the slot moves to where the item lies when the last item is at
                // the right edge. With 100 items, slot 3 and position 97, 3 items remain, fewer
                // than 7, so slot 10 - 3 = 7 is chosen.
                if ((adapter.getItemCount() - position) < (getPanelTrailingCount() + 1)) {
                    int positionInSelectPanel = selectPanel.itemCount - (adapter.getItemCount() - position);
                    if (positionInSelectPanel >= selectPanel.itemCount) {
                        positionInSelectPanel = selectPanel.itemCount - 1;
                    }
                    selectPanel.setItemSelect(positionInSelectPanel);
                }
            }
        }
    }

    private int getSelectedPanelIndex() {
        return selectPanel.getSelectCount();
    }

    private int getPanelTrailingCount() {
        // Slots to the right of the selected one: slot 3 gives 6, and no selection (-1) gives 10.
        return selectPanel.itemCount - 1 - selectPanel.getSelectCount();
    }

    public int getCurrentFrameIndex() {
        // First visible item 12 plus slot 3 gives frame 15.
        return getFirstVisiblePosition() + getSelectedPanelIndex();
    }

    public int getCurrentTimeMs() {
        // Frame 15 gives 7500 ms.
        return getCurrentFrameIndex() * frameIntervalMs;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * All times passed through this interface are in milliseconds.
     */
    public interface Listener {
        void onScrollStart();

        void onSeek(int timeMs);

        void onScrolling(int timeMs);

        void onScrollEnd(int timeMs);
    }
}
