/*
 * Holds process-wide projection state. Native code builds the camera projection once for fixed
 * near and far planes. getGLProject caches a copy of it, rotated by 270 degrees about the z axis
 * when the last view passed to resizeProjectMatrix was taller than wide. resizeProjectMatrix
 * records that view size and scales a caller's matrix so the image aspect fits the view.
 */
package com.drasarex.sdk.core;

import android.opengl.Matrix;

public class Global {
    /**
     * Clipping planes passed to getGlProject; a change only takes effect before the first
     * getOriginProject call, because the result is cached.
     */
    static float near =  5.0f;
    static float far = 50000.0f;


    public static void getCalibInfo(Context ctx, int rotation, int flip) {
        NativeInterface.getCalibInfo(ctx.cameraCalib, rotation, flip);
    }

    public static float[] getOriginProject(){
        if(originalProject == null){
            originalProject = new float[16];
            NativeInterface.getGlProject(near, far, originalProject);
        }
        return originalProject;
    }

    static float[] project;
    static float[] originalProject;
    static int viewWidth;
    static int viewHeight;

    public static float[] getGLProject(){
        if(project != null){
            return project;
        }
        // clone keeps the cached original unrotated for getOriginProject callers.
        project = getOriginProject().clone();
        if (viewWidth < viewHeight){
            float[] rotate = new float[16];
            Matrix.setIdentityM(rotate, 0);
            Matrix.setRotateM(rotate, 0, 270, 0, 0, 1.0f);
            Matrix.multiplyMM(project, 0, rotate, 0, project, 0);
        }
        return project;
    }

    public static void resizeProjectMatrix(int imgWidth, int imgHeight, int viewWidth, int viewHeight, float[] project) {
        // Orientation is ignored: the long view side is always compared against the image width.
        int viewMax = viewWidth > viewHeight ? viewWidth : viewHeight;
        int viewMin = viewWidth > viewHeight ? viewHeight : viewWidth;
        Global.viewWidth = viewWidth;
        Global.viewHeight = viewHeight;
        float fInViewRatio = (viewMax * 1.0f) / (viewMin * 1.0f);
        float fInImgRatio = (imgWidth * 1.0f) / (imgHeight * 1.0f);

        // Example: a 1920x1080 view (ratio 1.78) with a 640x480 image (ratio 1.33) takes this
        // branch, fScale = 1920*480/640/1080 ≈ 1.33, scaling entries 5 and 9; equal ratios leave
        // the matrix untouched.
        if (fInViewRatio > fInImgRatio) {
            float fScale = (viewMax * imgHeight * 1.0f) / (imgWidth * 1.0f) / viewMin * 1.0f;
            project[5] *= fScale;
            project[9] *= fScale;
        }
        else if (fInViewRatio < fInImgRatio) {
            float fScale = (imgWidth * viewMin * 1.0f) / (imgHeight * 1.0f) / viewMax * 1.0f;
            project[0] *= fScale;
            project[8] *= fScale;
        }
    }


    public static void clearTargets(){
        NativeInterface.clearTargetList();
    }
}
