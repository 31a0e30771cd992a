/*
 * Declares the JNI entry points that the wrappers call, and loads three native libraries when the
 * class initializes. Native objects are identified by long handles. Create methods return these
 * handles, and later calls take them back. Objects derived from the context are created from the
 * context handle. Recognizer and tracker are initialized with a gallery handle, and their
 * per-frame calls receive a caller-supplied TargetInfo array.
 */
package com.drasarex.sdk.core;

public class NativeInterface {
    static {
        // If a library cannot be loaded, class initialization throws before any native method can
        // run.
        System.loadLibrary("hiar");
        System.loadLibrary("hiarkey");
        System.loadLibrary("hiarnative-lib");
    }

    // Context
    protected static native long createContext();
    protected static native long contextRelease(long ctxPtr);

    // Camera Calibration
    protected static native long createCameraCalib(long ctxPtr);
    protected static native void cameraCalibRelease(long cameraCalibPtr);
    protected static native void getCalibInfo(long cameraCalibPtr, int nScreenRot, int nCamFlip);
    protected static native void getGlProject(float near, float far, float[] glProject);

    // Exclusion Mask management
    protected static native long createExclusionMask(long ctxPtr);
    protected static native void exclusionMaskRelease(long maskPtr);

    // Preprocessor
    protected static native long createPreprocessor(long ctxPtr);
    protected static native void preprocessorRelease(long preprocessorPtr);

    // Gallery
    protected static native long createGallery(long ctxPtr);
    /**
     * The Gallery wrapper passes recognition and tracking algorithm ordinals here, whatever these
     * parameter names suggest.
     */
    protected static native void galleryInitialize(long galPtr, int nBayesRecog, int nVladRecog);
    protected static native int prepareVlad(long galPtr, long codeBook, long codeView, String dbname, String modelFile);
    protected static native void addModelDBFile(long galPtr, String dbPath, String modelFile, String modelID);
    protected static native void addModelHafFile(long galPtr, String hafPath);
    protected static native void galleryRealize(long galPtr);
    protected static native void galleryUnrealize(long galPtr);
    protected static native boolean isGalleryRealized(long galPtr);
    protected static native int  getModelCount(long galPtr);
    /**
     * Fills the passed ModelInfo instead of returning a new one.
     */
    protected static native void getModelInfo(long galPtr, String dbPath, ModelInfo modelInfo);
    protected static native void removeAllModels(long galPtr);
    protected static native void removeModel(long galPtr, String dbPath);

    // Recognizer
    protected static native long createRecognizer(long ctxPtr);
    protected static native void recognizerInitialize(long recogPtr, long galPtr);
    /**
     * Takes the context's calibration, mask and preprocessor handles, a raw frame with its width
     * and height, and the caller's TargetInfo array.
     */
    protected static native int recognize(long recogPtr, long cameraCalibPtr, long maskPtr, long preprocessorPtr, byte[] img, int nWidth, int nHeight, TargetInfo[] targetInfos);

    // Tracker
    protected static native long createTracker(long ctxPtr);
    protected static native void trackerInitialize(long trackerPtr, long galPtr);
    /**
     * Unlike recognize, it takes no exclusion mask handle.
     */
    protected static native int track(long trackPtr, long cameraCalibPtr, long preprocessorPtr, byte[] img, int nWidth, int nHeight, TargetInfo[] targetInfos);

    // Generator
    protected static native long createCodeBook(long ctxPtr);
    protected static native long createCodeView(long ctxPtr);
    protected static native int generatesKey(String imgPath, String dbPath);
    protected static native int generatesCodeView(String hafPath);
    protected static native int releaseCodeBook(long codeBookPtr);
    protected static native int releaseCodeView(long codeViewPtr);
    /**
     * KeyUtil passes only the key file name as keyPath, not a full path.
     */
    protected static native int deleteKeyForCodeView(String codeViewPath, String keyPath);

    protected static native void clearTargetList();

    // Objects
    protected static native void release(long ptr);
}
