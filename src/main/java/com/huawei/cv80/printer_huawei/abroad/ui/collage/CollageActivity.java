/*
 * Builds a photo collage from the file paths sent in the launching intent, lets the user choose
 * among preset layouts and border widths, then saves the result and opens the print preview.
 * onCreate turns a single photo into two and calls setupPuzzleForCount, which picks a starting
 * layout and a layout listener by photo count. It then shows a loading dialog and posts
 * loadPuzzleBitmaps so that it runs once the puzzle view has a size. Glide callbacks collect
 * drawables into the shared bitmaps list, give them to the puzzle view once the expected number
 * has arrived, and dismiss the dialog found by its "progressbar" tag. Later layout picks rebuild
 * puzzleLayout and re-add the same bitmaps list, while the check menu item saves the view to a
 * JPEG and the saving flag blocks a second save until onResume or a failure clears it.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.collage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.CollageAdapter;
import com.huawei.cv80.printer_huawei.abroad.g.GlideApp;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.CollageLayoutFactory;
import com.huawei.cv80.printer_huawei.abroad.util.ImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.SaveCallback;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.CustomLinearLayoutManager;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.xiaopo.flying.puzzle.PuzzleLayout;
import com.xiaopo.flying.puzzle.SquarePuzzleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for collage edit management.
 *
 */

