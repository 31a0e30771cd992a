/*
 * Finds device videos longer than five seconds through a MediaStore query and shows them in a
 * three-column grid, with a text panel in place of the grid when none match. onCreate fills the
 * videos list before any view exists, so that onViewCreated can choose between attaching a
 * VideoAdapter and showing the empty panel. A tap checks the file with VideoCompressor and, if it
 * passes, hands the path to the host VideoChooseActivity through openArPrint. refresh() runs the
 * same query again and either builds the adapter or replaces its items.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.adapter.VideoAdapter;
import com.huawei.cv80.printer_huawei.abroad.util.video.VideoCompressor;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    private RecyclerView recyclerView;

    private final boolean active = true;

    private Toast toast;
    private VideoAdapter adapter;

    /**
     * Replaced as a whole by every loadVideos call that gets a cursor; the adapter receives this
     * list through setupAdapter or setItems.
     */
    private ArrayList<VideoItem> videos;
    private ConstraintLayout emptyLayout;
    /**
     * When true, onResume finishes the host activity instead of showing the list again.
     */
    private boolean finishOnResume = false;

    /**
     * Loads the list here, before any view exists, because onViewCreated reads videos to decide
     * what to show; loadVideos needs getActivity(), which is available by onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get media files
        loadVideos();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (finishOnResume && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view lookups happen here so that recyclerView and emptyLayout exist before
        // onViewCreated and refresh use them.
        View view = inflater.inflate(R.layout.gallery_layout, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no videos the adapter is never created here; refresh() builds it later if items
        // appear.
        if (videos.size() > 0) {
            setupAdapter();
        } else {
            setEmptyVisible(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initViews(View view) {
        findRecyclerView(view);
        initEmptyView(view);
    }

    private void findRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.RV_Gallery);
    }

    private void initEmptyView(View view) {
        emptyLayout = view.findViewById(R.id.CL_empty);
        TextView textView = emptyLayout.findViewById(R.id.TV_gallery_empty);
        textView.setText(R.string.A04001_09);

    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the panel's space in the layout.
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void setupAdapter() {
        adapter = new VideoAdapter(getContext(), videos);
        // A file that VideoCompressor rejects as a video only gets a toast; any other file passes
        // its path to the host, which must be a VideoChooseActivity for the cast to succeed.
        adapter.setItemClickListener((position, item) -> {
            if (!VideoCompressor.isVideoFile(item.path)) {
                showToast(R.string.T011);
            } else {
                assert getActivity() != null;
                ((VideoChooseActivity) getActivity()).openArPrint(item.path);
            }
        });

        recyclerView.setAdapter(adapter);

        setupLayoutManager();
    }

    /**
     * One Toast is kept and reused. Later calls show the first toast again, with its original
     * text, and only when its view is not already on screen, so repeated taps don't stack toasts.
     */
    private void showToast(final int content) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), content, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!toast.getView().isShown()) {
            toast.show();
        }
    }

    private void setupLayoutManager() {
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Runs the query again, shows the empty panel when the count is 0, and then either builds the
     * adapter (when the first load found nothing) or swaps in the new list; it needs the view,
     * because it touches emptyLayout and recyclerView.
     */
    public void refresh() {
        loadVideos();
        setEmptyVisible(videos.size() <= 0);
        if (adapter == null) {
            setupAdapter();
        } else {
            adapter.setItems(videos);
        }
    }

    private void loadVideos() {
        final String[] PROJECTION_VIDEO;
        //long duration, if larger than 5s, select those video only.
        final String SELECTION_DURATION = MediaStore.Video.Media.DURATION + " > ?";
        // DURATION is in milliseconds, so "5000" keeps clips longer than 5 s; a clip of exactly
        // 5000 ms fails the strict ">".
        final String[] SELECTION_ARGS = {"5000"};
        // The Audio constant names the same date_modified column that all MediaStore media tables
        // share, so the most recently modified video comes first.
        final String SORT_ORDER = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        // Column order matters, because the loop reads by index: 0 path, 1 display name, 2 date
        // taken, 3 size, 4 duration.
        PROJECTION_VIDEO = new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
        };

        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_VIDEO, SELECTION_DURATION, SELECTION_ARGS, SORT_ORDER);

        if (cursor != null) {
            // Sized from getCount so the list doesn't grow while filling; a null cursor leaves
            // videos as it was.
            videos = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Indices are reordered to match the VideoItem constructor (name, path, date,
                    // size, duration); DATE_TAKEN is read as a string.
                    videos.add(
                            new VideoItem(
                                    cursor.getString(1),
                                    cursor.getString(0),
                                    cursor.getString(2),
                                    cursor.getLong(3),
                                    cursor.getLong(4))
                    );
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
}
