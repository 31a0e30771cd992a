/*
 * Screen where the user picks a video: a gallery fragment fills the container, and picking a video
 * starts the AR print screen with its path. A content observer on the external video store runs on
 * its own HandlerThread and only sets pendingRefresh. onResume reads that flag and refreshes the
 * fragment once, on the main thread. On a fresh launch an information dialog is shown when the
 * intent asks for it.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.ARPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.gallery.GalleryFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.ImageChangeObserver;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog.MessageDialogBuilder;

public class VideoChooseActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private GalleryFragment videoFragment;
    private HandlerThread observerThread;
    private ImageChangeObserver mediaObserver;
    /**
     * Set by the observer callback on observerThread and read then cleared in onResume.
     */
    private boolean pendingRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_choose);
        // load and set toolbar
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        // The navigation arrow goes through onBackPressed so it gets the same slide-out animation.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        showVideoGallery();

        // register to monitor media database change
        observerThread = new HandlerThread("ImageListener");
        observerThread.start();
        // The callback runs on observerThread's looper, so it only flags the change; fragment
        // refresh happens later on the main thread.
        mediaObserver = new ImageChangeObserver(new Handler(observerThread.getLooper()),
                () -> pendingRefresh = true);
        // false is notifyForDescendants, so the observer is registered for this URI without its
        // descendants.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        // This runs on the first onCreate only, as long as the launching intent carries the flag;
        // on recreation the dialog is restored by the fragment manager.
        boolean showDialog = getIntent().getBooleanExtra("ShowArDialog", false);
        if (showDialog && savedInstanceState == null) {
            new MessageDialogBuilder(this)
                    .setMessageResId(R.string.M045_00)
                    .setPositiveButtonResId(R.string.M045_01, null)
                    .setAlignment(MessageDialog.TextAlignment.LEFT)
                    .create().show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes seen while the screen was in the background cause one refresh when it returns.
        if (pendingRefresh) {
            if (videoFragment != null) {
                videoFragment.refresh();
            }
            pendingRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is unregistered before its looper quits, so no callback is dispatched to a
        // stopped thread.
        getContentResolver().unregisterContentObserver(mediaObserver);
        observerThread.quit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide applies to the closing transition.
        ActivityTransition.slideInFromLeft(this);
    }

    /**
     * Shows the video gallery fragment in the container
     */
    public void showVideoGallery() {
        // Each call makes a new fragment and replaces any present one, including one restored
        // after recreation; commitAllowingStateLoss lets it commit even after state was saved.
        videoFragment = new GalleryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.FL_Fragment_Container, videoFragment).commitAllowingStateLoss();
    }

    public void openArPrint(String videoPath) {
        Bundle bundle = new Bundle();
        // The chosen path travels in the intent extras under this key.
        bundle.putString("ARG_VIDEO_PATH", videoPath);
        Intent intent = new Intent(this, ARPrintActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Called right after startActivity so the slide applies to the opening of the new screen.
        prepareNavigation();
    }

    /**
     * The opening slide; ARPrintActivity slides back from the left when it closes.
     */
    private void prepareNavigation() {
        ActivityTransition.slideInFromRight(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the two known items, which are only logged, and false otherwise so the
        // click is not consumed.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.item_1:
                AppLogger.logDebug("VideoChooseActivity", "R.id.item_1 click");
                break;
            case R.id.item_2:
                AppLogger.logDebug("VideoChooseActivity", "R.id.item_2 click");
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