public class CollageActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Set up only when photo paths were received; every layout change, padding change and save
     * acts on this view.
     */
    private SquarePuzzleView puzzleView;
    /**
     * Current layout from CollageLayoutFactory; each listener case replaces it, and
     * loadPuzzleBitmaps reads its area count.
     */
    private PuzzleLayout puzzleLayout;
    private CollageAdapter adapter;
    /**
     * Paths from the "photo_path" extra; may hold one more entry than was sent, because onCreate
     * duplicates a single path.
     */
    private List<String> photoPaths;
    private TextView buttonText;
    private ImageView buttonImage;
    /**
     * Border width given to the puzzle pieces; onClick moves it through 0, 5, 10 and 15, and it
     * starts at 0 to match the first step of that cycle.
     */
    private int piecePadding = 0;
    /**
     * Horizontal manager for the row of layout previews, created in onCreate.
     */
    CustomLinearLayoutManager layoutManager;

    /**
     * Override super onCreate() method
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_collage_toolbar);
        // Menu taps come to this activity's onMenuItemClick, and the navigation arrow goes through
        // onBackPressed.
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        buttonText = findViewById(R.id.button_text);
        buttonImage = findViewById(R.id.button_image);

        // getStringArrayListExtra needs an ArrayList of String under "photo_path"; when the extra
        // is missing, onCreate only logs, and no puzzle view setup, adapter or dialog follows.
        Intent i = getIntent();
        photoPaths = i.getStringArrayListExtra("photo_path");

        if (photoPaths == null) {
            AppLogger.logError("CollageActivity", "ERROR: bitmapPaint is null!!");
        } else {
            // If 1 images is selected, set up for "collage maker" by duplicating
            if (photoPaths.size() == 1) {
                // Adding the same path again makes the size 2, so a single photo uses the
                // two-photo layouts and twoPhotoListener.
                String p = photoPaths.get(0);
                photoPaths.add(p);
            }

            // Must run before the view setup below, because it assigns puzzleLayout and adapter,
            // which setPuzzleLayout and setAdapter then read.
            setupPuzzleForCount();
            puzzleView = findViewById(R.id.puzzle_view);
            // Applies the starting padding of 0, so the view and the border button begin in step.
            puzzleView.setPiecePadding(piecePadding);
            puzzleView.setPuzzleLayout(puzzleLayout);
            puzzleView.setTouchEnable(true);
            puzzleView.setNeedDrawLine(false);
            puzzleView.setNeedDrawOuterLine(false);
            puzzleView.setLineSize(8);
            puzzleView.setLineColor(Color.WHITE);
            puzzleView.setSelectedLineColor(getColor(R.color.lightning_yellow));
            puzzleView.setAnimateDuration(150);

            // The adapter was built with the photo count, and its selection callback is whichever
            // listener setupPuzzleForCount attached.
            RecyclerView recyclerView = findViewById(R.id.recycleView);
            layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // loadPuzzleBitmaps looks this dialog up again by the "progressbar" tag to dismiss it,
            // so the two strings must match.
            LoadingDialog newFragment = new LoadingDialog();
            newFragment.show(getSupportFragmentManager(), "progressbar");

            // Load the photos once the view has been laid out and its size is known
            puzzleView.post(() -> loadPuzzleBitmaps());
        }
    }

    /**
     * Override super onResume() method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // saving is set when a save starts and is cleared here, so a new save is possible
        // after returning from the print preview. A failed save clears it at once in
        // onSaveFailure.
        saving = false;
    }

    /**
     * Override super onTrimMemory() method.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Determine which lifecycle or memory events occurred and should clear some cache.
        // ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: Activity's UI is not visible
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // The whole Glide memory cache is dropped only when the UI is hidden; the trimMemory
            // call below still runs for every level.
            Glide.get((Context) this).clearMemory();
        }

        // Lets Glide shrink its caches by the level received, after any full clear above.
        Glide.get((Context) this).trimMemory(level);
    }

    /**
     * Override super onLowMemory() method.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // On low memory the whole Glide memory cache is cleared, not trimmed by level.
        Glide.get((Context) this).clearMemory();
    }

    /**
     * Load the photos to be show on puzzle view.
     */
    private void loadPuzzleBitmaps() {
        // Number of photos to load is the smaller of the path count and the layout's area count.
        // With 6 paths and 5 areas, 5 are loaded; with 3 paths and 5 areas, 3 are loaded.
        int photoCount;

        // In case the collage count to contain more photos than available
        if (photoPaths.size() > puzzleLayout.getAreaCount()) {
            photoCount = puzzleLayout.getAreaCount();
        } else {
            photoCount = photoPaths.size();
        }

        // Glide loads run asynchronously, so this loop only starts the requests; pieces are added
        // later, in onResourceReady.
        for (int i = 0; i < photoCount; i++) {

            // Copied into a final local so the anonymous target can read it when its callback
            // runs.
            final int finalPhotoCount = photoCount;
            // Each path becomes a file Uri, and the request is sized to the puzzle view's width
            // and height, which are known only because this method was posted after layout.
            GlideApp.with(this)
                    .asDrawable()
                    .load(Uri.fromFile(new File(photoPaths.get(i))))
                    .apply(new RequestOptions().fitCenter()
                    .override(puzzleView.getWidth(), puzzleView.getHeight()))
                    .into(new SimpleTarget<Drawable>() {

                        // The target keeps no reference of its own to the drawable, since it is
                        // already added to bitmaps, so clearing needs no action here.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        // A failed load only closes the dialog. bitmaps then never reaches
                        // finalPhotoCount, so no pieces are added to the view.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                            if (dialog != null) {
                                dialog.dismissAllowingStateLoss();
                            }
                        }

                        // Drawables are appended in the order the loads finish, so piece order
                        // follows completion order rather than path order.
                        @Override
                        public void onResourceReady(
                                Drawable resource,
                                Transition<? super Drawable> glideAnimation) {

                            // Download Bitmap from Glide, then add to list
                            bitmaps.add(resource);

                            // The body runs on the callback that brings the list to the expected
                            // size, for example the third of three loads. If the layout has more
                            // areas than paths, pieces are added one at a time, cycling through
                            // the bitmaps; otherwise the whole list is added at once. The dialog
                            // is dismissed either way.
                            if (bitmaps.size() == finalPhotoCount) {

                                // In case the collage has more pieces than photos available
                                if (photoPaths.size() < puzzleLayout.getAreaCount()) {
                                    // If any pic is missing, add it again

                                    for (int i = 0; i < puzzleLayout.getAreaCount(); i++) {
                                        // Pieces beyond the loaded photos reuse them in turn. With
                                        // 3 bitmaps and puzzleLayout.getAreaCount() returning 5, indexes 0,
                                        // 1, 2, 0, 1 are passed.
                                        puzzleView.addPiece(bitmaps.get(i % finalPhotoCount));
                                    }
                                } else {
                                    // Once all bitmaps are ready, set up the puzzle NOW
                                    puzzleView.addPieces(bitmaps);
                                }
                                ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
                            }
                        }
                    });
        }
    }

    /**
     * Drawables collected by loadPuzzleBitmaps. Each layout listener re-adds this same list after
     * swapping layouts, so the loaded photos carry over to every layout the user picks.
     */
    final List<Drawable> bitmaps = new ArrayList<>();

    /**
     * Setup the puzzle view for count of photos.
     */
    private void setupPuzzleForCount() {
        // The adapter gets the photo count, and exactly one listener is attached, chosen by that
        // count below.
        adapter = new CollageAdapter(photoPaths.size());

        // Each branch starts with the layout its listener builds for index 0, so the initial
        // layoutIndex of 0 matches what is shown. For example, 3 photos use third argument 3 here
        // and in case 0 of threePhotoListener. Counts of 6 or more, and an empty list, fall
        // through to the last branch with third argument 0.
        if (photoPaths.size() == 2) {
            adapter.setOnCollageSelectedListener(twoPhotoListener);
            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
        } else if (photoPaths.size() == 3) {
            adapter.setOnCollageSelectedListener(threePhotoListener);
            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 3);
        } else if (photoPaths.size() == 4) {
            adapter.setOnCollageSelectedListener(fourPhotoListener);
            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 2);
        } else if (photoPaths.size() == 5) {
            adapter.setOnCollageSelectedListener(fivePhotoListener);
            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 17);
        } else {
            adapter.setOnCollageSelectedListener(otherPhotoListener);
            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
        }
    }

    /**
     * Index of the layout last applied, shared by whichever listener is attached; it starts at 0,
     * matching the layout set up in setupPuzzleForCount.
     */
    private int layoutIndex = 0;

    // Preview 2 photos that user can choose
    private CollageAdapter.OnCollageSelectedListener twoPhotoListener =
            index -> {
                // Picking the preview already shown does nothing, so the view is not rebuilt with
                // the same layout.
                if (layoutIndex != index) {
                    layoutIndex = index;

                    // Each case builds a fresh layout for the current photo count, installs it,
                    // re-adds all bitmaps, then calls set2to3 or set3to2 with a fixed flag.
                    // Several indexes share a layout and differ only in that last call; for
                    // example, indexes 0 and 4 both use third argument 0 but pass false and true
                    // to set2to3.
                    switch (layoutIndex) {
                        case 0:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 1:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        case 2:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 3:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        case 4:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 5:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        // An index with no case still updates layoutIndex but leaves the view
                        // unchanged.
                        default:
                            break;
                    }
                }
            };

    // Preview 3 photos
    private CollageAdapter.OnCollageSelectedListener threePhotoListener =
            index -> {
                // Same pattern as twoPhotoListener, with photoPaths.size() of 3. Indexes 1 and 3
                // both build third argument 5 and differ only in set2to3(false) versus
                // set2to3(true).
                if (layoutIndex != index) {
                    layoutIndex = index;

                    switch (layoutIndex) {
                        case 0:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 3);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 1:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 5);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 2:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 3:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 5);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 4:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 3);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 5:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 6);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        case 6:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        default:
                            break;
                    }
                }
            };

    // Preview 4 photos
    private CollageAdapter.OnCollageSelectedListener fourPhotoListener =
            index -> {
                // Same pattern for four photos. Indexes 0 and 1 both build third argument 2, but
                // index 0 calls set2to3(false) and index 1 calls set3to2(false).
                if (layoutIndex != index) {
                    layoutIndex = index;

                    switch (layoutIndex) {
                        case 0:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 2);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 1:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 2);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        case 2:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 6);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 3:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 6);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        case 4:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 8);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 5:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 2);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 6:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 8);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 7:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 6);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        default:
                            break;
                    }
                }
            };

    // Preview 5 photos
    private CollageAdapter.OnCollageSelectedListener fivePhotoListener =
            index -> {
                // For five photos each of the seven cases uses a different third argument,
                // covering 17 to 23. Indexes 0 to 2 pass false to set2to3, indexes 3 to 5 pass
                // true, and index 6 calls set3to2(false).
                if (layoutIndex != index) {
                    layoutIndex = index;

                    switch (layoutIndex) {
                        case 0:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 17);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 1:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 18);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 2:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 19);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 3:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 22);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 4:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 20);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 5:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 21);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 6:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 23);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set3to2(false);
                            break;
                        default:
                            break;
                    }
                }
            };

    // Preview other photos
    private CollageAdapter.OnCollageSelectedListener otherPhotoListener =
            index -> {
                // Used for photo counts other than two to five, with the real count passed to the
                // factory, for example 6. Indexes 0 to 2 use third arguments 0, 1 and 13 with
                // set2to3(false), and indexes 3 to 5 use 1, 0 and 13 with set2to3(true).
                if (layoutIndex != index) {
                    layoutIndex = index;

                    switch (layoutIndex) {
                        case 0:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 1:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 2:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 13);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(false);
                            break;
                        case 3:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 1);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 4:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 0);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        case 5:
                            puzzleLayout = CollageLayoutFactory.createLayout(1, photoPaths.size(), 13);
                            puzzleView.setPuzzleLayout(puzzleLayout);
                            puzzleView.addPieces(bitmaps);
                            puzzleView.set2to3(true);
                            break;
                        default:
                            break;
                    }
                }
            };

    // Prevent user from tapping the button too quickly
    private boolean saving = false;

    /**
     * Override onMenuItemClick() method.
     *
     * @param menuItem
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the check item is handled; any other item leaves this false and the method returns
        // false.
        boolean handled = false;

        if (menuItem.getItemId() == R.id.check) {

            // Save the collage into a file, then open the print preview.
            if (!puzzleView.isAnimating() && saving == false) {
                // Set before saveViewToJpeg is called, so repeated taps are ignored until
                // onSaveFailure or onResume resets the flag.
                saving = true;
                // The path reaches GalleryPrintActivity under the "ARG_RES_PATH" key, so that key
                // must stay in step with what the preview screen reads. 100 is the JPEG quality
                // given to saveViewToJpeg.
                final File tempFile = ImageSaver.getEditImageTempFile(this);
                // The puzzle view itself is passed to be saved, so the layout and padding chosen
                // at that moment are what the file holds.
                ImageSaver.saveViewToJpeg(
                        puzzleView,
                        tempFile,
                        100,
                        new SaveCallback() {
                            @Override
                            public void onSaveSuccess() {
                                // The preview is started only from the success callback, so it
                                // receives the path only after saveViewToJpeg reports success.
                                Intent i = new Intent(CollageActivity.this, GalleryPrintActivity.class);
                                i.putExtra("ARG_RES_PATH", tempFile.getPath());
                                startActivity(i);
                            }

                            @Override
                            public void onSaveFailure() {
                                // Clearing the flag here lets the user try again at once; after a
                                // success it stays set until onResume.
                                saving = false;
                            }
                        });
            }
            // True is returned for the check item even when the tap was ignored because the view
            // was animating or a save was already running.
            handled = true;
        }

        return handled;
    }

    /**
     * Override onBackPressed() method.
     */
    @Override
    public void onBackPressed() {
        // Delegates unchanged to BaseActivity; the toolbar's navigation arrow also ends up here.
        super.onBackPressed();
    }

    /**
     * Cycles the border padding between the puzzle pieces.
     *
     * @param view
     */
    public void onClick(View view) {
        // Each click moves one step, 0 to 5, 5 to 10, 10 to 15 and 15 back to 0, and updates the
        // icon, the label and the view's padding together.
        AppLogger.logDebug("CollageActivity","Button click");
        switch (piecePadding) {
            case 0: // Change to small
                piecePadding = 5;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_s);
                buttonText.setText(R.string.C06007_02);
                puzzleView.setPiecePadding(piecePadding);
                break;

            case 5: // From small to medium
                piecePadding = 10;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_m);
                buttonText.setText(R.string.C06007_03);
                puzzleView.setPiecePadding(piecePadding);
                break;

            case 10: // From medium to Large
                piecePadding = 15;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_l);
                buttonText.setText(R.string.C06007_04);
                puzzleView.setPiecePadding(piecePadding);
                break;

            case 15: // Large - off
                piecePadding = 0;
                buttonImage.setImageResource(R.drawable.gallery_collage_border_no);
                buttonText.setText(R.string.C06007_01);
                puzzleView.setPiecePadding(piecePadding);
                break;

            // Any other padding value is left as it is and the button stops cycling, so
            // piecePadding must only take one of the four cycle values.
            default:
                break;
        }
    }
}
