package com.huawei.cv80.printer_huawei.abroad.widget.texture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.opengl.Matrix;
import android.view.animation.DecelerateInterpolator;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;

public class CameraController {
    private static final String TAG = CameraController.class.getSimpleName();

    private static void log(String s, int level) {
        LogFacade.log(TAG, s, level);
    }

    private ValueAnimator animator;
    private boolean animating = false;
    private boolean pendingUpdate = false;
    private float[] matrix = new float[16];
    private CameraState currentState = new CameraState(0, 0, 0, 0);
    private CameraState targetState = new CameraState(0, 0, 0, 0);
    private ZoomLimits zoomLimits;

    /**
     * Package-local constructor.
     */
    CameraController() {
        Matrix.setIdentityM(matrix, 0);
    }

    /**
     * Returns pending update flag, consumes and clears the flag.  This is package-local.
     *
     * @return true if there was a pending update
     */
    boolean consumePendingUpdate() {
        boolean ret = false;

        if (pendingUpdate) {
            pendingUpdate = false;
            ret = true;
        }

        return ret;
    }

    /**
     * Sets the limits on the focal length for the scope of this view.
     *
     * @param maxFocal The largest allowed focal length.
     * @param minFocal The smallest allowed focal length.
     */
    public void setZoomLimits(float maxFocal, float minFocal) {
        // Must be called before any snap or animate call, because buildState reads these limits
        // and would fail on null.
        zoomLimits = new ZoomLimits(maxFocal, minFocal);
    }

    /**
     * Get the zoom limits as a new instance so that the original remains unchanged.  This is
     * package-local.
     *
     * @return A copy of the zoom limits
     */
    ZoomLimits getZoomLimits() {
        return new ZoomLimits(zoomLimits.maxFocal, zoomLimits.minFocal);
    }

    /**
     * Sets the matrix and flags a pending update.
     *
     * @param matrix The model-view matrix
     */
    public void setMatrix(float[] matrix) {
        // Keeps the caller's array itself, not a copy, so later writes to that array are visible
        // here.
        this.matrix = matrix;
        pendingUpdate = true;
    }

    /**
     * Get the matrix as a new instance so that the original remains immutable.  This is
     * package-local.
     *
     * @return The model-view matrix
     */
    float[] getMatrix() {
        return matrix.clone();
    }

    /**
     * Gets the current state of the camera.
     *
     * @return A copy of the current state
     */
    public CameraState getCurrentState() {
        // Returns a copy, so callers cannot change the controller's state through it.
        return new CameraState(currentState);
    }

    /**
     * Create a new animation and start it.
     */
    public void animateTo(float fovY, float focalLength, float camx, float camy) {
        // Set before starting, so snapTo and the IfIdle methods are ignored until the animation
        // reaches its duration.
        animating = true;
        setTargetState(fovY, focalLength, camx, camy);
        startAnimation();
    }

    /**
     * Create a new animation and start it, ONLY if no animation is currently playing.
     */
    public void animateAxesIfIdle(float camx, float camy) {
        if (!animating) {
            // Keeps the current target fov and focal length, so only the axes move.
            animateIfIdle(targetState.fov, targetState.focalLength, camx, camy);
        }
    }

    /**
     * Create a new animation and start it, ONLY if no animation is currently playing.
     */
    public void animateIfIdle(float fovY, float focalLength, float camx, float camy) {
        // Does not set animating, so a later snapTo or animateTo may cancel this animation.
        if (!animating) {
            setTargetState(fovY, focalLength, camx, camy);
            startAnimation();
        }
    }

    /**
     * Just update the axes.  Snap to the position, as long as there's no current animation.
     */
    public void snapAxes(float camx, float camy) {
        if (!animating) {
            snapTo(targetState.fov, targetState.focalLength, camx, camy);
        }
    }

