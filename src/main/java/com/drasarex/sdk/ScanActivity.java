/*
 * On create it builds the recognition pipeline: a native context, then a gallery loaded from the
 * formal or temporary key database, then a recogniser and a tracker that share that gallery. It
 * then stacks the camera view, scan overlay and wave animation and starts a processing thread.
 * Frames arrive through the NewFrameListener registered with ListenerManager; each one is handed
 * to the thread and triggers a redraw. Pause suspends the thread and resume wakes it, while
 * destroy unregisters the listener before stopping the thread and releasing the native objects.
 */
package com.drasarex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.drasarex.sdk.core.CodeBook;
import com.drasarex.sdk.core.CodeView;
import com.drasarex.sdk.core.Context;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.RecogAlgorithm;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.core.TrackingAlgorithm;
import com.drasarex.sdk.data.ARConfigManager;
import com.drasarex.sdk.dialog.MyDialog;
import com.drasarex.sdk.listener.ActivityLifeListener;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.thread.ProcessThread;
import com.drasarex.sdk.thread.RunnableSateCallback;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.view.CameraView;
import com.drasarex.sdk.view.CircleWaveView;
import com.drasarex.sdk.view.ScanView;

/**
 * The scan screen: the camera picture under the scan overlay; each camera frame goes to the
 * recognition thread, and a recognised photo plays its video (CameraView). Its lifecycle is reported
 * to HiARAPI's ActivityLifeListener.
 */
public class ScanActivity extends Activity implements NewFrameListener, RunnableSateCallback {
    static final String EXTRA_FORMAL = "formal";
    static final String EXTRA_SHOW_DIALOG = "showDialog";

    private Context arContext;
    private Gallery gallery;
    private CodeBook codeBook;
    private CodeView codeView;
    private Recognizer recognizer;
    private Tracker tracker;
    private ProcessThread processThread;
    private boolean suspended;

    private CameraView cameraView;
    private ScanView scanView;
    private CircleWaveView waveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the formal database is used.
        boolean formal = getIntent().getBooleanExtra(EXTRA_FORMAL, true);
        ARConfigManager config = ARConfigManager.getInstance();

        arContext = new Context();
        // Calibration is read for the display's current rotation before any gallery or other
        // object is created from the context.
        Global.getCalibInfo(arContext, getWindowManager().getDefaultDisplay().getRotation(), 0);
        gallery = arContext.createGallery();
        gallery.initialize(RecogAlgorithm.VLAD, TrackingAlgorithm.FEATURE);
        codeBook = arContext.createCodeBook();
        codeView = arContext.createCodeView();
        // The code book is set up for the same database, formal or temporary, that prepareVlad
        // then loads.
        config.initCodeBook(formal);
        // The result is only logged, so a failed preparation still opens the screen.
        int prepared = gallery.prepareVlad(codeBook, codeView, config.getmDbPath(formal), config.getmCodeViewPath(formal));
        LogUtil.i("ScanActivity", "prepareVlad: " + prepared);
        // realize comes after preparation and before the recogniser and tracker, which both take
        // the gallery.
        gallery.realize();
        recognizer = arContext.createRecognizer();
        recognizer.initialize(gallery, arContext);
        tracker = arContext.createTracker();
        tracker.initialize(gallery, arContext);

        cameraView = new CameraView(this);
        cameraView.setGallery(gallery);
        scanView = new ScanView(this);
        waveView = new CircleWaveView(this);
        // Children draw in the order they are added, so the overlay and the wave sit above the
        // camera picture.
        FrameLayout root = new FrameLayout(this);
        root.addView(cameraView);
        root.addView(scanView);
        root.addView(waveView);
        setContentView(root);
        waveView.start();

        processThread = new ProcessThread(recognizer, tracker, gallery, this);
        // The listener is registered only after processThread exists, so onNewFrame never meets a
        // null thread.
        ListenerManager.Instance().setNewFrameListener(this);
        processThread.start();

        // Without the extra, no dialog is shown.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_DIALOG, false)) {
            new MyDialog(this).show();
        }
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onCreate();
        }
    }

    @Override
    public void onNewFrame(byte[] frame, int width, int height) {
        // The stop is posted to the UI thread because view changes must happen there. The
        // visibility check means a post is made only while the wave is still visible.
        if (waveView.getVisibility() == android.view.View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waveView.stop();
                }
            });
        }
        // The thread gets the frame first, then the camera view is asked to redraw.
        processThread.onNewFrame(frame, width, height);
        cameraView.requestRender();
    }

    @Override
    public void onRunnableSuspend() {
        LogUtil.i("ScanActivity", "recognition suspended");
    }

    @Override
    public void onRunnableStop() {
        LogUtil.i("ScanActivity", "recognition stopped");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread is only woken after a suspend.
        if (suspended) {
            processThread.myResume();
            suspended = false;
        }
        cameraView.onResume();
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera view is paused first, then recognition is suspended. The flag is set so that
        // the next onResume wakes the thread.
        cameraView.onPause();
        processThread.mySuspendImmediately();
        suspended = true;
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared first, so no new frame reaches the thread while it stops.
        ListenerManager.Instance().setNewFrameListener(null);
        // The thread is suspended before it is stopped, the same call onPause uses.
        processThread.mySuspendImmediately();
        processThread.myStop();
        scanView.stopAni();
        scanView.release();
        // Native objects are released only after the thread stops. They go in reverse of creation:
        // the users of the gallery first, then the gallery, and the context last.
        recognizer.release();
        tracker.release();
        codeBook.release();
        codeView.release();
        gallery.release();
        arContext.release();
        ActivityLifeListener life = HiARAPI.getInstance().getActivityLifeListener();
        if (life != null) {
            life.onDestory();
        }
    }
}
