/*
 * Passes camera frames to native tracking with the context's calibration and preprocessor handles.
 * Those handles come from the context stored by initialize, so initialize must run before track.
 */
package com.drasarex.sdk.core;

public class Tracker extends Object {

    private Context mContext;

    protected Tracker(long self) {
        this.self = self;
    }

    public void initialize(Gallery gallery, Context context) {
        mContext = context;
        NativeInterface.trackerInitialize(this.self, gallery.getCPtr());
    }

    public int track(byte[] yuv, int w, int h, TargetInfo[] targetInfos) {
        return NativeInterface.track(this.self, mContext.cameraCalib, mContext.preprocessor, yuv, w, h, targetInfos);
    }
}
