/*
 * Lets the user straighten, turn and mirror a photo in a uCrop view, then returns the result as a
 * file path. AdjustViewInitializer calls setupViews and then loadImage during onCreate. The image
 * fades in, and imageLoaded turns true only when that animation ends; this flag gates saving and
 * seek bar rotation. Quarter turns, flips and the fine angle change the view directly, while
 * rotationAngle and the two flip flags record enough for reset to undo them. Saving snapshots the
 * view's drawing cache, writes it to editImage.tmp at the PhotoManager size and sets that path as
 * the activity result.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.adjustview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.e.Callback;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;
import com.huawei.cv80.printer_huawei.abroad.image.ImageSaveTask;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.widget.CenterSeekBar;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

public class AdjustViewActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener{


    private UCropView cropView;
    private GestureCropImageView cropImageCropView;
    private OverlayView overlayView;
    private TextView resetButton;
    private CenterSeekBar rotateSeekBar;
    /**
     * Toggled on each flip along that bitmap axis. Reset flips again along each set axis, because
     * a second flip along the same axis restores the bitmap.
     */
    private boolean flippedHorizontally = false;
    private boolean flippedVertically = false;
    /**
     * False until the fade-in ends, and again for the length of a reset; while false, saving and
     * seek bar rotation are ignored.
     */
    private boolean imageLoaded = false;
    /**
     * Holds 0, 90, 180 or 270. Only the rotate button advances it and reset sets it to 0, so seek
     * bar angles are not counted here.
     */
    private int rotationAngle = 0;
    private AdjustViewInitializer initializer;

    @Override
    protected void onResume() {
        super.onResume();

        ImageUtils.configureWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_view);

        Bundle bundle = getIntent().getExtras();
        initializer = new AdjustViewInitializer(this, bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()){
            case R.id.item_adjust:
                // Before the image has faded in, the click is still consumed but nothing is saved.
                if(imageLoaded){
                    saveAdjustedImage();
                }
                consumed=true;
                break;
        }
        return consumed;
    }

    /**
     * The intent only carries the path back through setResult; this activity does not start
     * GalleryPrintActivity itself.
     */
    private void returnResultAndFinish(String path)
    {
        Bundle b = new Bundle();
        b.putString("ARG_RES_PATH", path);
        Intent intent = new Intent(this, GalleryPrintActivity.class);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void saveAdjustedImage(){
        // White fills the cache wherever the view draws nothing behind the image.
        cropImageCropView.setDrawingCacheBackgroundColor(this.getColor(R.color.white));
        cropImageCropView.setDrawingCacheEnabled(true);

        // The snapshot is what the view shows, including rotation, scale and flips.
        Bitmap bitmap = Bitmap.createBitmap(cropImageCropView.getDrawingCache());
        // Writes to the same cache path the initializer gives uCrop as output, overwriting it with
        // the adjusted image at the PhotoManager width and height.
        ImageSaveTask imageSaveTask = new ImageSaveTask(getExternalCacheDir()+ "/editImage.tmp", PhotoManager.getInstance().getWidth(), PhotoManager.getInstance().getHeight(), new Callback(){
            @Override
            public void onDone() {
                // The cache is released only after the save has finished, then the path is
                // returned.
                cropImageCropView.destroyDrawingCache();
                cropImageCropView.setDrawingCacheEnabled(false);
                returnResultAndFinish(getExternalCacheDir() + "/editImage.tmp");
            }
        });
        imageSaveTask.execute(bitmap);
    }

    /**
     * AdjustViewInitializer calls this before loadImage. resetButton and rotateSeekBar are
     * assigned here, before any click handler can use them.
     */
    protected  void setupViews(){
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.inflateMenu(R.menu.menu_adjust_view_toolbar);
        myToolbar.setOnMenuItemClickListener(this);
        myToolbar.setNavigationOnClickListener(view -> this.onBackPressed());

        //rotate button setting
        TextView rotateButton = findViewById(R.id.rotateButton);
        rotateButton.setTextSize(DensityUtils.pxToSp(this, this.getResources().getDisplayMetrics().widthPixels/ 25));
        rotateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gallery_rotate_rotate,0,0);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rotationAngle counts up by 90 while the view turns by -90; for example, 270 plus
                // 90 wraps to 0.
                rotationAngle += 90;
                rotationAngle %= 360;
                cropImageCropView.postRotate(-90.0f);
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        //flip button setting
        TextView flipButton = findViewById(R.id.flipButton);
        flipButton.setTextSize(DensityUtils.pxToSp(this, this.getResources().getDisplayMetrics().widthPixels/ 25));
        flipButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gallery_rotate_mirror,0,0);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an odd number of quarter turns, the bitmap's axes are swapped on screen,
                // so a vertical bitmap flip shows as a left-right mirror. Each flip is recorded
                // against the bitmap axis it used.
                switch (rotationAngle) {
                    case 0:
                    case 180:
                        applyFlip(true, false);
                        flippedHorizontally = !flippedHorizontally;
                        break;
                    case 90:
                    case 270:
                        applyFlip(false, true);
                        flippedVertically = !flippedVertically;
                        break;
                }
                resetButton.setVisibility(View.VISIBLE);
            }
        });

        //reset text view setting
        resetButton = findViewById(R.id.resetTextView);
        resetButton.setTextSize(DensityUtils.pxToSp(this, this.getResources().getDisplayMetrics().widthPixels/ 25));
        resetButton.setTextColor(this.getColor(R.color.colorAccent));
        resetButton.setVisibility(View.INVISIBLE);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imageLoaded is dropped during the undo, so seek bar callbacks and saves are
                // ignored until it finishes.
                imageLoaded = false;
                // Rotating by the negative current angle brings the view back to 0 degrees, which
                // undoes both quarter turns and seek bar angles.
                cropImageCropView.postRotate(-cropImageCropView.getCurrentAngle());
                // The factor min/current returns the view to the minimum scale around the crop
                // frame centre; for example, a current scale of 2.0 with a minimum of 1.0 gives
                // 0.5.
                cropImageCropView.postScale(cropImageCropView.getMinScale()/cropImageCropView.getCurrentScale(),overlayView.getCropViewRect().centerX(), overlayView.getCropViewRect().centerY());
                // Flipping again along each recorded axis undoes the earlier flips; nothing
                // happens when neither flag is set.
                applyFlip(flippedHorizontally, flippedVertically);
                cropImageCropView.setImageToWrapCropBounds(false);
                imageLoaded = true;
                flippedHorizontally = false;
                flippedVertically = false;
                rotationAngle = 0;
                rotateSeekBar.resetProgress();
                resetButton.setVisibility(View.INVISIBLE);
            }
        });

        //rotate seek bar setting
        rotateSeekBar = findViewById(R.id.rotateSeekBar);
        rotateSeekBar.setProgress(47);
        rotateSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateSeekBar.setProgress(47);
            }
        }, 50);
        rotateSeekBar.setOnSeekBarChangeListener(new CenterSeekBar.OnCenterSeekBarListener() {
            @Override
            public void onProgressDelta(SeekBar seekBar, int progressDelta, boolean fromUser) {
                // Only user drags after loading rotate the image, by the negative delta in
                // degrees, as the rotate button does. rotationAngle is not changed, so the flip
                // axis still follows the quarter-turn count only.
                if(imageLoaded && fromUser) {
                    cropImageCropView.postRotate(-progressDelta);
                    resetButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTracking(SeekBar seekBar) {

            }

            @Override
            public void onStopTracking(SeekBar seekBar) {

            }
        });

        //setup crop view
        setupCropView();
    }

    private void setupCropView(){
        cropView = findViewById(R.id.adjustUCropView);
        cropImageCropView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageCropView.setScaleEnabled(true);
        cropImageCropView.setRotateEnabled(false);
        cropImageCropView.setDoubleTapEnable(false);
        cropImageCropView.setNeedWrapCropBounds(false);
        cropImageCropView.setTransformImageListener(transformListener);

        // A height equal to the width counts as portrait. The two ratios are reciprocals, so the
        // frame keeps the same shape turned a quarter turn.
        if(PhotoManager.getInstance().getHeight() >= PhotoManager.getInstance().getWidth()) {
            cropImageCropView.setTargetAspectRatio(0.63461536F);
        }else{
            cropImageCropView.setTargetAspectRatio(1.5757576F);
        }

        //init overlay view
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_default_mask,  null));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(true);
        overlayView.setCropGridColor(this.getColor(R.color.ucrop_grid));
        overlayView.setCropFrameColor(this.getColor(R.color.ucrop_grid));
    }

    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {

        }

        // Closes the load dialog at once by its tag, but imageLoaded becomes true only when the
        // 200 ms fade ends.
        @Override
        public void onLoadComplete() {
            Animation anim = AnimationUtils.loadAnimation(AdjustViewActivity.this.getApplicationContext(), R.anim.ucrop_fade_in);
            anim.setDuration(200);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.animate().alpha(1).setDuration(0).setInterpolator(new AccelerateInterpolator());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageLoaded = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            AdjustViewActivity.this.cropView.startAnimation(anim);
            LoadingDialog editorLD = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("loadImageProgress");
            editorLD.dismissAllowingStateLoss();
        }

        @Override
        public void onLoadFailure(Exception e) {
            // A failed load closes the screen without setting a result.
            AdjustViewActivity.this.finish();
        }
    };



    /**
     * Shows the loadImageProgress dialog that onLoadComplete closes. A null URI or a throwing
     * setImageUri finishes the screen instead.
     */
    protected void loadImage(Uri inputUri, Uri outputUri){
        LoadingDialog editorLD = new LoadingDialog();
        editorLD.show(getSupportFragmentManager(), "loadImageProgress");
        if(inputUri != null) {
            try{
                cropImageCropView.setImageUri(inputUri, outputUri);
            }catch (Exception e){
                finish();
            }

        } else{
            finish();
        }
    }

    /**
     * Mirrors the view's current bitmap with a -1 scale on each chosen axis and shows the copy.
     * The old bitmap is recycled, so it must not be used afterwards. Nothing happens when both
     * flags are false or the view has no bitmap.
     */
    private void applyFlip(boolean isFlipH, boolean isFlipV) {
        if(isFlipH || isFlipV) {
            Bitmap src = cropImageCropView.getViewBitmap();
            if (src != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(isFlipH ? -1.0f : 1.0f, isFlipV ? -1.0f : 1.0f);
                Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                src.recycle();
                cropImageCropView.setImageBitmap(flipped);
            }
        }
    }
}
