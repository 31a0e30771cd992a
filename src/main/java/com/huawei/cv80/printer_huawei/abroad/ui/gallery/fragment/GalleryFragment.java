/*
 * Builds the gallery's album list from the MediaStore image table and shows it as a two-column
 * grid. loadAlbums runs in onCreate and again in filterAlbums or refreshAlbums. It rebuilds the
 * albums field with a camera entry first, an all-images entry second, and then one entry per image
 * bucket, with known folders moved right after those two. setupGrid gives that list to
 * GalleryAdapter and sends taps to AlbumGalleryActivity, choosing camera capture or album
 * selection by position. The adapter's camera preview is resumed in onResume and released in
 * onPause and after each tap; setNeedReload(true) skips one resume.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment;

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

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.adapter.GalleryAdapter;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.model.GalleryEntry;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryFragment extends Fragment {
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    /**
     * Index 0 is the camera entry, and the click listener looks entries up in this list by adapter
     * position.
     */
    private ArrayList<GalleryEntry> albums;
    private ConstraintLayout emptyLayout;
    /**
     * When true, the next onResume skips resumeCamera and clears the flag, so it suppresses
     * exactly one resume.
     */
    private boolean needReload = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Albums are loaded before any view exists so that onViewCreated can choose between the
        // grid and the empty state. loadAlbums calls getActivity() and getString, so it needs the
        // fragment to be attached, which it is by onCreate.
        loadAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // albums was filled in onCreate, which runs before this callback.
        if (albums.size() > 0) {
            setupGrid();
        } else {
            assert getActivity() != null;
            ((AlbumGalleryActivity) getActivity()).hideSelectionPanel();
            setEmptyVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("GalleryFragment", "onResume:" + needReload);
        // A pending reload uses up this resume: the preview stays released and the flag is reset,
        // so the following onResume resumes it again.
        if (!needReload) {
            adapter.resumeCamera();
        } else {
            setNeedReload(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logDebug("GalleryFragment", "onPause");
        // Paired with resumeCamera in onResume; a tap in the grid also releases it.
        adapter.releaseCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaches the adapter so the RecyclerView drops its reference to it when the fragment
        // leaves its activity.
        recyclerView.setAdapter(null);
    }


    private void initViews(View view) {
        findRecyclerView(view);
        findEmptyLayout(view);
    }

    private void findRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.RV_Gallery);
    }

    private void findEmptyLayout(View view) {
        emptyLayout = view.findViewById(R.id.CL_empty);
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the layout but keeps its space, unlike GONE.
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }


    public void setNeedReload(boolean need_reload) {
        this.needReload = need_reload;
    }

    /**
     * Reloads from MediaStore first, so the adapter receives the complete current list together
     * with the keyword.
     */
    public void filterAlbums(String keyword) {
        loadAlbums();
        adapter.updateSubGallery(albums, keyword);
    }

    /**
     * Reloads and hands the fresh list to the adapter in place of what it showed.
     */
    public void refreshAlbums() {
        loadAlbums();
        adapter.replaceItems(albums);
    }

    private void setupGrid() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter(getContext(), albums);
        recyclerView.setAdapter(adapter);
        adapter.setListener((position, imageCount) -> {
            // The first entry is the camera item, the others are albums
            if (position == 0) {
                assert getActivity() != null;
                ((AlbumGalleryActivity) getActivity()).startCameraCapture();
                adapter.releaseCamera();
            } else {
                assert getActivity() != null;
                ((AlbumGalleryActivity) getActivity()).onAlbumSelected(albums.get(position).name, imageCount);
                adapter.releaseCamera();
            }
        });
    }

    /**
     * Collects the parent directory of each entry's cover image; for example,
     * /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera. The camera
     * entry has an empty path and is skipped. The all-images entry adds the folder of its cover,
     * so a folder may appear twice.
     */
    public ArrayList<String> getFolderPaths() {
        ArrayList<String> list = new ArrayList<>();
        for (GalleryEntry gItem : albums) {
            if (!gItem.path.equals("")) {
                list.add(gItem.path.substring(0, gItem.path.lastIndexOf("/")));
            }
        }
        return list;
    }

    private void loadAlbums() {

        // Sorting by bucket name and then bucket id keeps each bucket's rows together, and
        // DATE_MODIFIED DESC puts each bucket's newest image first, so that image becomes the
        // cover. Column indexes used below: 0 path, 1 bucket name, 2 bucket id, 3 MIME type, 4
        // date modified.
        Cursor cursor =
                getActivity().
                        getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Images.Media.DATA,
                                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                        MediaStore.Images.Media.BUCKET_ID,
                                        MediaStore.Images.Media.MIME_TYPE,
                                        MediaStore.Images.Media.DATE_MODIFIED
                                }, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC, " +
                                        MediaStore.Images.Media.BUCKET_ID + " ASC, " +
                                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        albums = new ArrayList<>();

        GalleryEntry tempItem = null;


        // Camera entry with an empty path and bucket id 0; it sits at index 0 even when the query
        // returns no rows.
        albums.add(new GalleryEntry(getString(R.string.A04001_12), "", "", 0));


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String tempPath;
                // Entry holding all images, its cover is the most recently modified one
                GalleryEntry recentItem = new GalleryEntry(getString(R.string.A04001_01), cursor.getString(0), "", 0);
                // Starts from every row the query returned; the loop subtracts rows of unsupported
                // type.
                recentItem.kind = cursor.getCount();
                albums.add(recentItem);
                // The cover date starts at the first row, and each later bucket's first row, which
                // is its newest, replaces the cover when it is newer.
                long dateModified = cursor.getLong(4);

                while (!cursor.isAfterLast()) {
                    // Rows whose MIME type ImageUtils does not support create no entry and are
                    // only logged.
                    if (ImageUtils.isSupportedImage(cursor.getString(3))) {
                        // A new entry starts whenever the bucket id differs from the last
                        // supported row's id. For example, ids 5, 5, 7 make two entries, and the
                        // second row only increments kind of the first.
                        if (tempItem == null || tempItem.index != cursor.getInt(2)) {
                            tempPath = cursor.getString(0);
                            tempItem = new GalleryEntry(cursor.getString(1), tempPath, "", cursor.getInt(2));
                            albums.add(tempItem);
                            if (cursor.getLong(4) > dateModified) {
                                dateModified = cursor.getLong(4);
                                recentItem.path = cursor.getString(0);
                            }
                        } else {
                            tempItem.kind++;
                        }
                    } else {
                        AppLogger.logDebug("GalleryFragment", "not supported file:" + cursor.getString(0) + ",type:" + cursor.getString(3));
                        // Keeps the all-images count equal to the number of supported rows.
                        recentItem.kind--;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        // Well-known folders get a localized name and are moved behind the first two entries
        ArrayList<GalleryEntry> temps = new ArrayList<>();
        // An entry's index in this array gives both its display name and its sort position among
        // the known folders.
        String[] order_name = new String[]{
                getString(R.string.A04001_13),
                getString(R.string.A04001_temp_01),
                getString(R.string.A04001_temp_02),
                getString(R.string.A04001_temp_03),
                getString(R.string.A04001_temp_04),
                getString(R.string.A04001_temp_05),
                getString(R.string.A04001_temp_06)
        };

        // i advances only in the default branch: removing the current entry shifts the next one
        // into slot i, which must then be examined without incrementing.
        for (int i = 0; i < albums.size(); ) {
            GalleryEntry temp = albums.get(i);
            // Matching uses the lower-cased bucket name, so Camera and CAMERA both match; wechat
            // and weixin get the same name.
            switch (temp.name.toLowerCase()) {
                case "camera":
                    temp.name = order_name[0];
                    break;
                case "screenshots":
                    temp.name = order_name[1];
                    break;
                case "download":
                    temp.name = order_name[2];
                    break;
                case "magazineunlock":
                    temp.name = order_name[3];
                    break;
                case "pictures":
                    temp.name = order_name[4];
                    break;
                case "wechat":
                case "weixin":
                    temp.name = order_name[5];
                    break;
                case "bluetooth":
                    temp.name = order_name[6];
                    break;
                default:
                    i++;
                    continue;
            }
            albums.remove(temp);
            temps.add(temp);
        }


        Collections.sort(temps, new Comparator<GalleryEntry>() {
            @Override
            public int compare(GalleryEntry g1, GalleryEntry g2) {
                // Names not found in order_name keep index 0. For example, Screenshots (1)
                // compared with Camera (0) returns 1, so Camera sorts first. Collections.sort is
                // stable, so entries with equal indexes keep their query order.
                int i1 = 0, i2 = 0;
                for (int i = 0; i < order_name.length; i++) {
                    if (order_name[i].equals(g1.name)) {
                        i1 = i;
                    }
                    if (order_name[i].equals(g2.name)) {
                        i2 = i;
                    }
                }
                return i1 - i2;
            }
        });


        if (temps.size() > 0) {
            // Index 2 puts the known folders right after the camera and all-images entries.
            albums.addAll(2, temps);
        }

    }
}
