/*
 * Shows a chosen photo in a uCrop view under a mask overlay, lets the user pick an ID photo layout
 * from a horizontal bar, then crops, lays out and passes the result to GalleryPrintActivity.
 * onCreate sets the layout and builds an IdEditInitializer, which calls initViews and then
 * loadImage. Each slow step shows a LoadingDialog that is found again by its tag when done:
 * loadImageProgress closes in onLoadComplete, and progressbar closes after the layout task returns
 * or the crop fails. The adapter's selected position picks the layout that ImageLayoutTask
 * applies.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.credentials.ideditview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.IdEditAdapter;
import com.huawei.cv80.printer_huawei.abroad.e.UriCallback;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;
import com.huawei.cv80.printer_huawei.abroad.image.ImageLayoutTask;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

public class IdEditViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private UCropView cropView;
    private OverlayView overlayView;
    private GestureCropImageView cropImageView;
    private RecyclerView recyclerView;
    /**
     * Supplies the selected position handed to ImageLayoutTask when cropping.
     */
    private IdEditAdapter editorBarAdapter;
    /**
     * Kept so onDestroy can clear its references to this activity and the bundle.
     */
    private IdEditInitializer initializer;

    @Override
    protected void onResume() {
        super.onResume();

        ImageUtils.configureWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_edit);

        Bundle bundle = getIntent().getExtras();
        // Must follow setContentView, because the initializer looks up views through
        // initViews straight away.
        initializer = new IdEditInitializer(this, bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cropView is set by initViews, which the initializer's constructor runs during onCreate,
        // so it is assigned by the time onDestroy runs.
        initializer.clear();
        cropView.resetCropImageView();
    }

    /**
     * IdEditInitializer calls this before loadImage, so cropImageView and overlayView already
     * exist when the image URI is set.
     */
    protected void initViews() {
        final Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.inflateMenu(R.menu.menu_id_edit_toolbar);
        myToolbar.setOnMenuItemClickListener(this);
        // Navigation goes through onBackPressed, so the slide transition is applied here too.
        myToolbar.setNavigationOnClickListener(view -> this.onBackPressed());

        recyclerView = findViewById(R.id.idEditorBar);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
        editorBarAdapter = new IdEditAdapter(this, recyclerView);

        recyclerView.setLayoutManager(linearLayoutManager);
        editorBarAdapter.setOnItemClickListener(new IdEditAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Eight positions share five masks; for example, a click on 5 shows the same type
                // 2 mask as a click on 1. Any other position keeps the current mask.
                switch (position) {
                    case 0:
                    case 2:
                        overlayView.setMaskResource(R.drawable.gallery_passport_type_1);
                        break;
                    case 1:
                    case 5:
                        overlayView.setMaskResource(R.drawable.gallery_passport_type_2);
                        break;
                    case 3:
                        overlayView.setMaskResource(R.drawable.gallery_passport_type_3);
                        break;
                    case 4:
                    case 7:
                        overlayView.setMaskResource(R.drawable.gallery_passport_type_4);
                        break;
                    case 6:
                        overlayView.setMaskResource(R.drawable.gallery_passport_type_5);
                        break;
                }
                // Posted rather than run at once, so the fit happens on a later pass of the main
                // thread after the mask change. The false argument asks for no animation.
                overlayView.post(new Runnable() {
                    @Override
                    public void run() {
                        cropImageView.setImageToWrapCropBounds(false);
                    }
                });
            }
        });
        recyclerView.setAdapter(editorBarAdapter);

        cropView = findViewById(R.id.idEditUCropView);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Only pinch scaling is on; rotation and double-tap zoom are off, so the image can only be
        // moved and scaled under the mask.
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        cropImageView.setDoubleTapEnable(false);
        cropImageView.setTransformImageListener(transformListener);

        //init overlay view
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask, null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        overlayView.setDimmedColor(getColor(R.color.white));
        overlayView.setOverlayType(1);
        // Same mask as bar position 0, so the first view agrees with the first bar item.
        overlayView.setMaskResource(R.drawable.gallery_passport_type_1);

        TextView idEditTV = findViewById(R.id.idEditTextView);
        // widthPixels / 25 is integer division, e.g. 1080 and 1079 both give 43 before pxToSp.
        idEditTV.setTextSize(DensityUtils.pxToSp(this, this.getResources().getDisplayMetrics().widthPixels / 25));
    }


    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {

        }

        // Fades the crop view in and closes the dialog that loadImage opened; the lookup depends
        // on the loadImageProgress tag matching.
        @Override
        public void onLoadComplete() {
            Animation anim = AnimationUtils.loadAnimation(IdEditViewActivity.this.getApplicationContext(), R.anim.ucrop_fade_in);

            anim.setAnimationListener(new Animation.AnimationListener() {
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

            IdEditViewActivity.this.cropView.startAnimation(anim);
            LoadingDialog editorLD = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            editorLD.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Any load failure closes the screen, just as a null input or a throwing setImageUri
            // does in loadImage.
            IdEditViewActivity.this.finish();
        }
    };

    protected void loadImage(Uri inputUri, Uri outputUri) {
        LoadingDialog editorLD = new LoadingDialog();
        // Shown before loading starts and dismissed by tag in onLoadComplete.
        editorLD.show(getSupportFragmentManager(), "loadImageProgress");
        if (inputUri != null) {
            try {
                // uCrop decodes the image in the background; success or failure comes back through
                // transformListener.
                cropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.item_id_edit: {
                cropAndPreview();
                consumed = false;
            }
            break;
        }
        return consumed;
    }

    /**
     * Saves the crop as JPEG at quality 100, then runs ImageLayoutTask on the saved file with the
     * selected layout position. The progressbar dialog opened here is closed by tag in the layout
     * callback, or directly when the crop fails.
     */
    public void cropAndPreview() {
        LoadingDialog progressbar = new LoadingDialog();
        progressbar.show(getSupportFragmentManager(), "progressbar");

        cropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                // The offsets and image size are unused; only resultUri goes on to the layout
                // task.
                new ImageLayoutTask(IdEditViewActivity.this, new UriCallback() {
                    @Override
                    public void onUriReceived(Uri layoutedUri) {
                        LoadingDialog progressbar = (LoadingDialog) IdEditViewActivity.this.getSupportFragmentManager().findFragmentByTag("progressbar");
                        progressbar.dismissAllowingStateLoss();
                        // No layout (the crop didn't decode): the screen stays, as after a failed crop.
                        if (layoutedUri == null) {
                            return;
                        }

                        //update UI component
                        Bundle b = new Bundle();
                        // ARG_RES_PATH is the key the initializers read, so the next screen gets
                        // the file path of the laid-out image.
                        b.putString("ARG_RES_PATH", layoutedUri.getPath());
                        Intent intent = new Intent(IdEditViewActivity.this, GalleryPrintActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }, editorBarAdapter.getSelectedPosition()).execute(resultUri);
            }

            @Override
            public void onCropFailure(Throwable t) {
                // The dialog closes and the screen stays open, so the user can crop again.
                progressbar.dismissAllowingStateLoss();
            }
        });
    }
}
