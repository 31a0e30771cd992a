/*
 * Plays the video named by the ARG_VIDEO_PATH extra and lets the user scrub it with a seek bar and
 * a frame-strip fragment. On the toolbar check item, it saves the current frame with a watermark
 * and stores a clip window of up to 15 s around it in the shared ArPrintTask, then opens
 * GalleryPrintActivity. The player control arrives later through
 * PlayerStateListener.onPlayerReady. The seek bar, the frame strip and the 100 ms progressUpdater
 * loop all drive one player position. resumeAfterSeek records that a drag paused running playback,
 * so playback restarts when the drag ends.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drasarex.sdk.HiARAPI;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.AsyncImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.View.VideoController;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.frame.FrameListFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.player.PlayerApi;
import com.huawei.cv80.printer_huawei.abroad.widget.texture.MultiMediaPlayer;

import java.io.File;

public class ARPrintActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private MultiMediaPlayer playerView;
    private FrameListFragment playerFragment;
    private FrameLayout playerContainer;
    private ImageView statusImage;
    private VideoController videoController;

    /**
     * Null until PlayerStateListener.onPlayerReady hands over the control; onPause and the play
     * button check for null first.
     */
    private PlayerApi.PlayerControl mediaPlayer;

    private String videoPath = "";
    /**
     * Set only when a drag or scroll paused playback that was running, so ending a drag on a
     * paused video does not start it.
     */
    private boolean resumeAfterSeek = false;

    /**
     * onSeekTracking(true) marks the start of a seek-bar drag and false its end; each progress
     * event moves the player and the frame strip's selection to the same offset.
     */
    private VideoController.SeekListener videoControllerListener = new VideoController.SeekListener() {
        @Override
        public void onSeekTracking(boolean bTracking) {
            if (bTracking) {
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                    resumeAfterSeek = true;
                }
            } else {
                if (resumeAfterSeek) {
                    resumePlayback();
                    resumeAfterSeek = false;
                }
            }
        }

        @Override
        public void onSeekProgress(boolean bTracking, int nOffset) {
            mediaPlayer.seekTo(nOffset);
            playerFragment.updateSelectPanel(bTracking, nOffset);
        }
    };

    /**
     * Counterpart of the seek-bar listener for the frame strip: scroll positions go to the player
     * and the seek bar, and scroll start and end pause and resume through resumeAfterSeek.
     */
    private FrameListFragment.Listener fragmentListener = new FrameListFragment.Listener() {
        @Override
        public void onSeek(int nIndex) {
            mediaPlayer.seekTo(nIndex);
            videoController.setProgress(nIndex);
        }

        @Override
        public void onScrollStart() {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
                resumeAfterSeek = true;
            }
        }

        @Override
        public void onScrolling(int nProgress) {
            mediaPlayer.seekTo(nProgress);
            videoController.setProgress(nProgress);
        }

        @Override
        public void onScrollEnd(int nProgress) {

            if (resumeAfterSeek) {
                resumePlayback();
                resumeAfterSeek = false;
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_print);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoPath = bundle.getString("ARG_VIDEO_PATH");
        }
        AppLogger.logInfo("ARPrintActivity", "szPath:" + videoPath);

        playerContainer = findViewById(R.id.FL_Player);

        // Posted so it runs after the container is laid out, because adjustVideoSize reads its
        // measured width and height; loadVideo must follow initViews, which creates playerView.
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                initViews();
                showPlayerFragment(videoPath);
                loadVideo(videoPath);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so if the video is deleted while this screen is in the
        // background, the blocking dialog sends the user home.
        if (!new File(videoPath).exists()) {
            showDeleteDialog();
        }
        if (playerView != null) {
            playerView.requestRedraw();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
        // Stops the self-reposting progress loop so it does not run on after the activity is gone.
        playerContainer.removeCallbacks(progressUpdater);
    }

    private void initViews() {
        setupToolbar();
        setupPlayer();
        bindStatusView();
        bindVideoController();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_ar_printer_toolbar);
        toolbar.setTitle(R.string.S04004_00);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
    }

    /**
     * Fits the video into the container while keeping its aspect ratio. It uses the smaller of the
     * two axis ratios so neither side overflows, and swaps the stored width and height for 90 or
     * 270 degree rotation. For example, with rotation 0, container 1080x1600 and video 1920x1080,
     * the ratios are 0.5625 and 1.48, which gives 1080x607. The result is written into the
     * container's own layout params.
     */
    private void adjustVideoSize() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);

        final double videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        final double videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // A missing rotation entry counts as unrotated.
        int rotation = rotationStr == null ? 0 : Integer.valueOf(rotationStr);
        // A release failure is only logged, since the needed values are already read.
        try {
            retriever.release();
        } catch (Exception e) {
            AppLogger.logError("ARPrintActivity", "retriever release:" + e);
        }
        AppLogger.logInfo("ARPrintActivity", "METADATA_KEY_VIDEO_ROTATION:" + rotation);

        ViewGroup.LayoutParams params = playerContainer.getLayoutParams();

        // Worked example for the else branch: container 1080x1600, video 1920x1080, rotation 90.
        // The ratios are 1600/1920=0.83 and 1080/1080=1, so min=0.83 and the size is 900x1600.
        if (rotation == 0 || rotation == 180) {
            double widthRatio = playerContainer.getWidth() / videoWidth;
            double minRatio = Math.min(playerContainer.getHeight() / videoHeight, widthRatio);
            params.width = (int) (videoWidth * minRatio);
            params.height = (int) (videoHeight * minRatio);
        } else {
            double heightRatio = playerContainer.getHeight() / videoWidth;
            double minRatio = Math.min(playerContainer.getWidth() / videoHeight, heightRatio);
            params.width = (int) (videoHeight * minRatio);
            params.height = (int) (videoWidth * minRatio);
        }

        AppLogger.logInfo("ARPrintActivity", "params:" + params.width + "," + params.height);
    }

    private void setupPlayer() {
        adjustVideoSize();
        playerView = new MultiMediaPlayer(playerContainer);

        // Clicks before the player is ready do nothing.
        findViewById(R.id.B_player_button).setOnClickListener((v) -> {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            }
        });
    }

    /**
     * Shows the play icon over the video, stops the progress loop and lets the screen turn off;
     * resumePlayback undoes each step.
     */
    private void pausePlayback() {
        mediaPlayer.pause();
        setStatusIcon(R.drawable.ic_player_status_play);
        playerContainer.removeCallbacks(progressUpdater);
        statusImage.setVisibility(View.VISIBLE);
        ImageUtils.setKeepScreenOn(this, false);
    }

    private void resumePlayback() {
        mediaPlayer.start();
        setStatusIcon(R.drawable.ic_player_status_pause);
        statusImage.setVisibility(View.INVISIBLE);
        // A delay of 0 starts the loop on the next main-thread pass; it then reposts itself every
        // 100 ms.
        playerContainer.postDelayed(progressUpdater, 0);
        ImageUtils.setKeepScreenOn(this, true);
    }

    private void bindStatusView() {
        statusImage = findViewById(R.id.IV_player_status);
    }

    private void setStatusIcon(int resId) {
        statusImage.setImageResource(resId);
    }

    private void bindVideoController() {
        videoController = findViewById(R.id.videoController);
    }

    private void loadVideo(final String szPath) {
        // PlayerStateListener supplies mediaPlayer and sets up the seek bar once playback starts.
        playerView.setVideoSource(szPath, false, false, new PlayerStateListener());
        playerView.setViewType(4);
        playerView.setDisplayMode(0);
    }

    private void showPlayerFragment(final String szPath) {
        playerFragment = new FrameListFragment();
        Bundle args = new Bundle();
        args.putString("ARG_VIDEO_RESOURCE", szPath);
        playerFragment.setArguments(args);

        // commitAllowingStateLoss lets the add go through even after state is saved; the listener
        // is set on the same instance right after.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.FL_FrameFragment_Container, playerFragment)
                .commitAllowingStateLoss();

        playerFragment.setListener(fragmentListener);
    }

    /**
     * Open print preview activity.
     *
     * @param szPath  path of output image
     * @param isValid whether the output task is valid
     */
    private void openPrintPreview(final String szPath, boolean isValid) {
        final Bundle bundle = new Bundle();
        bundle.putString("ARG_RES_PATH", szPath);

        final Intent intent = new Intent(this, GalleryPrintActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("ARG_AR_PRINT", 1);
        intent.putExtra("ARG_AR_RESULT", isValid);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out. The button starts
     * HomeActivity with NEW_TASK and CLEAR_TASK, which drops this screen and the rest of the back
     * stack.
     */
    private void showDeleteDialog() {
        new MessageDialog.MessageDialogBuilder(this.getApplicationContext())
                .setMessageResId(R.string.AR_print_delete_context)
                .setPositiveButtonResId(R.string.AR_print_delete_button, (dialog, i) -> {
                    dialog.cancel();
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }).setCancelable(false).build().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Returns true only for the check item. It pauses playback, shows a loading dialog and saves
     * the current frame with the watermark to TempPhoto.tmp in the external cache. When saving
     * finishes, it records the outcome in ArPrintTask and opens the print preview with that photo,
     * flagged valid or not. The clip window and paths are stored in ArPrintTask directly in this
     * method.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean start = false;
        if (item.getItemId() == R.id.check) {
            AppLogger.logDebug("ARPrintActivity", "check");
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            }

            final LoadingDialog progressBar = new LoadingDialog();
            progressBar.show(getSupportFragmentManager(), "progressbar");

            final ArPrintTask arPrintTask = ArPrintTask.getInstance();
            final String szPathPhoto = getApplication().getExternalCacheDir() + "/TempPhoto.tmp";
            // One timestamp names both the temporary clip and the encrypted .ar output, so the two
            // files pair up.
            String szCurrentTick = System.currentTimeMillis() + "";
            final String szCutPath = getApplication().getExternalCacheDir() + "/" + szCurrentTick + ".tmp";
            final String szOutputPath = getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM) + "/" + szCurrentTick + ".ar";


            start = true;

            AsyncImageSaver imageSaver = new AsyncImageSaver(isSucceed -> {
                AppLogger.logError("ARPrintActivity", "decodingResult:" + isSucceed);
                arPrintTask.setReady(isSucceed);
                progressBar.dismissAllowingStateLoss();
                openPrintPreview(szPathPhoto, isSucceed);
            });
            final HiARAPI arApi;
            arApi = HiARAPI.getInstance();
            arApi.init(this);


            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 8 decodes the logo at one eighth of its width and height.
            opts.inSampleSize = 8;
            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.ar_logo, opts);
            imageSaver.saveWithWatermark(playerView.getBitmap(), watermark, szPathPhoto, arApi);

            // cut a clip of at most 15 s around the current frame
            int nEndPos = 0;
            int nTotalMs = mediaPlayer.getDuration();
            int nFrameMs = playerFragment.getCurrentTimeMs();
            // Worked numbers for a 60000 ms video: at 30000 ms the window is 22500 to 37500; at
            // 3000 ms it is 0 to 15000; at 56000 ms, with 4000 ms left, it is 45000 to 60000. For
            // videos of 15000 ms or less, the start is 0 and the end stays 0.
            if (nTotalMs <= 15000) {
                nFrameMs = 0;
            } else {
                int nRemainingMs = nTotalMs - nFrameMs;
                if (nFrameMs < 7500) {
                    nFrameMs = 0;
                    nEndPos = 15000;
                } else if (nRemainingMs < 7500) {
                    nEndPos = nTotalMs;
                    nFrameMs = nEndPos - 15000;
                } else {
                    nFrameMs = nFrameMs - 7500;
                    nEndPos = nFrameMs + 15000;
                }
            }

            arPrintTask.setImageKey(szPathPhoto);
            arPrintTask.setCutParams(videoPath, szCutPath, szOutputPath, nFrameMs, nEndPos);
        }

        return start;
    }

    /**
     * Every 100 ms, copies the player position to the seek bar and the frame strip, then reposts
     * itself; pausePlayback and onDestroy remove it.
     */
    private Runnable progressUpdater = () -> {
        float position = mediaPlayer.getCurrentPosition();
        videoController.setProgress((int) position);
        playerFragment.seekToPosition(position);
        playerContainer.postDelayed(this.progressUpdater, 100L);
    };


    /**
     * pendingReset is set when playback reaches the end and consumed by the next start, so a
     * replay resets the seek bar and the frame strip to 0.
     */
    private class PlayerStateListener implements PlayerApi.PlayerListener {

        boolean pendingReset = false;

        @Override
        public void onPlayerReady(PlayerApi.PlayerControl mediaPlayer) {
            ARPrintActivity.this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void onPlayStarted() {
            // Moves to the main thread because views are touched. The first start sets up the seek
            // bar over the full duration; later starts only reset the UI after an end.
            runOnUiThread(() -> {
                if (!videoController.isPrepared()) {
                    setStatusIcon(R.drawable.ic_player_status_play);
                    videoController.setup(0, mediaPlayer.getDuration(), videoControllerListener);
                } else if (pendingReset) {
                    videoController.setProgress(0);
                    playerFragment.seekByOffset(false, 0.0F);
                    pendingReset = false;
                }
            });
        }

        @Override
        public void onPlayStopped() {
            // At the end, playback is paused and rewound to 0, so the play button replays from the
            // start.
            runOnUiThread(() -> {
                pendingReset = true;
                pausePlayback();
                mediaPlayer.seekTo(0);
            });
        }
    }
}
