/*
 * Reads the input path from the extras, builds the input and output file URIs, and starts the crop
 * activity's view setup and image load, all from the constructor.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.crop;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

class CardCropLoader {

    private CardCropActivity activity;
    private Bundle extras;

    CardCropLoader(CardCropActivity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;
        loadInput();
    }

    private void loadInput() {
        // Views must exist before loadImage, which uses the crop image view.
        activity.initViews();

        String filePath = null;

        if (extras != null) {
            filePath = extras.getString("ARG_RES_PATH");
        }

        // A missing extras bundle and a missing path both end here, which fails the activity's
        // onCreate.
        if (filePath == null) throw new RuntimeException("InputPath is null");

        Uri inputUri = Uri.fromFile(new File(filePath));
        // Every crop uses the same temporary file in the external cache directory.
        Uri outputUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));

        activity.loadImage(inputUri, outputUri);
    }
}
