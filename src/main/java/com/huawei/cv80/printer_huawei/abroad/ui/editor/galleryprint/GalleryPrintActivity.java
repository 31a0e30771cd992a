/*
 * Shows a gallery photo in a gesture-locked crop frame sized to the print aspect, lets the user
 * send it through six editor screens, and prints it. GalleryPrintPresenter, built in onCreate,
 * reads the launch bundle and calls back initToolbar and loadImage; later it checks the printer
 * and calls startPrint. The activity starts each editor with startActivityForResult and passes the
 * returned bundle to the presenter, which resets the crop view and loads the new file. Printing
 * crops to at most 1664 by 1056 pixels (or 1056 by 1664), rewrites the result as JPEG and restarts
 * HomeActivity with the file path. Progress dialogs are found again by the fragment tags
 * "loadImageProgress" and "progressbar".
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.EditItemAdapter;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.adjustview.AdjustViewActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.FilterActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.frame.UI_FrameActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.orientationview.OrientationViewActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker.UI_StickerActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.text.UI_TextActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

/**
 * Handles both the toolbar menu and the editor bar clicks itself, while the presenter holds the
 * image path and printer logic.
 */
public class GalleryPrintActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, EditItemAdapter.OnEditItemClickListener {

    private RecyclerView editorBarView;
    private GalleryPrintPresenter presenter;
    /**
     * The crop views are set in initCropView and read again after every reset, so they always
     * point into the current cropView.
     */
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_print);
        // The presenter constructor already calls initToolbar and loadImage, so the layout must be
        // set first. With no extras or no ARG_RES_PATH those calls never happen and the crop
        // fields stay null.
        Bundle bundle = getIntent().getExtras();
        presenter = new GalleryPrintPresenter(this, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes the presenter off EventRouter so device events stop reaching it once the screen is
        // gone.
        presenter.unregister();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.item_start_print:
                // Version strings are compared lexicographically after upper-casing, so "00.4D00"
                // takes the first branch and "00.4B00" the second; both presenter paths end in
                // checkPrinterStatus.
                if (PrinterConfig.getInstance().getHardwareVersion().toUpperCase().compareTo("00.4C00".toUpperCase()) >= 0) {
                    presenter.checkBlueCard();
                } else {
                    presenter.checkPrinterStatus();
                }
                break;
            // Other menu ids return false so the toolbar can handle them elsewhere.
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Called by the presenter once the printer reports status 0, or right away when it isn't
     * connected.
     */
    void startPrint() {
        int maxResultImageSizeX;
        int maxResultImageSizeY;
        // Width must strictly exceed height for the landscape size, so a square photo takes the
        // portrait size, as in initCropView. 1664/1056 ≈ 1.5758 and 1056/1664 ≈ 0.6346 are the
        // frame ratios set there.
        if (PhotoManager.getInstance().getWidth() > PhotoManager.getInstance().getHeight()) {
            maxResultImageSizeX = 1664;
            maxResultImageSizeY = 1056;
            cropImageView.setMaxResultImageSizeX(maxResultImageSizeX);
            cropImageView.setMaxResultImageSizeY(maxResultImageSizeY);
        } else {
            maxResultImageSizeX = 1056;
            maxResultImageSizeY = 1664;
            cropImageView.setMaxResultImageSizeX(maxResultImageSizeX);
            cropImageView.setMaxResultImageSizeY(maxResultImageSizeY);
        }
        // Mode 6 saves JPEG and finishes in HomeActivity instead of opening an editor.
        saveCroppedImage(6);
    }

    /**
     * Called from the presenter's initFromBundle rather than from onCreate, and only when the
     * bundle has a path; it also prepares the crop view.
     */
    protected void initToolbar() {
        // Set toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_gallery_print_toolbar);
        toolbar.setOnMenuItemClickListener(this);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Set editor toolbar
        editorBarView = findViewById(R.id.editorBar);
        editorBarView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Index i of stringItems and imageItems forms bar item i, and that index is the position
        // onEditItemClicked switches on, so both lists and that switch must keep the same order.
        ArrayList<Integer> stringItems = new ArrayList<>();
        stringItems.add(R.string.G06008_02);
        stringItems.add(R.string.G06008_03);
        stringItems.add(R.string.G06008_04);
        stringItems.add(R.string.G06008_05);
        stringItems.add(R.string.G06008_06);
        stringItems.add(R.string.G06008_07);

        ArrayList<Integer> imageItems = new ArrayList<>();
        imageItems.add(R.drawable.gallery_func_orientation);
        imageItems.add(R.drawable.gallery_func_rotate);
        imageItems.add(R.drawable.gallery_func_filter);
        imageItems.add(R.drawable.gallery_func_frame);
        imageItems.add(R.drawable.gallery_func_sticker);
        imageItems.add(R.drawable.gallery_func_text);

        EditItemAdapter adapter = new EditItemAdapter(stringItems, imageItems);
        editorBarView.setAdapter(adapter);
        adapter.setOnEditItemClickListener(this);

        initCropView();
    }

    private void initCropView() {
        cropView = findViewById(R.id.uCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Every gesture is off on both image and overlay, so the user cannot move, scale or rotate
        // the photo inside the frame.
        cropImageView.setScaleEnabled(false);
        cropImageView.setRotateEnabled(false);
        cropImageView.setDoubleTapEnable(false);
        cropImageView.setMoveEnable(false);
        cropImageView.setTransformImageListener(transformListener);
        // Height >= width picks 0.63461536 (1056/1664), otherwise 1.5757576 (1664/1056), matching
        // the result sizes in startPrint. The dimensions are the ones PhotoManager got when the
        // screen opened; a file returned by an editor doesn't update them.
        if (PhotoManager.getInstance().getHeight() >= PhotoManager.getInstance().getWidth()) {
            cropImageView.setTargetAspectRatio(0.63461536F);
        } else {
            cropImageView.setTargetAspectRatio(1.5757576F);
        }

        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        overlayView.setMoveEnable(false);
    }

    /**
     * initCropView runs again after cropView.resetCropImageView() so the cached inner views, the gesture settings,
     * the listener and the ratio are applied again before a new image loads.
     */
    public void reloadCropView() {
        cropView.resetCropImageView();
        initCropView();
    }

    protected void loadImage(Uri imageUri, Uri desUri) {
        // The tag check stops a second dialog being stacked when loadImage runs again after an
        // editor returns; onLoadComplete dismisses it.
        if (getSupportFragmentManager().findFragmentByTag("loadImageProgress") == null) {
            LoadingDialog dialog = new LoadingDialog();
            dialog.show(getSupportFragmentManager(), "loadImageProgress");
        }
        // A null URI or an exception from setImageUri closes the screen; failures reported later
        // arrive in onLoadFailure and close it as well.
        if (imageUri != null) {
            try {
                cropImageView.setImageUri(imageUri, desUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Only load completion and failure act; the rotate and scale callbacks are empty.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            Animation fadeIn = AnimationUtils.loadAnimation(GalleryPrintActivity.this.getApplicationContext(), R.anim.ucrop_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Alpha jumps to 1 with zero duration as the fade starts, so the view is fully
                    // opaque while the fade-in animation plays over it.
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Starts the fade, then closes the load dialog that loadImage showed.
            cropView.startAnimation(fadeIn);
            ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress")).dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            finish();
        }
    };

    // mode: 2 filter, 3 frame, 4 sticker, 5 text, 6 print
    public void saveCroppedImage(int mode) {
        // Only printing writes JPEG; the editor modes hand on PNG files, for which Android ignores
        // the quality value of 100.
        Bitmap.CompressFormat format = (mode == 6) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        int quality = 100;

        cropImageView.cropAndSaveImage(format, quality, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {

                switch (mode) {
                    case 2:
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("ARG_RES_PATH", resultUri.toString());

                        Intent intent1 = new Intent();
                        intent1.setClass(GalleryPrintActivity.this, FilterActivity.class);
                        intent1.putExtras(bundle1);
                        startActivityForResult(intent1, 2);
                        break;
                    case 3: {
                        Bundle bundle = new Bundle();
                        bundle.putString("ARG_RES_PATH", resultUri.getPath());

                        Intent intent = new Intent(GalleryPrintActivity.this, UI_FrameActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 3);
                        break;
                    }

                    case 4: {
                        Bundle b = new Bundle();
                        b.putString("ARG_RES_PATH", resultUri.getPath());

                        Intent stickerIntent = new Intent(GalleryPrintActivity.this, UI_StickerActivity.class);
                        stickerIntent.putExtras(b);
                        startActivityForResult(stickerIntent, 4);
                        break;
                    }

                    case 5: {
                        Bundle b = new Bundle();
                        b.putString("ARG_RES_PATH", resultUri.getPath());

                        Intent intent = new Intent(GalleryPrintActivity.this, UI_TextActivity.class);
                        intent.putExtras(b);
                        startActivityForResult(intent, 5);
                        break;
                    }

                    case 6:
                        // The crop is decoded back into a Bitmap and AsyncImageSaver writes it as
                        // JPEG over the same path. Its callback runs the AR step, closes the
                        // "progressbar" dialog shown by checkPrinterStatus and opens HomeActivity
                        // with that path.
                        AsyncImageSaver task = new AsyncImageSaver(new AsyncImageSaver.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // Still on the saver's thread, under the progress dialog.
                                presenter.finishArPrint();
                                ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
                                AppLogger.logError("Start Print", "image path: ");
                                AppLogger.logError("Start Print", "image private path: " + resultUri.getPath());
                                Intent intent = new Intent();
                                // NEW_TASK with CLEAR_TASK clears the task, so HomeActivity starts
                                // as its only activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setClass(GalleryPrintActivity.this, HomeActivity.class);
                                intent.putExtra("photo_path", resultUri.getPath());
                                startActivity(intent);
                                finish();
                            }
                        });
                        Bitmap resultBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                        String cropPath = resultUri.getPath();
                        task.saveAsJpeg(resultBitmap, cropPath, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCropFailure(Throwable t) {
                // A failed crop only removes the print progress dialog; no message appears and no
                // editor opens.
                dismissProgress();
            }
        }, 0, mode == 6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before super.onActivityResult runs. Request codes 0 to 5 are
        // the ones used by onEditItemClicked and saveCroppedImage.
        if (resultCode == RESULT_CANCELED)
            return;
        Bundle bundle;
        switch (requestCode) {
            case 0:
                if (data != null) {
                    bundle = data.getExtras();
                    // The presenter takes the returned path, resets the crop view and loads the
                    // new file; a result without data is skipped.
                    presenter.handleResultBundle(bundle);
                }
                break;
            case 1:
                if (data != null) {
                    bundle = data.getExtras();
                    presenter.handleResultBundle(bundle);
                }
                break;
            case 2:
                if (data != null) {
                    bundle = data.getExtras();
                    presenter.handleResultBundle(bundle);
                }
                break;
            case 3:
                if (data != null) {
                    bundle = data.getExtras();
                    presenter.handleResultBundle(bundle);
                }
                break;
            case 4:
                if (data != null) {
                    bundle = data.getExtras();
                    presenter.handleResultBundle(bundle);
                }
                break;
            case 5:
                if (data != null) {
                    bundle = data.getExtras();
                    presenter.handleResultBundle(bundle);
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEditItemClicked(int position) {
        AppLogger.logError("PrintPreviewActivity", "Position: " + position);
        switch (position) {
            case 0:
                Bundle bundle0 = new Bundle();
                bundle0.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent intent0 = new Intent();
                intent0.setClass(GalleryPrintActivity.this, OrientationViewActivity.class);
                intent0.putExtras(bundle0);
                startActivityForResult(intent0, 0);
                break;
            case 1:
                Bundle bundle1 = new Bundle();
                bundle1.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent intent = new Intent();
                intent.setClass(GalleryPrintActivity.this, AdjustViewActivity.class);
                intent.putExtras(bundle1);
                startActivityForResult(intent, 1);
                break;
            case 2:
                Bundle bundle2 = new Bundle();
                bundle2.putString("ARG_RES_PATH", presenter.getImageUri().toString());
                Intent intent2 = new Intent();
                intent2.setClass(GalleryPrintActivity.this, FilterActivity.class);
                intent2.putExtras(bundle2);
                startActivityForResult(intent2, 2);
                break;
            case 3: {
                Bundle bundle = new Bundle();
                bundle.putString("ARG_RES_PATH", presenter.getImageUri().getPath());

                Intent intent5 = new Intent(this, UI_FrameActivity.class);
                intent5.putExtras(bundle);
                startActivityForResult(intent5, 3);
                break;
            }
            case 4: {
                Bundle bundle = new Bundle();
                bundle.putString("ARG_RES_PATH", presenter.getImageUri().getPath());

                Intent intent5 = new Intent(this, UI_StickerActivity.class);
                intent5.putExtras(bundle);
                startActivityForResult(intent5, 4);
                break;
            }
            case 5: {
                Bundle bundle = new Bundle();
                bundle.putString("ARG_RES_PATH", presenter.getImageUri().getPath());

                Intent intent5 = new Intent(this, UI_TextActivity.class);
                intent5.putExtras(bundle);
                startActivityForResult(intent5, 5);
                break;
            }
        }
    }

    /**
     * The presenter shows these dialogs for printer failure codes; this button only removes the
     * print progress dialog.
     */
    void showDialogM008() {
        MessageDialog m008Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M008_00)
                .setNegativeButtonResId(R.string.M008_01, (dialog, which) -> dismissProgress())
                .create();
        // Every message dialog uses the same fragment tag "dialog".
        m008Dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shown for device event 12699; its button has no listener and no progress dialog is touched.
     */
    void showDialogM042() {
        MessageDialog m042Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M042_00)
                .setPositiveButtonResId(R.string.M042_01, null)
                .create();
        m042Dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * instanceof is false for a missing fragment, so this does nothing when no progress dialog is
     * showing.
     */
    void dismissProgress() {
        Fragment progressFrag = getSupportFragmentManager().findFragmentByTag("progressbar");
        if (progressFrag instanceof LoadingDialog) {
            LoadingDialog loading = (LoadingDialog) progressFrag;
            loading.dismissAllowingStateLoss();
        }
    }

    void showDialogM038() {
        MessageDialog m038Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M038_00)
                .setPositiveButtonResId(R.string.M038_01, (dialog, which) -> dismissProgress())
                .create();
        m038Dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The button listener is empty; when shown from handlePrinterStatus, that method removes the
     * progress dialog itself.
     */
    void showDialogM007() {
        MessageDialog m007Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M007_00)
                .setNegativeButtonResId(R.string.M007_01, (dialog, which) -> {
                })
                .create();
        m007Dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The positive button retries through checkPrinterStatus, which shows a new progress dialog
     * and sends the status query again.
     */
    void showDialogM002() {
        MessageDialog m002Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M002_00)
                .setNegativeButtonResId(R.string.M002_02, (dialog, which) -> {
                })
                .setPositiveButtonResId(R.string.M002_01, (dialog, which) -> presenter.checkPrinterStatus())
                .create();
        m002Dialog.show(getSupportFragmentManager(), "dialog");
    }

    void showDialogM029() {
        MessageDialog m029Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M029_00)
                .setNegativeButtonResId(R.string.M029_01, (dialog, which) -> dismissProgress())
                .create();
        m029Dialog.show(getSupportFragmentManager(), "dialog");
    }

    void showDialogM039() {
        MessageDialog m039Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M039_00)
                .setNegativeButtonResId(R.string.M039_01, (dialog, which) -> dismissProgress())
                .create();
        m039Dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shown when the status reply carries device state 0x0a; its button removes the progress
     * dialog.
     */
    void showDialogM046() {
        MessageDialog m046Dialog = new MessageDialog.MessageDialogBuilder(GalleryPrintActivity.this)
                .setMessageResId(R.string.M046_00)
                .setNegativeButtonResId(R.string.M046_01, (dialog, which) -> dismissProgress())
                .create();
        m046Dialog.show(getSupportFragmentManager(), "dialog");
    }

}
