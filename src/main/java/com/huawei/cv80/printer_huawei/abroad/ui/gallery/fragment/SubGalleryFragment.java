/*
 * Shows the images of one MediaStore bucket, or of all images when the bucket id is 0. They appear
 * first as a three-column grid and, after an expand tap, as a horizontal viewer with one image per
 * page. onCreate reads the bucket id and folder name from the arguments and loads the media before
 * onCreateView builds the adapter over that list. toggleSelectMode, exitSelectMode and
 * resetSelection change the adapter mode, layout manager, snap helper, add button and toolbar
 * title together. Picked images go to AlbumGalleryActivity either by their own path or as a copy
 * in the external cache, depending on the activity's gallery mode.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter.SubGalleryAdapter;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryMedia;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SubGalleryFragment extends Fragment {
    private RecyclerView recyclerView;
    private Button addButton;
    /**
     * Created in onViewCreated and attached only while the pager mode is active.
     */
    private PagerSnapHelper snapHelper;
    private SubGalleryAdapter adapter;
    /**
     * MediaStore bucket id taken from the arguments; 0 loads every image.
     */
    private int galleryId;
    private ArrayList<GalleryMedia> mediaItems;
    /**
     * Toolbar title in grid mode; onFolderChanged also compares it with the changed folder's name.
     */
    private String folderName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryId = getArguments().getInt("ARG_GALLERY_ID");
        // Loading here, before onCreateView, lets setupList build its adapter over an already
        // filled list.
        loadMedia(galleryId);
        folderName = getArguments().getString("ARG_GALLERY_FOLDER");
        refreshTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        snapHelper = new PagerSnapHelper();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onDetach() {
        super.onDetach();
        recyclerView.setAdapter(null);
        assert getActivity() != null;
        // Gives the toolbar back the main gallery title when this fragment leaves.
        setTitle(getString(R.string.A04001_00));
    }

    private void initViews(View view) {
        setupList(view);
        setupAddButton(view);
    }

    private void setupList(View view) {
        recyclerView = view.findViewById(R.id.RV_Gallery);
        adapter = new SubGalleryAdapter(getContext(), mediaItems);
        recyclerView.setAdapter(adapter);
        // The adapter starts in mode 0, so this installs the three-column grid.
        updateLayoutManager();
        // ARG_ENABLE_SINGLE decides whether items show the expand control that opens the pager.
        adapter.setShowExpand(getArguments().getBoolean("ARG_ENABLE_SINGLE"));
        adapter.notifyDataSetChanged();
        adapter.setListener(new SubGalleryAdapter.SubGalleryListener() {

            @Override
            public void onItemClick(int position, GalleryMedia media) {
                if (getActivity() != null) {
                    // The type is computed again from media.path here, rather than taken from the
                    // MediaStore column stored in the item.
                    String mimeType = ImageUtils.decodeMimeType(media.path);
                    if (!ImageUtils.isSupportedImage(mimeType)) {
                        AppLogger.logWarn("SubGalleryFragment", "onImageSelect not support type: " + mimeType);
                        ((AlbumGalleryActivity) getActivity()).showToast(R.string.T010);
                    } else {
                        // In any gallery mode except 3, the image is passed on as a cache copy
                        // after prepareSelection. In mode 3 its own path is passed and
                        // prepareSelection is not called.
                        if (((AlbumGalleryActivity) getActivity()).getGalleryMode() != 3) {
                            // The picked image is passed on as a temporary copy in the cache folder
                            String tempPath = getActivity().getApplication().getExternalCacheDir() + "/" + "TempPhoto.tmp";
                            // A GIF is decoded to a bitmap and saved as JPEG behind a loading
                            // dialog. The pick is reported only if saving succeeded and the
                            // fragment is still attached.
                            if (ImageUtils.isGif(mimeType)) {
                                LoadingDialog cameraloadingFragemnt = new LoadingDialog();
                                cameraloadingFragemnt.show(getActivity().getSupportFragmentManager(), "progressbar");
                                new AsyncImageSaver(isSucces -> {
                                    cameraloadingFragemnt.dismiss();
                                    if (isSucces && getActivity() != null) {
                                        ((AlbumGalleryActivity) getActivity()).prepareSelection();
                                        ((AlbumGalleryActivity) getActivity()).onPhotoPicked(tempPath);
                                    }
                                }).saveAsJpeg(BitmapFactory.decodeFile(media.path), tempPath, false);
                            } else {
                                try {
                                    // Other types are copied with FileUtil2 before returning; on
                                    // IOException the pick is dropped and nothing is reported to
                                    // the activity.
                                    FileUtil2.copyFile(new File(media.path), new File(tempPath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                ((AlbumGalleryActivity) getActivity()).prepareSelection();
                                ((AlbumGalleryActivity) getActivity()).onPhotoPicked(tempPath);
                            }
                        } else {
                            ((AlbumGalleryActivity) getActivity()).onPhotoPicked(media.path);
                        }
                    }
                }
            }

            @Override
            public void onExpandClick(int position) {
                toggleSelectMode(position);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles, the title is set once more so it shows the page the
                // scroll stopped on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter.getMode() == 1) {
                        // For example, first visible position 2 with 10 items gives the title
                        // 3/10.
                        setTitle((getCurrentPosition() + 1) + "/" + adapter.getItemCount());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter.getMode() == 1) {
                    setTitle((getCurrentPosition() + 1) + "/" + adapter.getItemCount());
                }
            }
        });
    }

    private void setupAddButton(View view) {
        addButton = view.findViewById(R.id.BT_add_image);
        addButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Uses the image at the first visible position, which is the page on screen once
                // the snap helper has settled it. Unlike a grid tap, this passes the original path
                // with no cache copy.
                String path = (adapter.getItem(getCurrentPosition())).path;
                String mimeType = ImageUtils.decodeMimeType(path);
                if (!ImageUtils.isSupportedImage(mimeType)) {
                    AppLogger.logWarn("SubGalleryFragment", "onclick button not support type: " + mimeType);
                    ((AlbumGalleryActivity) getActivity()).showToast(R.string.T010);
                } else {
                    ((AlbumGalleryActivity) getActivity()).onPhotoPicked(path);
                }
            }
        });
    }

    private void setAddButtonVisible(boolean visible) {
        if (visible) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout.
            addButton.setVisibility(View.INVISIBLE);
        }
    }


    // Switches between the grid and the single-image pager
    private void toggleSelectMode(int item) {
        // Mode 0 is the grid and mode 1 the pager.
        if (adapter.getMode() == 0) {
            adapter.setMode(1);
            adapter.setShowExpand(false);
            setAddButtonVisible(true);
            // Snapping makes each fling stop on a single image.
            snapHelper.attachToRecyclerView(recyclerView);

        } else {
            exitSelectMode();
        }
        // The layout manager must be swapped after every mode change, because getCurrentPosition
        // casts it according to the mode.
        updateLayoutManager();
        adapter.notifyDataSetChanged();
        // Scrolling after the new layout manager and the data refresh keeps the tapped item in
        // view, so the pager opens on it.
        scrollToPosition(item);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Returns the adapter mode, which this class sets to 0 in the grid and 1 in the pager, rather
     * than a count.
     */
    public int getSelectedCount() {
        return adapter.getMode();
    }

    /**
     * Works from either mode; in grid mode it only reinstalls the grid and refreshes the items.
     */
    public void resetSelection() {
        exitSelectMode();
        updateLayoutManager();
        adapter.notifyDataSetChanged();
    }

    private void exitSelectMode() {
        adapter.setMode(0);
        adapter.setShowExpand(true);
        setAddButtonVisible(false);
        refreshTitle();
        // Detaching the snap helper lets the grid scroll freely again.
        snapHelper.attachToRecyclerView((RecyclerView) null);
    }

    private void refreshTitle() {
        setTitle(folderName);
    }

    private void updateLayoutManager() {
        if (adapter.getMode() == 0) {
            GridLayoutManager gridlayoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(gridlayoutManager);
        } else {
            LinearLayoutManager linearlayoutManager = new LinearLayoutManager(getContext());
            linearlayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearlayoutManager);
        }
    }


    private void setTitle(String title) {
        if (getActivity() != null) {
            ((AlbumGalleryActivity) getActivity()).setToolbarTitle(title);
        }
    }

    public int getCurrentPosition() {
        // The cast follows the mode, so updateLayoutManager must have run after the last mode
        // change; in both cases the result is the first visible adapter position.
        return (adapter.getMode() == 0) ? ((GridLayoutManager) recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition() : ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    public void onFolderChanged(String path) {
        // Reloads when the last path segment matches this folder's name (for example,
        // /storage/emulated/0/DCIM/Camera gives Camera), or when this fragment shows the
        // all-images entry, which any folder change affects.
        if (path.substring(path.lastIndexOf("/") + 1).equals(folderName) ||
                folderName.equals(getString(R.string.A04001_01))) {
            loadMedia(galleryId);
            // An emptied folder closes the album list and returns to grid state instead of keeping
            // an empty list.
            if (mediaItems.size() == 0) {
                if (getActivity() != null) {
                    ((AlbumGalleryActivity) getActivity()).closeAlbumList();
                }
                exitSelectMode();
            } else {
                adapter.replaceItems(mediaItems);
            }
        }
    }

    private void loadMedia(int album_id) {
        String where = null;
        String[] selectionArgs = null;

        // Bucket id 0 stands for all images
        if (album_id == 0) {
            where = null;
        } else {
            where = MediaStore.Images.Media.BUCKET_ID + " = ?";
            // The id is bound to the ? placeholder as an argument rather than concatenated into
            // the clause.
            selectionArgs = new String[]{String.valueOf(album_id)};
        }

        // Newest modified first. Columns: 0 path, 1 display name, 2 date taken, 3 size, 4 MIME
        // type.
        Cursor cursor = getActivity().
                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DISPLAY_NAME,
                                MediaStore.Images.Media.DATE_TAKEN,
                                MediaStore.Images.Media.SIZE,
                                MediaStore.Images.Media.MIME_TYPE
                        },
                        where,
                        selectionArgs,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            // Sized for every row, but unsupported rows are skipped, so the list can end up
            // shorter. A null cursor leaves the previous list in place.
            mediaItems = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String mimeType = cursor.getString(4);
                    if (ImageUtils.isSupportedImage(mimeType)) {
                        mediaItems.add(new GalleryMedia
                                (cursor.getString(1), cursor.getString(0), cursor.getString(2),
                                        cursor.getLong(3), cursor.getString(4)));
                    } else {
                        AppLogger.logDebug("SubGalleryFragment", "not supported file:" + cursor.getString(1) + ",type:" + cursor.getString(4));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }


}
