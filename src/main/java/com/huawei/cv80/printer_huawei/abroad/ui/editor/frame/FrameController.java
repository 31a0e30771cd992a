/*
 * Connects the frame editing fragment to its host activity. initEditor sets the editor's aspect
 * ratio from PhotoManager's photo size and loads the launch image path into the fragment. On the
 * OK menu item, the fragment's result bitmap is saved as a PNG in the external cache. The saved
 * path is then returned to the caller with RESULT_OK, or the activity finishes with
 * RESULT_CANCELED when saving fails.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.frame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;

public class FrameController {

    private Activity activity;
    private FrameEditFragment editFragment;
    private Bundle launchArgs;

    FrameController(Activity activity, FrameEditFragment frag, Bundle launchArgs) {
        this.activity = activity;
        this.editFragment = frag;
        this.launchArgs = launchArgs;
    }

    public void initEditor() {

        // With no launch arguments, neither an aspect ratio nor a sticker is applied.
        if (launchArgs == null) return;
        // Only a strictly wider photo counts as landscape, so equal width and height get the
        // portrait ratio 1056:1664.
        boolean landscape = (PhotoManager.getInstance().getWidth() > PhotoManager.getInstance().getHeight());
        if(landscape){
            editFragment.applyTextConstraint("1664:1056");
        } else
            editFragment.applyTextConstraint("1056:1664");
        editFragment.addSticker(launchArgs.getString("ARG_RES_PATH"));
    }

    void goBack() {
        activity.onBackPressed();
    }

    boolean handleMenuItem(int id) {
        switch (id) {
            case R.id.item_ok:
                // showDialog returns false while the loading dialog is already visible, so a
                // repeated tap does not start a second save.
                if (editFragment.showDialog()) {
                    String destPath = activity.getExternalCacheDir() + "/TempPhoto.tmp";
                    // The callback gets whether the PNG was written and ends the activity either
                    // way.
                    new AsyncImageSaver(saved -> {
                        if (saved) {
                            returnResult(destPath);
                        } else {
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    }).saveAsPng(editFragment.getResultBitmap(), destPath);
                }
                return true;
        }
        // Any other menu id returns false so the toolbar does not treat it as handled.
        return false;
    }

    /**
     * The path goes back under ARG_RES_PATH, the same key initEditor reads from the launch
     * arguments.
     */
    private void returnResult(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_RES_PATH", path);
        Intent intent = new Intent(activity, GalleryPrintActivity.class);
        intent.putExtras(bundle);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
