/*
 * Wraps a native gallery of recognition models. It is initialized with algorithm choices, filled
 * from model files and then realized. A single ModelInfo instance is reused, so getModelInfo fills
 * and returns the same object on every call.
 */
package com.drasarex.sdk.core;

public class Gallery extends Object {

    /**
     * Shared output buffer for getModelInfo, overwritten by each later call.
     */
    ModelInfo modelInfo;

    protected Gallery(long self) {
        this.self = self;
        this.modelInfo = new ModelInfo();
    }

    public void initialize(RecogAlgorithm recog, TrackingAlgorithm track) {
        // Only the ordinals cross to native code, so reordering the enum constants changes which
        // algorithm is selected.
        NativeInterface.galleryInitialize(self, recog.ordinal(), track.ordinal());
    }

    public int prepareVlad(CodeBook codeBook, CodeView codeView, String portraitModelPath, String modelName){
        return NativeInterface.prepareVlad(self, codeBook.getCPtr(), codeView.getCPtr(), portraitModelPath, modelName);
    }

    public void addModelDBFile(String dbUri, String modelFile, String modelId){
        NativeInterface.addModelDBFile(self, dbUri, modelFile, modelId);
    }

    public void addModelHafFile(String hafPath){
        NativeInterface.addModelHafFile(self, hafPath);
    }

    public void realize() {
        NativeInterface.galleryRealize(self);
    }

    public void unrealize() {
        NativeInterface.galleryUnrealize(self);
    }

    public boolean isRealized() {
        return NativeInterface.isGalleryRealized(self);
    }

    public int getModelCount(){
       return NativeInterface.getModelCount(self);
    }

    public ModelInfo getModelInfo(String modeId) {
        NativeInterface.getModelInfo(self, modeId, modelInfo);
        return modelInfo;
    }
}
