package com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;

/**
 * Controller which handles detailed actions for {@code StickerEditFragment}.
 */
public class StickerActionHandler {
    /**
     * Creates a new controller for {@code StickerEditFragment}.
     *
     * @param activity Activity which holds the fragment.
     * @param fragment The fragment being controlled.
     * @param extras Parameters of this editing task.
     */
    StickerActionHandler(Activity activity,
                         StickerEditFragment fragment,
                         Bundle extras) {
        //Set up private members.
        this.activity = activity;
        this.fragment = fragment;
        this.args = extras;
    }

    /**
     * Performs additional initialization, which is independent of
     * construction.
     */
    public void initialize() {
        //Check if fragment arguments are valid.
        if (this.args != null) {
            //If landscape, adjust ratio.
            if (PhotoManager.getInstance().getWidth() >
                    PhotoManager.getInstance().getHeight()) {
                // A landscape photo uses a 1664:1056 drawing area, about 1.58 wide per unit of
                // height.
                this.fragment.applyText("1664:1056");
            }
            //Otherwise, adjust ratio.
            else {
                // Square photos, where width equals height, also fall here and get the portrait
                // ratio 1056:1664.
                this.fragment.applyText("1056:1664");
            }
            //Add sticker.
            this.fragment.addSticker(
                    args.getString("ARG_RES_PATH"));
        }
    }

    /**
     * Closes the sticker picking task.
     */
    void goBack() {
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        this.activity.onBackPressed();
    }

    /**
     * Directs menu item selection to appropriate functions.
     *
     * @param itemId The id of the selected item.
     * @return Whether the given id is handled.
     */
    boolean handleMenuItem(int itemId) {
        switch (itemId) {
            // The dialog check also prevents repeated saves: while the dialog is visible, another
            // tap saves nothing.
            case R.id.item_ok:
                //Show the loading dialog.
                if (this.fragment.showDialogIfNotVisible()) {
                    //Calculate temporary file path.
                    String path = activity.getExternalCacheDir()
                            + "/TempPhoto.tmp";
                    //Save image asynchronously.
                    AsyncImageSaver task = new AsyncImageSaver(result -> {
                        if (result) {
                            StickerActionHandler.this.returnResult(path);
                        } else {
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    });
                    // The file name is fixed, so every save overwrites the previous TempPhoto.tmp.
                    // returnResult runs only from the saver callback, after writing finishes.
                    task.saveAsPng(this.fragment.exportBitmap(), path);
                }
                // Returns true even when nothing was saved because the dialog was already visible.
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the new image file path back to the calling activity.
     *
     * @param path New temporary path where the image is stored.
     */
    private void returnResult(String path) {
        //Compose the new image path.
        Bundle data = new Bundle();
        // The key matches the one initialize reads, so the caller can pass this path straight back
        // in.
        data.putString("ARG_RES_PATH", path);
        // setResult only passes this intent's extras to the caller; GalleryPrintActivity is not
        // started here.
        Intent result = new Intent(this.fragment.getActivity(), GalleryPrintActivity.class);
        result.putExtras(data);
        // The result must be set before finish so the caller receives it.
        this.activity.setResult(Activity.RESULT_OK, result);
        //Finish activity and inform result.
        this.activity.finish();
    }

    /**
     * Task holding this controller.
     */
    private Activity activity;
    /**
     * Stores extra information of the start intent of the editing task.
     */
    private Bundle args;
    /**
     * Fragment controlled by this handler.
     */
    private StickerEditFragment fragment;
}
