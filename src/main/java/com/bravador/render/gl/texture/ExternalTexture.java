/*
 * Wraps a GL texture on the GL_TEXTURE_EXTERNAL_OES target in a SurfaceTexture and a Surface that
 * a producer writes frames into. create first has the base class generate the GL texture, then
 * builds the surface objects around its id. delete tears these down in the reverse order. When a
 * frame arrives, it goes to the listener if one is set. Otherwise it is recorded in a flag guarded
 * by frameLock, and any waiters are woken.
 */
package com.bravador.render.gl.texture;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Provides a {@link SurfaceTexture} backed texture object and a {@link Surface} to draw into it.
 */
public class ExternalTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {

    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;

    /**
     * This flag is guarded by frameLock. It is set when a frame arrives, and nothing here clears
     * it.
     */
    private boolean frameAvailable;
    private final Object frameLock = new Object();
    private FrameListener listener = null;

    public interface FrameListener {
        void onFrame(SurfaceTexture surfaceTexture);
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public Texture create() {
        super.create();
        // textureId is assigned by super.create, so the surface must be created after it.
        createSurface(textureId);
        return this;
    }

    @Override
    public void delete() {
        // The Surface and SurfaceTexture are released before the GL texture they wrap is deleted.
        releaseSurface();
        super.delete();
    }

    // GL_TEXTURE_EXTERNAL_OES
    @Override
    public int getTarget() {
        return 0x8D65;
    }

    @Override
    public float[] getTextureMatrix() {
        // Returns a new 16-float matrix from the SurfaceTexture on each call. surfaceTexture is
        // null until create has run.
        float stTransformMatrix[] = new float[16];
        surfaceTexture.getTransformMatrix(stTransformMatrix);
        return stTransformMatrix;
    }

    public Surface getSurface() {
        return surface;
    }

    private void createSurface(int textureId) {
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    private void releaseSurface() {
        surface.release();
        surfaceTexture.release();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Callbacks from any other SurfaceTexture are ignored.
        if (surfaceTexture == this.surfaceTexture) {
            if (listener != null) {
                listener.onFrame(surfaceTexture);
            }
            else {
                synchronized (frameLock) {
                    // Without a listener, a second frame that arrives before the flag is cleared
                    // throws, because the earlier frame would otherwise be replaced unseen.
                    if (frameAvailable)
                        throw new RuntimeException("bIsFrameAvailable already set, " +
                                "frame could be dropped");
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            }
        }
    }

}
