/*
 * Screen flow: onCreate sets up the toolbar and crop view and takes the starting orientation from
 * PhotoManager's stored size. It then loads the image behind a dialog, which the load callback
 * dismisses. Confirming crops to a JPEG behind a second dialog and finishes with RESULT_OK. A
 * failed load closes the screen with no result, while a failed crop only closes its dialog.
 * Dialogs are found again by their tags, so the strings passed to show and findFragmentByTag must
 * stay equal.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.orientationview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

/**
 * Lets the user turn the print frame between portrait and landscape and place the photo in it.
 * On confirm the framed part is saved, PhotoManager takes its size, and the path is returned
 * under "ARG_RES_PATH" like the other editors.
 */
public class OrientationViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private GestureCropImageView cropImageView;
    private boolean portrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orientation_view);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_filter_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        // The navigation click goes through onBackPressed, so the slide transition runs here too.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        UCropView cropView = findViewById(R.id.orientationUCropView);
        cropImageView = cropView.getCropImageView();
        // Rotation and double-tap gestures are turned off.
        cropImageView.setRotateEnabled(false);
        cropImageView.setDoubleTapEnable(false);
        cropImageView.setTransformImageListener(transformListener);
        // Same rule and ratios as GalleryPrintActivity.initCropView: height >= width is portrait.
        portrait = PhotoManager.getInstance().getHeight() >= PhotoManager.getInstance().getWidth();
        applyRatio();
        cropView.getOverlayView().setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        cropView.getOverlayView().setShowCropGrid(false);

        // Each tap flips the orientation and reapplies both the ratio and the output size.
        findViewById(R.id.orientationButton).setOnClickListener(v -> {
            portrait = !portrait;
            applyRatio();
        });

        String path = getIntent().getExtras().getString("ARG_RES_PATH");
        // onLoadComplete looks this dialog up by the tag loadImageProgress.
        new LoadingDialog().show(getSupportFragmentManager(), "loadImageProgress");
        try {
            // The cropped output goes to editImage.tmp in the external cache; if this call throws,
            // the activity closes with no result.
            cropImageView.setImageUri(Uri.parse(path), Uri.fromFile(new File(getExternalCacheDir() + "/editImage.tmp")));
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the ActivityTransition slide is applied after it.
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

    private void applyRatio() {
        // The ratio matches the output size: 1056/1664 ≈ 0.6346 for portrait and 1664/1056 ≈
        // 1.5758 for landscape, so the saved image keeps the frame's shape at its largest size.
        cropImageView.setTargetAspectRatio(portrait ? 0.63461536F : 1.5757576F);
        cropImageView.setMaxResultImageSizeX(portrait ? 1056 : 1664);
        cropImageView.setMaxResultImageSizeY(portrait ? 1664 : 1056);
    }

    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        // Dismissal allows state loss because loading can finish after the activity's state has
        // been saved.
        @Override
        public void onLoadComplete() {
            ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress")).dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // A failed load closes the screen without setting a result.
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Other items return false so they are handled elsewhere.
        if (item.getItemId() != R.id.item_ok) {
            return false;
        }
        // Both crop callbacks look this dialog up by the tag progressbar.
        new LoadingDialog().show(getSupportFragmentManager(), "progressbar");
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                // The print frame and the other editors choose their orientation from this size.
                PhotoManager.getInstance().setWidth(imageWidth);
                PhotoManager.getInstance().setHeight(imageHeight);
                ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
                Bundle b = new Bundle();
                b.putString("ARG_RES_PATH", resultUri.getPath());
                // The intent names GalleryPrintActivity, but as a result it only carries the path
                // back to whichever activity started this screen.
                Intent intent = new Intent(OrientationViewActivity.this, GalleryPrintActivity.class);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            }

            // Only the progress dialog closes, so the user stays on this screen and can confirm
            // again.
            @Override
            public void onCropFailure(Throwable t) {
                ((LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
            }
        }, 0, true);
        // Returning true marks the OK click as handled.
        return true;
    }
}
