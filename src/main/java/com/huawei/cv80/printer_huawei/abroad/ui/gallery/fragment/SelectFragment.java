/*
 * Shows the photos picked so far in a horizontal strip, with a count badge and a confirm button
 * that sends the picked paths to AlbumGalleryActivity. SelectedPhotoAdapter holds the path list,
 * and addImage appends to it. The adapter reports each new count through its listener, which
 * updates selectedCount, the badge and the button together. onResume removes paths whose files no
 * longer exist.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter.SelectedPhotoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectFragment extends Fragment {
    private RecyclerView recyclerView;
    private ImageView countIcon;
    private Button confirmButton;
    private int selectedCount = 0;
    /**
     * Badge drawables for one to six photos; a count of n uses index n - 1.
     */
    private ArrayList<Integer> countIcons = new ArrayList<>();
    private SelectedPhotoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countIcons.add(R.drawable.ic_one);
        countIcons.add(R.drawable.ic_two);
        countIcons.add(R.drawable.ic_three);
        countIcons.add(R.drawable.ic_four);
        countIcons.add(R.drawable.ic_five);
        countIcons.add(R.drawable.ic_six);

    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is created in onCreateView, so it is null until the view has been built.
        if (adapter != null) {
            // Drop selected files that were deleted in the meantime
            Iterator<String> it = adapter.getPaths().iterator();
            while (it.hasNext()) {
                String path = it.next();
                File temp = new File(path);
                if (!temp.exists()) {
                    // Removal goes through the iterator so traversal can continue over the
                    // remaining paths, and notifySizeChanged runs once for each removed path.
                    it.remove();
                    adapter.notifySizeChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_layout, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        setupRecycler(view);
        findCountIcon(view);
        setupConfirm(view);
    }

    @SuppressLint("SetTextI18n")
    private void setupRecycler(View view) {
        recyclerView = view.findViewById(R.id.RV_Select);
        adapter = new SelectedPhotoAdapter(getContext());
        adapter.setListener(count -> {
            setSelectedCount(count);
            updateConfirmState();
            // A count of 0 sets resource 0, which clears the badge; counts from 1 to 6 pick from
            // countIcons, so 3 gives ic_three.
            countIcon.setImageResource(count == 0 ? 0 : countIcons.get(count - 1));
        });
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @SuppressLint("SetTextI18n")
    private void findCountIcon(View view) {
        countIcon = view.findViewById(R.id.IV_select_count);
    }

    private void setupConfirm(View view) {
        confirmButton = view.findViewById(R.id.BT_confirm);
        // Stays disabled until the adapter listener reports a count between 1 and 6.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> {
            assert getActivity() != null;
            ((AlbumGalleryActivity) getActivity()).sendPhotoList(adapter.getPaths());
        });
    }

    public void addImage(String path) {
        adapter.addPath(path);
        // Scrolls to the last position so the newly added photo comes into view.
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Returns the count last reported by the adapter listener, or 0 before any report.
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    private void setSelectedCount(int count) {
        this.selectedCount = count;
    }

    private void updateConfirmState() {
        // Confirm is allowed only for 1 to 6 photos, the same range the six badge icons cover.
        if (selectedCount < 1 || selectedCount > 6) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recyclerView.setAdapter(null);
    }
}
