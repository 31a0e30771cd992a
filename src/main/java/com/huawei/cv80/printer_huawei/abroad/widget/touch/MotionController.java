/*
 * Connects touch gestures on a view to a CameraController. It builds a GestureHandler whose
 * callbacks rotate, fling and zoom the camera and also accumulate a 2D zoom and pan. It also
 * builds a MotionModel whose matrices go to the camera in pinch-capable modes. mode (1 drag, 2
 * pinch, 3 both) decides which callbacks act, and it is passed to the GestureHandler as its
 * pointer mode. A layout listener caches the view size, which getTranslateX and getTranslateY use
 * to clamp the pan to the current zoom each time they are read.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;
import com.huawei.cv80.printer_huawei.abroad.widget.texture.CameraController;

public class MotionController {
    private static final String TAG = MotionController.class.getSimpleName();
    private static final int MODE_OF_DRAG = 1;
    /**
     * Both drag and pinch; GestureHandler also treats this value as horizontal-only drag and
     * fling.
     */
    private static final int MODE_OF_BOHT = 3;
    private static final int MODE_OF_PINCH = 2;
    private static final float MAX_ZOOM = 2.0F;
    /**
     * Axis units per pixel of scroll distance: a 50-pixel step moves an axis by 5.
     */
    private static final float PAN_SPEED = .1F;
    private static final float FLING_SPEED = 0.03F;
    // Per extra zoom level, translation is limited to a quarter of the surface size
    private static final float MAX_TRANSLATION_FACTOR = .25F;
    /**
     * Multiplies the pinch factor's distance from 1: a step factor of 1.1 lowers the focal length
     * by 50.
     */
    private static final float ZOOM_SPEED = 500;
    private static final float ZOOM_INITIAL_VALUE = 1.0F;
    /**
     * Pan in surface pixels divided by zoom; the reported offset is this value minus focus divided
     * by zoom.
     */
    private float mTranslateX;
    private float mTranslateY;
    private float mZoom = ZOOM_INITIAL_VALUE;
    private ResetListener mResetListener;
    private CameraController mRenderer;
    private int mode = MODE_OF_DRAG;
    /**
     * Pinch focus relative to the view centre, taken at each pinch start.
     */
    private float mFocusX, mFocusY;
    /**
     * Cached at each layout pass; zero until the first layout.
     */
    private float mfSurfaceRatio, mfSurfaceWidth, mfSurfaceHeight;

    private GestureHandler mTouchHandler;
    private MotionModel mMotionModel;

    public interface ResetListener {
        void onReset();
    }

    public MotionController(Context context, CameraController renderer, View view) {
        mRenderer = renderer;
        // Starts in drag mode, because mode is initialised to MODE_OF_DRAG.
        initTouch(context, getMode(), view);
        initMotion(context);
    }

    private static void log(String msg, int lv) {
        LogFacade.log(TAG, msg, lv);
    }

    public void setInteractiveMode(int activityMode) {
        if (getMode() == activityMode) {
            log("interactiveMode is alreay " + activityMode, 1);
            return;
        }

        // Gives the camera an identity matrix so the previous mode's transform does not carry
        // over; the 2D zoom and pan fields keep their values.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        mRenderer.setMatrix(matrix);

        applyMode(activityMode);
    }

    public void setListener(ResetListener listener) {
        mResetListener = listener;
    }

    public void release() {
        if (mTouchHandler != null) {
            // The view keeps its touch listener, which returns false once mTouchHandler is null.
            mTouchHandler.setListener(null);
            mTouchHandler = null;
        }

        if (mMotionModel != null) {
            mMotionModel.release();
            mMotionModel = null;
        }
    }

    private int getMode() {
        return mode;
    }

    private void applyMode(int interactiveMode) {
        mode = interactiveMode;

        mTouchHandler.setPointerMode(mode);
    }

    private boolean isPinchMode(int interactiveMode) {
        if (interactiveMode == MODE_OF_PINCH || interactiveMode == MODE_OF_BOHT) {
            return true;
        }
        return false;
    }

    private boolean isDragMode(int interactiveMode) {
        if (interactiveMode == MODE_OF_DRAG || interactiveMode == MODE_OF_BOHT) {
            return true;
        }
        return false;
    }

    private void initMotion(Context context) {
        AppLogger.logError("+++++", "motionInit");

        mMotionModel = new MotionModel();
        mMotionModel.init(context, mRenderer);

        mMotionModel.setListener(new MotionModel.MatrixListener() {
            @Override
            public void onMatrix(float[] matrix) {
                // Matrices are applied only in pinch or both modes. They are cloned so the
                // renderer holds its own copy of the array.
                if (isPinchMode(getMode())) {
                    mRenderer.setMatrix(matrix.clone());
                }
            }
        });
    }

    private void initTouch(final Context context, int interactiveMode, final View view) {
        mTouchHandler = new GestureHandler(context);
        mTouchHandler.setPointerMode(interactiveMode);
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mTouchHandler != null && mTouchHandler.onTouch(event);
            }
        });

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so the cached size follows view resizes.
                mfSurfaceRatio = (float) view.getWidth() / view.getHeight();
                mfSurfaceWidth = view.getWidth();
                mfSurfaceHeight = view.getHeight();
            }
        });

        mTouchHandler.setListener(new GestureHandler.MotionListener() {

            @Override
            public void onTouchDown() {
                if (isDragMode(getMode())) {
                    CameraController.CameraState currentCameraState = mRenderer.getCurrentState();
                    mRenderer.snapAxes(
                            currentCameraState.xAxis, currentCameraState.yAxis);
                }
            }

            @Override
            public void onSingleTap() {
                if (mResetListener != null) {
                    mResetListener.onReset();
                }
            }

            @Override
            public void onDoubleTap() {
                if (isDragMode(getMode())) {
                    // Double tap toggles the 2D zoom between 1 and 2; zooming out also clears
                    // focus and pan through resetZoom.
                    if (mZoom == MotionController.ZOOM_INITIAL_VALUE) {
                        mZoom = 2.0F;
                    } else {
                        resetZoom();
                    }

                }
            }

            @Override
            public void onDrag(float dx, float dy) {
                if (isDragMode(getMode())) {
                    log("onDrag " + dx, 4);
                    CameraController.CameraState currentState = mRenderer.getCurrentState();

                    // Dragging the finger right gives a negative dx and raises xAxis: a 30-pixel
                    // step adds 3. Java's % keeps the sign, so xAxis stays within -360 to 360,
                    // while yAxis is not wrapped.
                    mRenderer.snapAxes(
                            (-dx * PAN_SPEED + currentState.xAxis) % 360,
                            currentState.yAxis + -dy * PAN_SPEED
                    );

                    // The pan builds up in unzoomed units: at zoom 2, a 10-pixel drag adds 5.
                    mTranslateX = mTranslateX + dx / mZoom;
                    mTranslateY = mTranslateY + dy / mZoom;
                }
            }

            @Override
            public void onFling(float velocityX, float velocityY) {
                if (isDragMode(getMode())) {
                    // Only the dominant direction is kept, so a fling moves one axis; with equal
                    // speeds only Y is kept.
                    if (Math.abs(velocityX)
                            > Math.abs(velocityY)) {
                        velocityY = 0;
                    } else {
                        velocityX = 0;
                    }

                    CameraController.CameraState currentCameraState = mRenderer.getCurrentState();
                    // A 2000 px/s fling gives a target 60 units from the current axis (2000 ×
                    // 0.03).
                    mRenderer.animateAxesIfIdle(
                            velocityX * FLING_SPEED + currentCameraState.xAxis,
                            currentCameraState.yAxis + velocityY * FLING_SPEED
                    );
                }
            }

            @Override
            public void onPinch(float scale, float focusX, float focusY, boolean bIsBegin) {
                log("onPinch , scale: " + scale + " , bIsBegin: " + bIsBegin, 4);
                if (isDragMode(getMode())) {
                    CameraController.CameraState currentCameraState = mRenderer.getCurrentState();
                    // A spreading pinch (scale above 1) lowers the focal length, and a closing one
                    // raises it.
                    mRenderer.snapTo(
                            currentCameraState.fov,
                            currentCameraState.focalLength + ZOOM_SPEED * (1 - scale),
                            currentCameraState.xAxis,
                            currentCameraState.yAxis
                    );

                    if (bIsBegin) {
                        // At pinch start the old focus is folded into the pan before the new focus
                        // is stored, so mTranslate - mFocus/mZoom does not jump. For example, with
                        // a view 1000 wide, old focus 0 and a new focus at x 700 at zoom 1,
                        // mTranslateX gains 200 and mFocusX becomes 200, leaving the offset
                        // unchanged.
                        mTranslateX += (focusX - view.getWidth() / 2 - mFocusX) / mZoom;
                        mTranslateY += (focusY - view.getHeight() / 2 - mFocusY) / mZoom;

                        mFocusX = focusX - view.getWidth() / 2;
                        mFocusY = focusY - view.getHeight() / 2;
                    }

                    // The zoom compounds each step factor and is clamped to 1..2: at 1.8, a factor
                    // of 1.2 gives 2.16, which is stored as 2.
                    float fScale = mZoom * scale;
                    if (fScale <= ZOOM_INITIAL_VALUE) {
                        mZoom = ZOOM_INITIAL_VALUE;
                    } else if (fScale >= MAX_ZOOM) {
                        mZoom = MAX_ZOOM;
                    } else {
                        mZoom = fScale;
                    }
                }
            }
        });
    }

    public float getZoom() {
        return mZoom;
    }

    public float getTranslateX(float fTextureRatio) {
        // When the surface ratio exceeds zoom times the texture ratio, the horizontal pan is
        // cleared. Otherwise the offset is clamped to ±width·(zoom−1)·0.25 by rewriting
        // mTranslateX, so this getter changes state. With width 1000 and zoom 2 the limit is ±250,
        // so an offset of 300 with focus 0 becomes 250.
        if (mfSurfaceRatio > mZoom * fTextureRatio) {
            mTranslateX = 0;
            mFocusX = 0;
        } else {
            float fCurX = (mTranslateX - mFocusX / mZoom);
            if (mfSurfaceWidth * (mZoom - 1) * MAX_TRANSLATION_FACTOR < fCurX) {
                mTranslateX = mfSurfaceWidth * (mZoom - 1) * MAX_TRANSLATION_FACTOR + mFocusX / mZoom;
            } else if (-mfSurfaceWidth * (mZoom - 1) * MAX_TRANSLATION_FACTOR > fCurX) {
                mTranslateX = -mfSurfaceWidth * (mZoom - 1) * MAX_TRANSLATION_FACTOR + mFocusX / mZoom;
            }
        }

        float translateX = mTranslateX - mFocusX / mZoom;

        log("getTranslateY: " + translateX + " , fTextureRatio: " + fTextureRatio + " , fSurfaceRatio: " + mfSurfaceRatio, 4);

        return translateX;
    }

    public float getTranslateY(float fTextureRatio) {
        // Same clamping on the vertical axis, with its own clearing test: with height 800 and zoom
        // 1.5 the limit is ±100.
        if (mfSurfaceRatio < fTextureRatio / mZoom) {
            mTranslateY = 0;
            mFocusY = 0;
        } else {
            float fCurY = (mTranslateY - mFocusY / mZoom);
            if (mfSurfaceHeight * (mZoom - 1) * MAX_TRANSLATION_FACTOR < fCurY) {
                mTranslateY = mfSurfaceHeight * (mZoom - 1) * MAX_TRANSLATION_FACTOR + mFocusY / mZoom;
            } else if (-mfSurfaceHeight * (mZoom - 1) * MAX_TRANSLATION_FACTOR > fCurY) {
                mTranslateY = -mfSurfaceHeight * (mZoom - 1) * MAX_TRANSLATION_FACTOR + mFocusY / mZoom;
            }
        }

        float translateY = mTranslateY - mFocusY / mZoom;

        log("getTranslateY: " + translateY + " , fTextureRatio: " + fTextureRatio + " , fSurfaceRatio: " + mfSurfaceRatio, 4);

        return translateY;
    }

    /**
     * Clears zoom, focus and pan together, so both translate getters return 0 until the next
     * gesture.
     */
    public void resetZoom() {
        mZoom = ZOOM_INITIAL_VALUE;

        mFocusX = 0;
        mFocusY = 0;
        mTranslateX = 0;
        mTranslateY = 0;
    }
}
