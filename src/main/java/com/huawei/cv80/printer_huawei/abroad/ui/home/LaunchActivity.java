/*
 * First-run screen: a three-page image pager leads to a welcome dialog, and once the dialog has
 * been accepted, later launches skip straight to the home screen. Two boolean preferences, stored
 * in a file named after the local class name, record that the dialog was shown and that it was
 * accepted, and onCreate branches on them. Accepting the dialog reveals a hint panel and asks for
 * location, storage and camera permissions. The permission result only makes the start button
 * clickable, and goHome opens HomeActivity and finishes this activity.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.ImagePagerAdapter;
import com.huawei.cv80.printer_huawei.abroad.dump.ConfigMonitorThread;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.LaunchDialog;

import java.util.Locale;

public class LaunchActivity extends BaseActivity {

    /**
     * Page currently selected in the pager; the page listener writes it and the next button reads
     * it.
     */
    private int currentPage = 0;
    private ImagePagerAdapter adapter;
    private ViewPager pager;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult does not look at
     * it.
     */
    private int permissionRequestCode = 0x8888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        AppLogger.logError("LaunchActivity", "Version: " + "1.0.0.127");
        AppLogger.logError("LaunchActivity", "Internal version: 30.004.00");
        ImageUtils.logSystemInfo();
        SharedPreferences localSharedPreferences = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
        boolean isPlayedBefore = localSharedPreferences.getBoolean("isPlayedBefore", false);
        boolean isDialogOK = localSharedPreferences.getBoolean("isDialogOK", false);
        // Both flags set means the dialog was accepted on an earlier launch, so the pager is never
        // built and adapter and pager stay null.
        if (isPlayedBefore && isDialogOK) {
            goHome();
            return;
        }
        // Dialog shown but not accepted, for example when the app was closed at the dialog: show
        // it again at once. The pager below is still set up, but hideLaunchViews has already
        // hidden it.
        if (isPlayedBefore && !isDialogOK) {
            showWelcomeDialog();
        }
        FileUtil2.clearHiarData(this);
        TextView nextButton = findViewById(R.id.next_step);
        ViewPager viewPager = findViewById(R.id.viewPager);
        pager = viewPager;
        // Index of the last launch page; the page order follows the layout direction
        int homeIndex;
        // Direction 0 is left-to-right; right-to-left locales get the images in reverse, so the
        // last launch image is at index 0 and the user starts from the other end.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0) {
            this.adapter = new ImagePagerAdapter(this, new int[] {R.drawable.launch_01, R.drawable.launch_02, R.drawable.launch_03});
            homeIndex = 2;
        } else {
            this.adapter = new ImagePagerAdapter(this, new int[] {R.drawable.launch_03, R.drawable.launch_02, R.drawable.launch_01});
            homeIndex = 0;
        }
        this.pager.setAdapter(this.adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Reaching the last launch page switches the button label to I01008_05; every
                // other page uses I01008_01.
                if (currentPage == homeIndex) {
                    nextButton.setText(R.string.I01008_05);
                } else {
                    nextButton.setText(R.string.I01008_01);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        nextButton.setOnClickListener(view -> {
            // Each tap moves one page toward homeIndex: left-to-right (homeIndex 2) goes 0 to 1 to
            // 2, right-to-left (homeIndex 0) goes 2 to 1 to 0. On homeIndex the tap opens the
            // welcome dialog instead.
            if(currentPage == homeIndex){
                showWelcomeDialog();
            } else {
                int selectedPage = currentPage;
                if (selectedPage > homeIndex){
                    selectedPage --;
            } else {
                    selectedPage ++;
            }
                pager.setCurrentItem(selectedPage, true);
        }});
        // In right-to-left the first launch image sits at getCount() - 1, here 2, so the pager
        // starts there without animation.
        if (homeIndex == 0) {
            this.pager.setCurrentItem(this.adapter.getCount() - 1, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks matter because the early goHome return in onCreate leaves adapter and
        // pager unset.
        ImagePagerAdapter imagePagerAdapter = this.adapter;
        if (imagePagerAdapter != null) {
            imagePagerAdapter.clearImages();
        }
        ViewPager viewPager = this.pager;
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive sticky full screen: hide the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(4614);
    }

    /**
     * Makes the hint panel, its title, its content and the start button visible; it is called only
     * from the dialog's positive button.
     */
    private void showBlueCardHint() {
        findViewById(R.id.bluecard_hint).setVisibility(View.VISIBLE);
        findViewById(R.id.bluecard_hint_title).setVisibility(View.VISIBLE);
        findViewById(R.id.bluecard_hint_content).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_start_now).setVisibility(View.VISIBLE);
    }

    /**
     * Any view wired to this handler leaves for the home screen through goHome.
     */
    public void onClick(View view){
        goHome();
    }

    private void markPlayedBefore() {
        getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit().putBoolean("isPlayedBefore", true).apply();
    }

    private void markDialogConfirmed() {
        getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit().putBoolean("isDialogOK", true).apply();
    }

    private void showWelcomeDialog() {
        hideLaunchViews();
        // The played flag is written before the dialog appears, so closing the app at the dialog
        // sends the next launch into the isPlayedBefore && !isDialogOK branch.
        markPlayedBefore();
        new LaunchDialog.LaunchDialogBuilder(this)
                .setPositiveButton(R.string.S01001_04, (dialog, which) -> {
                    // Accepting records the confirmation so the next launch goes straight home,
                    // then shows the hint and asks for any missing permissions; declining finishes
                    // the activity without setting that flag.
                    markDialogConfirmed();
                    showBlueCardHint();
                    requestMissingPermissions();
                })
                .setNegativeButton(R.string.S01001_05, (dialog, which) -> finish())
                .create().show(getSupportFragmentManager(), "dialog");
    }

    private void hideLaunchViews() {
        findViewById(R.id.viewPager).setVisibility(View.INVISIBLE);
        findViewById(R.id.next_step).setVisibility(View.INVISIBLE);
        // The indicator is hidden through post, so the change runs later from the UI thread's
        // message queue rather than immediately.
        findViewById(R.id.pageIndicatorView).post(() -> findViewById(R.id.pageIndicatorView).setVisibility(View.INVISIBLE));
    }

    public void requestMissingPermissions() {
        // The request is made only when at least one of the four permissions is missing; the same
        // four are checked in hasAllPermissions.
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
            }, permissionRequestCode);
        }
    }

    private boolean hasAllPermissions() {
        boolean coarseLocationGranted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean writeStorageGranted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean readStorageGranted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean cameraGranted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        AppLogger.logError("LaunchActivity", "ACCESS_COARSE_LOCATION: " + coarseLocationGranted);
        AppLogger.logError("LaunchActivity", "WRITE_EXTERNAL_STORAGE: " + writeStorageGranted);
        AppLogger.logError("LaunchActivity", "READ_EXTERNAL_STORAGE: " + readStorageGranted);
        AppLogger.logError("LaunchActivity", "CAMERA: " + cameraGranted);
        // Each grant state is logged through logError; the result is true only when all four are
        // granted.
        return coarseLocationGranted && writeStorageGranted && readStorageGranted && cameraGranted;
    }

    private void startDelayedTask(){
        ConfigMonitorThread configMonitorThread = new ConfigMonitorThread(this.getApplicationContext(), 3000);
        configMonitorThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The start button becomes clickable whether the permissions were granted or denied.
        findViewById(R.id.btn_start_now).setClickable(true);
    }

    private void goHome() {
        // The config monitor thread starts only in ImageUtils.testMode with every permission
        // granted. HomeActivity opens either way, and this activity is finished so Back does not
        // return to it.
        if (ImageUtils.testMode && hasAllPermissions()){
            startDelayedTask();
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
