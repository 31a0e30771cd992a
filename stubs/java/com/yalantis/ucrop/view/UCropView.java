// Stand-in for the unserved uCrop library: a frame holding the photo view and the crop frame over it.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class UCropView extends FrameLayout {
    private GestureCropImageView cropImageView;
    private final OverlayView overlayView;

    public UCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayView = new OverlayView(context);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        resetCropImageView();
    }

    public GestureCropImageView getCropImageView() {
        return cropImageView;
    }

    public OverlayView getOverlayView() {
        return overlayView;
    }

    /** The frame is laid out after the photo view, so the photo is fitted to it once both have their size. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) cropImageView.onImageSet();
    }

    /** Replaces the photo view with a fresh one, dropping the photo and its settings. */
    public void resetCropImageView() {
        if (cropImageView != null) removeView(cropImageView);
        cropImageView = new GestureCropImageView(getContext());
        cropImageView.overlay = overlayView;
        addView(cropImageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
