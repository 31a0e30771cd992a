/*
 * Prepares an IdEditViewActivity at construction. Views are set up first; then the ARG_RES_PATH
 * path from the bundle is wrapped as a file URI and loaded, with editImage.tmp in the external
 * cache as output. A missing bundle or path passes a null URI, which makes the activity finish.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.credentials.ideditview;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class IdEditInitializer {

    private IdEditViewActivity activity;
    private Bundle bundle;

    public IdEditInitializer(IdEditViewActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;

        initialize();
    }

    private void initialize() {
        activity.initViews();
        loadImage();
    }

    private void loadImage() {
        Uri uri = null;
        String path = null;

        if (bundle != null) {
            path = bundle.getString("ARG_RES_PATH");
        }
        if (path != null) {
            uri = Uri.fromFile(new File(path));
        }
        Uri output = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));

        activity.loadImage(uri, output);
    }

    public void clear() {
        bundle = null;
        activity = null;
    }
}
