/*
 * Creates a native context and three helpers from it: camera calibration, exclusion mask and
 * preprocessor. Recognizer and Tracker read these helper handles directly from the fields. The
 * factory methods pass the context handle to native code and wrap the returned handle in a Java
 * object. release frees the three helpers before the context itself.
 */
package com.drasarex.sdk.core;

public class Context extends Object {
    protected long cameraCalib;
    protected long mask;
    protected long preprocessor;

    public Context() {
        this.self = NativeInterface.createContext();
        this.cameraCalib = NativeInterface.createCameraCalib(this.self);
        this.mask = NativeInterface.createExclusionMask(this.self);
        this.preprocessor = NativeInterface.createPreprocessor(this.self);
    }

    public Gallery createGallery() {
        // Each factory call creates a fresh native object, and nothing here keeps a reference to
        // the returned wrapper or frees it.
        long gallery = NativeInterface.createGallery(this.self);
        return new Gallery(gallery);
    }

    public Recognizer createRecognizer() {
        long recognizer = NativeInterface.createRecognizer(this.self);
        return new Recognizer(recognizer);
    }

    public Tracker createTracker() {
        long tracker = NativeInterface.createTracker(this.self);
        return new Tracker(tracker);
    }

    public CodeBook createCodeBook() {
        long codeBook = NativeInterface.createCodeBook(this.self);
        return new CodeBook(codeBook);
    }

    public CodeView createCodeView() {
        long codeView = NativeInterface.createCodeView(this.self);
        return new CodeView(codeView);
    }

    @Override
    public void release() {
        NativeInterface.cameraCalibRelease(this.cameraCalib);
        NativeInterface.exclusionMaskRelease(this.mask);
        NativeInterface.preprocessorRelease(this.preprocessor);
        NativeInterface.contextRelease(this.self);
    }
}
