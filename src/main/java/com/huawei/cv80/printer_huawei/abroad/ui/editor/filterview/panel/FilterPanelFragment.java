/*
 * Hosts a horizontal RecyclerView of filter thumbnails. onCreate reads the source path and
 * starting filter from the fragment arguments, so setArguments must be called before the fragment
 * is attached. onViewCreated builds a FilterAdapter from those values and passes each clicked
 * position to the listener set by the host. On detach the adapter is removed, which makes
 * RecyclerView call the adapter's onDetachedFromRecyclerView, and that releases the previews and
 * filters.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;

public class FilterPanelFragment extends Fragment {

    public final static String ARG_BACKGROUND_PATH = "ARG_BACKGROUND_PATH";
    public final static String ARG_STARTING_FILTER = "ARG_STARTING_FILTER";

    private String backgroundPath;
    private int startingFilter;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;

    private OnFilterSelectListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backgroundPath = getArguments().getString(ARG_BACKGROUND_PATH);
        startingFilter = getArguments().getInt(ARG_STARTING_FILTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.RV_Recycler_List);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new FilterAdapter(getActivity(), backgroundPath, startingFilter);
        // The listener field is read at click time, so the host can set it before or after the
        // view is created.
        adapter.setItemClickListener((holder, position) -> {
            if (listener != null) {
                listener.onFilterSelected(position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recyclerView.setAdapter(null);
    }

    public interface OnFilterSelectListener {
        void onFilterSelected(int i);
    }

    public void setOnFilterSelectListener(OnFilterSelectListener listener) {
        this.listener = listener;
    }
}
