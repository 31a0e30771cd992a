/*
 * Shows frame choices in a horizontal RecyclerView backed by FrameAdapter. onCreate reads the
 * starting row and orientation from the fragment arguments. onViewCreated builds the adapter with
 * those values and forwards each click to the listener as a position and drawable resource id. The
 * listener is checked when a click occurs, so setListener can be called any time before a click.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.frame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;

public class FrameListFragment extends Fragment {

    private static final String ARG_STARTING_INDEX = "ARG_STARTING_INDEX";
    private static final String ARG_IS_LANDSCAPE = "ARG_IS_LANDSCAPE";

    private boolean landscape;

    private OnFrameSelectedListener listener;

    private FrameAdapter adapter;
    private RecyclerView recyclerView;

    private int startingIndex;

    public FrameListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, or without a key, startingIndex stays 0 and landscape stays false.
        // FrameEditFragment passes only ARG_IS_LANDSCAPE, so row 0 starts highlighted.
        if (args != null) {
            startingIndex = args.getInt(ARG_STARTING_INDEX);
            landscape = args.getBoolean(ARG_IS_LANDSCAPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.recycler_panel,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        recyclerView = view.findViewById(R.id.RV_Recycler_List);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new FrameAdapter(getContext(), startingIndex, landscape);
        // The holder from the adapter is dropped, and a null listener makes clicks only change the
        // highlight.
        adapter.setListener((holder, position, resId) -> {
                if (listener != null) {
                    listener.onSelected(position, resId);
                }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setListener(OnFrameSelectedListener l) {
        listener = l;
    }

    public interface OnFrameSelectedListener {

        void onSelected(int index, int imgResid);
    }

}
