/*
 * Runs native recognition on camera frames, using a gallery and the context's calibration, mask
 * and preprocessor handles. initialize must come first, because recognize reads the stored
 * context. Once the gallery holds 60 or more models, all of them are removed before recognizing.
 */
package com.drasarex.sdk.core;

public class Recognizer extends Object {

    private int maxModelCount = 60;

    private Context mContext;
    private Gallery mGallery;

    protected Recognizer(long self) {
        this.self = self;
    }

    public void initialize(Gallery gallery, Context context) {
        mGallery = gallery;
        mContext = context;
        NativeInterface.recognizerInitialize(this.self, gallery.getCPtr());
    }

    public int recognize(byte[] yuv, int w, int h, TargetInfo[] infos) {
        if(mGallery != null){
            if(mGallery.getModelCount() >= maxModelCount){
                removeAllModel();
            }
        }
        return NativeInterface.recognize(this.self, mContext.cameraCalib, mContext.mask, mContext.preprocessor, yuv, w, h, infos);
    }

    private void removeAllModel(){
        NativeInterface.removeAllModels(mGallery.getCPtr());
    }
}
