/*
 * Lets the user scale, but not rotate, a picture under a card-shaped mask and save the framed part
 * as a JPEG. A loading dialog tagged "loadImageProgress" stays up from loadImage until the
 * transform listener reports the load. The listener then fades the view in and scales the picture
 * to cover the crop view. The toolbar's next item runs saveCroppedImage, which shows a second
 * dialog tagged "progressbar" and finishes with RESULT_OK once the crop is written. A failed load
 * or a null input closes the screen without a result.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit.CardEditActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

/**
 * Crop screen for a business card picture. Startup order: onCreate sets the layout, and the
 * CardCropLoader constructor then calls initViews to wire the views before it calls
 * loadImage. The cropped path goes back as "ARG_RES_PATH".
 */
public class CardCropActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private CardCropLoader loader;

    /**
     * Set as the crop image view's transform listener in initViews; the rotate and scale callbacks
     * do nothing.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentX) {

        }

        @Override
        public void onScale(float currentY) {

        }

        @Override
        public void onLoadComplete() {

            // Starts the fade-in on the crop view, and at its start sets the view's alpha straight
            // to 1 so it is fully opaque from the first frame of the fade.
            final Animation cropViewAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ucrop_fade_in);
            cropViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cropView.startAnimation(cropViewAnimation);
            // This tag matches the dialog loadImage shows before it sets the image URI, so the
            // lookup relies on loadImage having run first.
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            dialog.dismissAllowingStateLoss();

            // Posted, even with zero delay, so the scaling runs in a later UI-thread message
            // rather than inside this callback.
            cropImageView.postDelayed(() -> {
                float scale = cropImageView.getCurrentScale();
                Bitmap bitmap = cropImageView.getViewBitmap();

                // Each ratio compares the view size with the displayed bitmap size, which is the
                // bitmap size times the current scale. Taking the larger ratio makes the picture
                // cover the view on both axes. Example: a 1080x600 view and a 2000x1000 bitmap at
                // scale 0.54 shows 1080x540, giving 1.0 and about 1.11, so the picture grows to
                // 1200x600.
                float minScale = (float)cropView.getWidth() / (scale * bitmap.getWidth());
                float fillScale = (float)cropView.getHeight() / (scale * bitmap.getHeight());
                float targetScale = Math.max(minScale, fillScale);

                // Scales relative to the current scale and around the centre of the crop frame, so
                // the frame stays on the same part of the picture.
                cropImageView.postScale(targetScale, overlayView.getCropViewRect().centerX(), overlayView.getCropViewRect().centerY());
            }, 0);
        }

        @Override
        public void onLoadFailure(Exception e) {
            // A load failure closes the screen without setting a result.
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation.
        ImageUtils.configureWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_crop);

        Bundle extras = getIntent().getExtras();
        // The loader's constructor does all setup at once, so the views are wired and loading has
        // begun before onCreate returns. A missing "ARG_RES_PATH" extra throws from here.
        loader = new CardCropLoader(this, extras);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide transition after the default back handling has run.
        ActivityTransition.slideInFromLeft(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_card_next:
                // Returns false even after starting the save; the crop callback closes the screen
                // later.
                saveCroppedImage();
                return false;
            default:
                return false;
        }
    }

    protected void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_card_crop_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        cropView = findViewById(R.id.idEditUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();
        // Only pinch scaling is allowed; rotation and double-tap zoom are off.
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        cropImageView.setDoubleTapEnable(false);
        cropImageView.setTransformImageListener(transformListener);
        overlayView.setDimmedColor(getResources().getColor(R.color.white,null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        overlayView.setDimmedColor(getColor(R.color.transparent));
        overlayView.setOverlayType(2);
        overlayView.setMaskResource(R.drawable.gallery_namecard);
    }

    protected void loadImage(Uri inputUri, Uri outputUri) {
        // The dialog is shown before the URI check, and only onLoadComplete dismisses it; the
        // finish paths here do not.
        new LoadingDialog().show(getSupportFragmentManager(),"loadImageProgress");
        if (inputUri != null) {
            try {
                // The outcome arrives later through transformListener's onLoadComplete or
                // onLoadFailure.
                cropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    public void saveCroppedImage() {
        new LoadingDialog().show(getSupportFragmentManager(),"progressbar");
        // Crops asynchronously at JPEG quality 100 into the output URI that was given to
        // setImageUri.
        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                dialog.dismissAllowingStateLoss();
                // Only the file path of the saved crop is returned.
                String resultString = resultUri.getPath();
                Bundle args = new Bundle();
                args.putString("ARG_RES_PATH", resultString);
                // The intent names CardEditActivity, but as a result intent it only carries the
                // extras back to whichever activity started this one.
                Intent resultIntent = new Intent(CardCropActivity.this, CardEditActivity.class);
                resultIntent.putExtras(args);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onCropFailure(Throwable t) {
                // On failure only the dialog closes; the screen stays open so the user can save
                // again.
                LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("progressbar");
                dialog.dismissAllowingStateLoss();
            }
        });
    }
}
