/*
 * Prepares an AdjustViewActivity at construction. setupViews runs first so the crop view exists;
 * then the ARG_RES_PATH string is parsed directly with Uri.parse and loaded, with editImage.tmp in
 * the external cache as output. A missing bundle or path gives a null URI, which makes the
 * activity finish.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.adjustview;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class AdjustViewInitializer {

    private AdjustViewActivity activity;
    private Bundle bundle;
    private Uri uri;

    public AdjustViewInitializer(AdjustViewActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
        initialize();
    }

    private void initialize(){
        activity.setupViews();
        loadImage();
    }

    private void loadImage(){
        String path = null;

        if(bundle!=null){
            path = bundle.getString("ARG_RES_PATH");
        }
        if(path!=null){
            uri = Uri.parse(path);
        }else{
            uri = null;
        }
        // The output file is the same one saveAdjustedImage saves to and returns.
        Uri output = Uri.fromFile(new File(activity.getExternalCacheDir()+ "/editImage.tmp"));
        activity.loadImage(uri, output);
    }



}
