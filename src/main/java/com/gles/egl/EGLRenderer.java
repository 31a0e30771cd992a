/*
 * Sets up EGL to render GLES 2 into a SurfaceTexture. The constructor initialises the default
 * display, picks an 8-bit RGBA config, creates a context and then calls setSurface. setSurface
 * attaches a window surface and makes it current on the calling thread. setSurface can later swap
 * the target. swapBuffers posts frames, and release tears everything down and resets the fields so
 * isInitialized reports false.
 */
package com.gles.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Holds an EGL display, a GLES 2 context and a window surface on the given SurfaceTexture, and
 * keeps the context current on the thread that created it.
 */
public class EGLRenderer {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig config;

    public EGLRenderer(SurfaceTexture surfaceTexture) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version gets the major number at index 0 and the minor at index 1; any failure throws
        // with the EGL error code in hex.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is requested; a count of 0 means nothing matched and is treated as
        // failure.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        config = configs[0];
        // No shared context; client version 2 asks for a GLES 2 context to match the config's
        // renderable type.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        setSurface(surfaceTexture);
    }

    /**
     * Replaces the window surface with one on the given SurfaceTexture and makes it current.
     */
    public void setSurface(SurfaceTexture surfaceTexture) {
        // The old surface is unbound from the thread before it is destroyed.
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
        }
        surface = EGL14.eglCreateWindowSurface(display, config, surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        // Throws if the window surface cannot be created or made current; by then the old surface
        // is already destroyed.
        if (surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public boolean isInitialized() {
        return context != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE;
    }

    public boolean swapBuffers() {
        // Returns false without calling EGL when there is no context or no surface.
        return isInitialized() && EGL14.eglSwapBuffers(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first so the surface and context are not current when they are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        }
        // The fields are reset even when the display was never set, so a repeated call does
        // nothing and isInitialized reports false.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