    /**
     * Snap to the target state and do not animate.  Only works if no animation is currently
     * running.  Essentially a teleport.
     */
    public void snapTo(float fovY, float focalLength, float camx, float camy) {
        // Cancels any leftover animator so its updates cannot overwrite the snapped state.
        if (!animating) {
            setTargetState(fovY, focalLength, camx, camy);
            if (animator != null) {
                animator.cancel();
            }
            setCurrentState(fovY, focalLength, camx, camy);
            pendingUpdate = true;
        }
    }

    private void setCurrentState(float fovY, float focalLength, float camx, float camy) {
        CameraState newState = buildState(fovY, focalLength, camx, camy);
        // The Java remainder keeps the sign: 370 becomes 10 and -370 becomes -10, so yaw stays
        // within (-360, 360).
        newState.xAxis %= 360.0f;
        // Pitch is clamped to -85..85; for example, 100 becomes 85.
        newState.yAxis = Math.max(-85.0f, Math.min(85.0f, camy));
        currentState = newState;
        pendingUpdate = true;
    }

    private void setTargetState(float fovY, float focalLength, float camx, float camy) {
        targetState = buildState(fovY, focalLength, camx, camy);
    }

    private CameraState buildState(float fovY, float focalLength, float camx, float camy) {
        CameraState newState = new CameraState();
        newState.fov = fovY;
        ZoomLimits zoomLimits = getZoomLimits();
        // Clamped into [min, max]: with limits 450..950, 1200 gives 950 and 300 gives 450.
        newState.focalLength = Math.max(zoomLimits.minFocal, Math.min(zoomLimits.maxFocal, focalLength));
        newState.xAxis = camx;
        newState.yAxis = camy;
        return newState;
    }

    /**
     * This actually creates a new animation object and fires it off.
     */
    private void startAnimation() {
        if (animator != null ) {
            animator.cancel();
        }

        // Starts from the current state, which may be mid-animation, so an interrupted move
        // continues toward the new target over 1000 ms.
        animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("FovY", currentState.fov, targetState.fov),
                PropertyValuesHolder.ofFloat("FocalLength", currentState.focalLength, targetState.focalLength),
                PropertyValuesHolder.ofFloat("xAxis", currentState.xAxis, targetState.xAxis),
                PropertyValuesHolder.ofFloat("yAxis", currentState.yAxis, targetState.yAxis)
        ).setDuration(1000);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Used only to log the time between frames.
            private long lastPlayTime = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long time = animation.getCurrentPlayTime();
                long diff = time - lastPlayTime;

                log("onAnimationUpdate "+ diff + " "+ animation.getAnimatedValue("xAxis"), 4);
                // These names must match the holder names above exactly; an unknown name yields
                // null, and unboxing null throws.
                setCurrentState((Float) animation.getAnimatedValue("FovY"),
                        (Float) animation.getAnimatedValue("FocalLength"),
                        (Float) animation.getAnimatedValue("xAxis"),
                        (Float) animation.getAnimatedValue("yAxis"));

                lastPlayTime = time;

                // animating is cleared here once the play time reaches the full duration, and also
                // when the animation ends without being canceled.
                if (animating && animation.getCurrentPlayTime() >= animation.getDuration()) {
                    animating = false;
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    animating = false;
                }
            }
        });
        animator.start();
    }

    private class ZoomLimits {
        private float maxFocal, minFocal;
        ZoomLimits(float maxFocal, float minFocal) {
            this.maxFocal = maxFocal;
            this.minFocal = minFocal;
        }
    }

    public class CameraState {

        public float fov, focalLength, xAxis, yAxis;

        CameraState() {

        }


        CameraState(float fov, float focalLength, float xAxis, float yAxis) {
            this.fov = fov;
            this.focalLength = focalLength;
            this.xAxis = xAxis;
            this.yAxis = yAxis;
        }

        CameraState(CameraState toCopy) {
            this(toCopy.fov, toCopy.focalLength, toCopy.xAxis, toCopy.yAxis);
        }
    }
}
