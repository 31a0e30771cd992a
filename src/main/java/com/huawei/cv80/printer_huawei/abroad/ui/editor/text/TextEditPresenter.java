/*
 * Drives the text editor screen for TextEditorFragment. On start it sizes the canvas to the
 * photo's orientation and loads the photo and the default text. On OK it saves the canvas as a PNG
 * in the external cache and finishes the activity with that path. The fragment must call
 * initialize after its view exists, since every step there works on views.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;

public class TextEditPresenter {
    private Activity activity;
    private TextEditorFragment fragment;
    private Bundle args;

    TextEditPresenter(Activity activity, TextEditorFragment fragment, Bundle args) {
        this.activity = activity;
        this.fragment = fragment;
        this.args = args;
    }

    /**
     * Does nothing when args is null; ARG_RES_PATH carries the photo path.
     */
    public void initialize() {
        if (args != null) {
            int photoWidth = PhotoManager.getInstance().getWidth();
            int photoHeight = PhotoManager.getInstance().getHeight();

            // Only a strictly wider photo gets the wide ratio: 4000x3000 gives "1664:1056", while
            // 3000x3000 or 3000x4000 gives "1056:1664".
            if (photoWidth > photoHeight) {
                fragment.setAspectRatio("1664:1056");
            } else {
                fragment.setAspectRatio("1056:1664");
            }

            fragment.applyTextFont(args.getString("ARG_RES_PATH"));
            fragment.resetText();
        }
    }

    void onBack() {
        activity.onBackPressed();
    }

    /**
     * Returns true only for item_ok, even when no save starts, so the toolbar treats that tap as
     * handled.
     */
    boolean handleMenuItem(int itemId) {
        boolean ret = false;
        switch (itemId) {
            case R.id.item_ok:
                // showDialog returns false when the loading dialog is already up, which keeps a
                // second tap from starting a second save.
                if (fragment.showDialog()) {

                    final String savePath = activity.getExternalCacheDir() + "/TempPhoto.tmp";

                    // On success savePath is reported; a failed save finishes with a cancelled result.
                    AsyncImageSaver.ResultCallback listener = ok -> {
                        if (ok) {
                            finishWithResult(savePath);
                        } else {
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    };
                    new AsyncImageSaver(listener).saveAsPng(fragment.getBitmap(), savePath);
                }

                ret = true;
                break;
        }
        return ret;
    }

    private void finishWithResult(String filePath) {
        Bundle result = new Bundle();
        result.putString("ARG_RES_PATH", filePath);
        // setResult sends this intent back to the caller, and its target class and extras travel
        // with it.
        Intent intent = new Intent(fragment.getActivity(), GalleryPrintActivity.class);
        intent.putExtras(result);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
