/*
 * Extracts frames by playing the video into an extra media window and copying the drawn picture
 * after each seek. The constructor attaches that window and a frame listener. setDataSource opens
 * the file, and the player control arrives later through onPlayerReady. The frame listener,
 * fetchFrame and the activity pause and resume callbacks share the seekDone, frameReady, resumed
 * and lastPosition flags: a drawn frame marks the seek done and the picture ready, and a pause
 * clears readiness. getFrame blocks, polling every 50 ms until a bitmap comes back or release has
 * cleared the container.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.widget.player.PlayerApi;
import com.huawei.cv80.printer_huawei.abroad.widget.texture.MultiMediaPlayer;

/**
 * Plays the video in an extra window and grabs single frames from it by seeking.
 */
class FrameExtractorPlayer
        implements FrameExtractor {
    /**
     * Volatile so that the polling loop in getFrameAtTime sees release setting it to null, which
     * ends that loop.
     */
    private volatile FrameLayout container;
    /**
     * Null until onPlayerReady delivers it; while null, fetchFrame returns null without seeking.
     */
    private PlayerApi.PlayerControl player;
    private Activity activity;
    private MultiMediaPlayer framePlayer;
    /**
     * Position in ms reported by the last drawn frame. -999 never equals us / 1000 for a
     * non-negative time, so the first fetch always seeks.
     */
    private int lastPosition = -999;
    /**
     * False from a seek until a drawn frame or a matching position confirms it.
     */
    private boolean seekDone = false;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * False while the owning activity is paused; frames drawn then are not counted.
     */
    private boolean resumed = true;
    /**
     * True once a frame has been drawn since the last pause. Pause and release clear it, which
     * also ends any wait in fetchFrame.
     */
    private boolean frameReady = false;

    FrameExtractorPlayer(Activity activity, int width, int height) {
        bindPlayer(activity, width, height);
    }

    @Override
    public void setDataSource(String filePath) {
        AppLogger.logDebug(LOGTAG, "setDataSource: " + filePath);
        openSource(filePath);
    }

    @Override
    public Bitmap getFrame(long us) {
        return getFrameAtTime(us);
    }

    @Override
    public void release() {
        AppLogger.logDebug(LOGTAG, "release");
        releaseResources();
    }

    private static final String LOGTAG = "FrameExtractorPlayer";

    private void bindPlayer(Activity activity, int width, int height) {
        this.activity = activity;
        registerLifecycle();
        container = new FrameLayout(activity);

        // A window matching its parent, of media type, translucent, and not focusable, so it does
        // not take key input from the activity.
        WindowManager.LayoutParams wlParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager != null) {
            mWindowManager.addView(container, wlParam);
        } else {
            AppLogger.logError(LOGTAG, "bindPlayerForGetFrame FAIL! mWindowManager is null");
        }

        FrameLayout videoView = new FrameLayout(activity);
        {
            // A non-positive size, such as the 0 produced when the video metadata could not be
            // read, falls back to WRAP_CONTENT.
            if (width <= 0) {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (height <= 0) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(width, height);
            container.addView(videoView, videoLp);
        }

        framePlayer = new MultiMediaPlayer(videoView);
        framePlayer.setViewType(4);

        framePlayer.setDisplayMode(0);

        // Each drawn frame confirms the pending seek and records the position it shows, but only
        // once the player exists and the activity is resumed.
        framePlayer.setFrameListener(new MultiMediaPlayer.FrameListener() {
            @Override
            public void onUpdate() {
                if (null != player && resumed) {
                    seekDone = true;
                    lastPosition = player.getCurrentPosition();

                    frameReady = true;
                }
            }
        });
    }

    private void openSource(String path) {
        // The player control arrives asynchronously through onPlayerReady; until then getFrame
        // keeps retrying.
        framePlayer.setVideoSource(path, false, false, new PlayerApi.PlayerListener() {
            @Override
            public void onPlayerReady(PlayerApi.PlayerControl mediaPlayControl) {
                AppLogger.logWarn(LOGTAG, "setPlayer");
                player = mediaPlayControl;
            }

            @Override
            public void onPlayStarted() {

            }

            @Override
            public void onPlayStopped() {

            }
        });
    }

    /**
     * Callbacks are unregistered first, while activity is still set, so no later resume reaches a
     * cleared framePlayer. Clearing the frame listener and frameReady stops updates and ends a
     * wait in fetchFrame. Nulling container ends the retry loop in getFrameAtTime.
     */
    private void releaseResources() {
        unregisterLifecycle();
        framePlayer.setFrameListener(null);
        frameReady = false;
        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager != null) {
            mWindowManager.removeViewImmediate(container);
        } else {
            AppLogger.logError(LOGTAG, "_release FAIL! mWindowManager is null");
        }
        container = null;
        framePlayer = null;
        player = null;
        activity = null;
    }

    /**
     * Synchronized so that only one seek is in flight at a time, since seekDone and lastPosition
     * describe a single seek.
     */
    private synchronized Bitmap getFrameAtTime(long us) {
        Bitmap bitmap = fetchFrame(us);
        // Keep retrying until a frame arrives or the player has been released
        int time = 0;
        while (bitmap == null) {
            if(container == null){
                break;
            }else if (time % 5000 == 0) {
                String reason;
                if (player == null) {
                    reason = "objPlayer not initial";
                } else if (framePlayer == null) {
                    reason = "objFramePlayer not initial";
                } else if (!seekDone) {
                    reason = "bIsSeekDone false";
                } else if (!resumed) {
                    reason = "Activity onPause";
                } else if (!frameReady) {
                    reason = "First Frame unavailable";
                } else {
                    reason = "SurfaceTexture unavailable";
                }
                AppLogger.logWarn(LOGTAG, "_getFrameAtTime " + reason + " , time: " + time);
            }
            try {
                // An interrupt only prints its trace; time is not advanced and the loop continues.
                Thread.sleep(50);
                time += 50;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Retries only while both player objects exist.
            if (player != null && framePlayer != null) {
                bitmap = fetchFrame(us);
            }
        }
        return bitmap;
    }

    /**
     * Returns null at once when no frame has been drawn since the last pause. Seeks to us / 1000
     * ms, e.g. 1500000 us goes to 1500 ms, unless that time is shown already. Then it waits
     * through up to 1000 one-millisecond sleeps.
     */
    private Bitmap fetchFrame(long us) {
        Bitmap bm = null;
        PlayerApi.PlayerControl control = player;
        // Without a drawn frame since the last pause, or without a player control, nothing is
        // fetched and null is returned.
        if (frameReady && control != null) {
            AppLogger.logDebug(LOGTAG, "getFrame: " + us);
            // No seek to the time already shown: it would draw that frame again, and its late update
            // would be taken for the next seek's frame.
            if (lastPosition != us / 1000) {
                seekDone = false;
                control.seekTo((int) (us / 1000));
            }
            int time = 0;
            // Wait until the frame listener has reported the position reached by the seek
            while (!seekDone && time < 1000 && frameReady) {
                // A seek that lands on the last reported position counts as done without waiting
                // for another frame update.
                if (control.getCurrentPosition() == lastPosition) {
                    seekDone = true;
                } else {
                    try {
                        Thread.sleep(1);
                        time++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset even after a timeout, so the next call does not start with a seek still marked
            // pending.
            seekDone = true;

            AppLogger.logInfo(LOGTAG, "getFrame: " + us + " , time: " + time);
            // A bitmap is taken only if the wait finished in time and no pause cleared frameReady.
            // framePlayer is checked again because release can null it meanwhile.
            if (time < 1000 && frameReady) {
                bm = framePlayer != null ? framePlayer.getBitmap() : null;
            } else {
                AppLogger.logWarn(LOGTAG, "getFrame fail: " + us + " , time: " + time);
            }
        }
        return bm;
    }

    private void unregisterLifecycle() {
        // Needs activity, so it must run before releaseResources nulls it.
        Application app = activity.getApplication();
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = null;
    }

    private void registerLifecycle() {
        // Created once and reused by any later registration.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Application callbacks fire for every activity; only the one that owns this
                    // window counts.
                    if (activity.equals(FrameExtractorPlayer.this.activity)) {
                        AppLogger.logWarn(LOGTAG, "onActivityResumed ");
                        resumed = true;
                        // The redraw makes the frame listener run again, which sets frameReady
                        // after the pause cleared it.
                        framePlayer.requestRedraw();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity.equals(FrameExtractorPlayer.this.activity)) {
                        AppLogger.logWarn(LOGTAG, "onActivityPaused ");
                        resumed = false;
                        // Clearing frameReady makes fetchFrame return null until a frame is drawn
                        // after resume.
                        frameReady = false;
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
        }
        Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
