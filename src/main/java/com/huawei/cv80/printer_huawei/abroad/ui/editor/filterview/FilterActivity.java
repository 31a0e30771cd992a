/*
 * Shows a photo in a crop view with every gesture turned off, lets the user pick one of the
 * filters from a panel fragment, and returns the path of a filtered JPEG to the caller. onCreate
 * reads the source path from the "ARG_RES_PATH" extra and loads it into the crop view. When
 * loading completes, the view's bitmap is handed to a GPUImage instance that renders the live
 * previews. Each panel selection stores the index and redraws the view with that filter. On the OK
 * item, index 0 just finishes; any other index crops at a capped size, applies the filter again to
 * the cropped file, saves it, copies its EXIF orientation and sets RESULT_OK with the new path.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel.FilterManager;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.panel.FilterPanelFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.ExifHelper;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class FilterActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private static final String TAG = "FilterActivity";
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private Toolbar toolbar;
    private GPUImage gpuImage;
    private FilterManager filterManager;
    /**
     * Index into FilterManager, shared by the panel listener and the save path; when OK is
     * pressed, a value of 0 finishes without saving anything.
     */
    private int currentFilterIndex = 0;
    private FilterPanelFragment filterPanel;
    /**
     * Source path from the extras; it is also passed to the panel as its background, and stays
     * null when the intent has no extras.
     */
    private String imagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        initViews();

        // Must exist before onLoadComplete and the filter listener call setImage or setFilter on
        // it.
        gpuImage = new GPUImage(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imagePath = bundle.getString("ARG_RES_PATH");
            loadImage(imagePath);
        }

        filterPanel = new FilterPanelFragment();
        initFilterPanel();

        // Created after the panel is attached; the selection listener only reads it when an item
        // is clicked, by which time it is set.
        filterManager = new FilterManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageUtils.configureWindow(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the slide transition applies to the finishing
        // activity.
        ActivityTransition.slideInFromLeft(this);
    }

    private void initViews() {
        initCropView();
        initToolbar();
    }

    private void initCropView() {
        cropView = findViewById(R.id.UV_UCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();
        // With scale, rotate, double tap and move all disabled, the image stays at its initial fit
        // in the frame, so the later crop covers exactly what is shown.
        cropImageView.setScaleEnabled(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setDoubleTapEnable(false);
        cropImageView.setMoveEnable(false);
        cropImageView.setTransformImageListener(transformListener);
        // Portrait and square sources (height >= width) get the ratio below 1 and landscape
        // sources get its reciprocal, because 0.63461536 × 1.5757576 ≈ 1.
        if (PhotoManager.getInstance().getHeight() >= PhotoManager.getInstance().getWidth()) {
            cropImageView.setTargetAspectRatio(0.63461536f);
        } else {
            cropImageView.setTargetAspectRatio(1.5757576f);
        }
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_filter_toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        toolbar.setOnMenuItemClickListener(this);
    }

    public void loadImage(String path) {
        // Every load writes its crop output to the same cache file, editImage.tmp, replacing the
        // previous one.
        setImageData(Uri.parse(path), Uri.fromFile(new File(getExternalCacheDir() + "/editImage.tmp")));
    }

    protected void setImageData(Uri uri, Uri outputUri) {
        LoadingDialog loadingDialog = new LoadingDialog();
        // The tag must match the one onLoadComplete looks up to dismiss this dialog.
        loadingDialog.show(getSupportFragmentManager(), "loadImageProgress");
        if (uri != null) {
            try {
                // Exceptions thrown here finish the activity at once; failures reported later come
                // through onLoadFailure instead.
                cropImageView.setImageUri(uri, outputUri);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
            AppLogger.logError(TAG, "setImageData: inputUri null");
            finish();
        }
    }

    /**
     * onRotate and onScale are empty because gestures are disabled in initCropView.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {

        @Override
        public void onRotate(float v) {

        }

        @Override
        public void onScale(float v) {

        }

        @Override
        public void onLoadComplete() {
            Animation animation = AnimationUtils.loadAnimation(FilterActivity.this.getApplicationContext(), R.anim.ucrop_fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The displayed bitmap becomes GPUImage's base image, so every preview filters
                    // this image and filters never stack on one another.
                    gpuImage.setImage(cropImageView.getViewBitmap());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cropView.startAnimation(animation);
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            // dismissAllowingStateLoss avoids an exception if the activity state has already been
            // saved by the time loading finishes.
            dialog.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Finishes without calling setResult, so the caller receives the default canceled
            // result.
            finish();
        }
    };

    private void initFilterPanel() {
        // Only the filter changes on each click; the base image set in onAnimationEnd stays the
        // same, so picking filter 3 after filter 5 shows the plain image with filter 3.
        filterPanel.setOnFilterSelectListener(position -> {
            currentFilterIndex = position;
            gpuImage.setFilter(filterManager.getFilter(currentFilterIndex));
            cropImageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
        });

        Bundle bundle = new Bundle();
        bundle.putString(FilterPanelFragment.ARG_BACKGROUND_PATH, this.imagePath);
        // The panel starts with item 0 highlighted, which matches the initial currentFilterIndex.
        bundle.putInt(FilterPanelFragment.ARG_STARTING_FILTER, 0);
        filterPanel.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.FL_Fragment_Container, filterPanel)
            .commitAllowingStateLoss();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.item_ok:
                // Finishing without setResult leaves the caller with RESULT_CANCELED and no path.
                if (currentFilterIndex == 0) {
                    finish();
                } else {
                    applyMaxResultSize(); // Sets maximum resolution for output photo
                    saveFilteredPhoto();
                }
                b = true;
                break;
            default:
                break;
        }
        return b;
    }

    private void applyMaxResultSize() {
        // Width > height is landscape; square sources fall into the else branch, just as they
        // count as portrait in initCropView.
        if (PhotoManager.getInstance().getWidth() > PhotoManager.getInstance().getHeight()) {
            cropImageView.setMaxResultImageSizeX(1664);
            cropImageView.setMaxResultImageSizeY(1056);
        } else {
            cropImageView.setMaxResultImageSizeX(1056);
            cropImageView.setMaxResultImageSizeY(1664);
        }
    }

    /**
     * The preview bitmap is not saved. The crop view writes the crop to its output file, and the
     * filter is applied again to that decoded file, so the result keeps the crop's resolution.
     */
    public void saveFilteredPhoto() {
        LoadingDialog progressDialogFull = new LoadingDialog();
        progressDialogFull.show(getSupportFragmentManager(), "progressbar");
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {

            @Override
            public void onBitmapCropped(Uri uri, int i, int i1, int i2, int i3) {
                String dirtPath = uri.getPath(); // Receive cropped image as a file
                String cleanPath = getApplication().getExternalCacheDir() + "/TempPhoto.tmp";
                AsyncImageSaver imageSaver = new AsyncImageSaver(result -> {
                    AppLogger.logDebug(TAG, "savingResult:" + result);
                    if (!result) {
                        finish();
                        return;
                    }
                    // Decoding and re-encoding through Bitmap drops EXIF data, so the orientation
                    // tag is copied from the cropped file onto the saved one.
                    ExifHelper.setExifOrientation(cleanPath, ExifHelper.getExifOrientation(dirtPath), new ExifHelper.OrientationCallback() {
                        @Override
                        public void onResult(int orientation) {
                            // Frees GPUImage's full-size image before the activity finishes.
                            gpuImage.deleteImage();
                            returnResult(cleanPath);
                            progressDialogFull.dismissAllowingStateLoss();
                        }
                    });
                });
                // The saver above is only constructed at that point. Here the cropped file
                // replaces the preview image in gpuImage and the current filter is set again
                // before the render is saved.
                Bitmap bitmap = BitmapFactory.decodeFile(dirtPath);
                gpuImage.setImage(bitmap);
                gpuImage.setFilter(filterManager.getFilter(currentFilterIndex));
                imageSaver.saveAsJpeg(gpuImage.getBitmapWithFilterApplied(), cleanPath, false);
            }

            @Override
            public void onCropFailure(Throwable throwable) {
                AppLogger.logError(TAG, "onCropFailure: " + throwable);
                // When the crop fails, the progress dialog is dismissed and the activity finishes
                // with no result.
                progressDialogFull.dismissAllowingStateLoss();
                finish();
            }
        }, 0, true);
    }

    private void returnResult(String pathToResPhoto) {
        AppLogger.logDebug(TAG, "setResult:" + pathToResPhoto);
        Bundle bundle = new Bundle();
        // Uses the same "ARG_RES_PATH" key that onCreate reads its input from, and the intent only
        // carries the result data back through setResult.
        bundle.putString("ARG_RES_PATH", pathToResPhoto);
        Intent intent = new Intent(FilterActivity.this, GalleryPrintActivity.class);
        intent.putExtras(bundle);
        FilterActivity.this.setResult(RESULT_OK, intent);
        finish();
    }
}
