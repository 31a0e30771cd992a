/*
 * Runs the home screen of a Bluetooth printer app: six print-mode tiles, a status strip with
 * battery and progress, and a set of dialogs, all driven by HomePresenter calling the
 * package-private show and hide methods here. A tap is stored in pendingClickId, checked against
 * runtime permissions, and replayed from onRequestPermissionsResult once the grant arrives. At
 * launch, a cached edit image on disk means a print is pending, so onCreate starts a transfer at
 * once or first goes through connection or a printer scan. startImageTask then runs a
 * TransmissionTask on that file, forwarding its progress to the strip and its done or error
 * outcome to the presenter. Most dialogs are shown under the fragment tag "dialog", and
 * dismissDialog removes whichever MessageDialog currently holds it.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ability.AbilityInterface;
import com.drasarex.sdk.HiARAPI;
import com.drasarex.sdk.listener.ActivityLifeListener;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.copy.ArRecognitionListener;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit.CardEditActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.BleScanActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.AboutActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.HelpAndFeedbackActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.MyPrinterActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.util.TextViewAutoSize;
import com.huawei.cv80.printer_huawei.abroad.util.navigation.ActivityNavigator;
import com.huawei.cv80.printer_huawei.abroad.util.navigation.IntentBuilder;
import com.huawei.cv80.printer_huawei.abroad.widget.BusyDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.CancelButton;
import com.huawei.cv80.printer_huawei.abroad.widget.ConnectionDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.LaunchDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;

/**
 * Acts as the presenter's view and also as the ProgressListener handed to each TransmissionTask.
 * onProgress forwards to progressView, so progressView has to be set before a task reports
 * progress; startImageTask sets it before calling execute.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        TransmissionTask.ProgressListener {

    /**
     * Id of the last view tapped while resumed. When a permission request interrupts a tap,
     * onRequestPermissionsResult passes this id back to handleButtonClick on a grant, so the user
     * does not tap again.
     */
    private int pendingClickId;
    /**
     * Request code used by startBleScanWithRequest. It starts at 0; scanForPrinter and
     * scanForPrinterReconnect set it to 8888 or 6666 when Bluetooth is off, so a later
     * startBleScanWithRequest reuses the code of the scan that was put off.
     */
    private int bleScanRequestCode;
    /**
     * The ConnectionDialog built by showConnectionDialog; null until that runs. isIndicatorActive
     * and setIndicatorActive both test it for null, and showReadyState dismisses it once a printer
     * is connected.
     */
    private ConnectionDialog progressIndicator;
    private HomePresenter presenter;
    private long lastBackTime = 0L;
    /**
     * Path of the image waiting to be printed, under the external cache dir and assigned in
     * onCreate. Its existence is what hasEditImageFile tests, and it is the file startImageTask
     * passes to the task.
     */
    private String editImagePath = "";
    private boolean backPressed = false;
    /**
     * Mirrors the stored isUserDenied preference. It is read in showDeniedDialogIfNeeded, cleared
     * when the user accepts the launch dialog, and exposed package-wide through isUserDenied.
     */
    private boolean userDenied = false;
    /**
     * onRequestPermissionsResult compares against this code and the next one to tell the location
     * request apart from the camera-and-storage request.
     */
    private int locationRequestCode = 0x8888;
    private int cameraStorageRequestCode = 0x8889;
    /**
     * Left edge, in pixels, where the highlight sweep starts. onCreate converts 48dp with the
     * display metrics, e.g. 144 px at density 3.0.
     */
    private int highlightStartX;
    /**
     * One AnimatorSet reused for every highlight sweep. stopHighlightAnimation and onDestroy
     * cancel it.
     */
    final AnimatorSet highlightAnimator = new AnimatorSet();
    /**
     * Non-null only while the busy dialog from showConnectingDialog is up. The null check there
     * keeps a second one from being shown, and hideConnectingDialog resets the field.
     */
    private BusyDialog connectingDialog = null;
    // Shows the transfer progress in the status strip; onProgress hands each update to it.
    private TransmissionTask.ProgressListener progressView;

    @Override
    public void onBackPressed() {

        // When presenter.resumeIfPrinting() returns true, the back press is absorbed. Otherwise
        // the printer state is refreshed and the activity closes as usual.
        if (!presenter.resumeIfPrinting()) {
            AppLogger.logError("HomeActivity", "onBackPressed()");
            presenter.refreshPrinterState();
            backPressed = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed location of the pending edit image. Whether it exists later decides if launch goes
        // into the print flow.
        editImagePath = getExternalCacheDir() + "/editImage.tmp";

        Window window = getWindow();
        // setStatusBarColor only applies when translucent status is off and system bar backgrounds
        // are drawn by the window. That is why this flag is cleared and the flag below is added
        // before the color is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // lay the content out behind the status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // draw the status bar background ourselves and make it transparent to blend with our app's layout
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_home);

        // Each tile label is auto-sized between 10 and 15 through TextViewAutoSize, with the same
        // bounds for all six.
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_credentials_print), 10, 15);
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_ar_print), 10, 15);
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_ar_scan), 10, 15);
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_album_print), 10, 15);
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_puzzle_print), 10, 15);
        TextViewAutoSize.applyAutoSize((TextView) findViewById(R.id.TV_business_card_print), 10, 15);

        // Created before the denied dialog and the launch branch below, since both call into the
        // presenter.
        presenter = new HomePresenter(this);

        showDeniedDialogIfNeeded();

        AppLogger.logError("HomeActivity", "Print Path: " + getIntent().getStringExtra("photo_path"));

        // A leftover edit image combined with no photo_path extra is treated as stale, and the
        // cache dir is cleared before the hasEditImageFile check below runs.
        if(getIntent().getStringExtra("photo_path") == null &&
                FileUtil2.fileExists(editImagePath)) {
            FileUtil2.clearCacheDir(this);
        }

        highlightStartX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        // With no pending image, only the connection state is refreshed. With one, the path
        // depends on ImageUtils.logEnabled. When it is set, a BTC link alone is enough to start
        // the transfer; without one, the printer scan opens. When it is clear, both BTC and BLE
        // must be connected to transfer, and every other case goes through
        // presenter.onPrintPressed.
        if (!hasEditImageFile()) {
            presenter.updateConnectionState();
        } else {
            if(ImageUtils.logEnabled) {
                if (AbilityInterface.getInstance().isBtcConnected()) {
                    presenter.startFreshTransmission();
                } else {
                    presenter.updateConnectionState();
                    // Auto connection is stopped first, then the scan screen opens. With Bluetooth
                    // on, its result comes back to onActivityResult under request code 8888.
                    presenter.stopAutoConnection();
                    scanForPrinter();
                }
            } else {

                if (AbilityInterface.getInstance().isBtcConnected()) {
                    if(AbilityInterface.getInstance().isBleConnected()) {
                        presenter.startFreshTransmission();
                    } else{
                        presenter.updateConnectionState();
                        presenter.onPrintPressed();
                    }

                } else{
                    presenter.updateConnectionState();
                    presenter.onPrintPressed();
                }
            }
        }
        setTitleText(getString(R.string.app_name));
    }

    /**
     * Reads the isUserDenied flag from the app's private preferences and, if it is set, asks again
     * with a LaunchDialog. Accepting removes the stored flag, clears userDenied and starts auto
     * connection. Declining finishes the activity and ends the whole process with System.exit(0).
     */
    private void showDeniedDialogIfNeeded() {
        SharedPreferences preferences = getSharedPreferences("com.huawei.cv80.printer_huawei.abroad", MODE_PRIVATE);
        userDenied = preferences.getBoolean("isUserDenied", false);
        if (userDenied) {
            new LaunchDialog.LaunchDialogBuilder(this)
                    .setPositiveButton(R.string.S01001_04,
                            (dialog, id) -> {
                                SharedPreferences prefs = getSharedPreferences("com.huawei.cv80.printer_huawei.abroad", MODE_PRIVATE);
                                prefs.edit().remove("isUserDenied").apply();
                                userDenied = false;
                                presenter.startAutoConnection();
                            })
                    .setNegativeButton(R.string.S01001_05,
                            (dialog, id) -> {
                                finish();
                                System.exit(0);
                            })
                    .create()
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with markResumed in onResume and onRequestPermissionsResult. onClick acts only
        // while isResumedState() is true.
        markPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        markResumed();

        // Every resume without a photo_path extra clears the cache dir, including any edit image
        // left there.
        if(getIntent().getStringExtra("photo_path") == null) {
            FileUtil2.clearCacheDir(this);
        }
    }

    private void setTitleText(String text) {
        TextView titleText = findViewById(R.id.text_title);
        titleText.setText(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        AppLogger.logError("HomeActivity", "onDestroy(): " + hasVisibleActivity());
        // The animator is cancelled and the Bluetooth receiver unregistered before
        // super.onDestroy. Presenter events are unregistered only when hasVisibleActivity() is
        // false afterwards.
        highlightAnimator.cancel();
        presenter.unregisterBtReceiver();
        super.onDestroy();
        if (!hasVisibleActivity()) {
            presenter.unregisterEvents();
        }
    }

    boolean isUserDenied() {
        return userDenied;
    }

    /**
     * A print job counts as pending exactly when the edit image file exists on disk.
     */
    boolean hasEditImageFile() {
        return FileUtil2.fileExists(editImagePath);
    }

    void openMyPrinter() {
        startActivity(new Intent(this, MyPrinterActivity.class));
        ActivityTransition.slideInFromRight(this);
    }

    /**
     * Returns true only if coarse location is already granted. Otherwise it starts the system
     * request and returns false, and the caller does nothing further until
     * onRequestPermissionsResult replays pendingClickId.
     */
    private boolean requestLocationPermission() {
        int needed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ? 1 : 0;

        if (needed != 0) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
        }
        return needed == 0;
    }

    /**
     * Returns true only when both write-storage and camera are already granted. The request always
     * asks for both in this order, which is why the result handler reads grantResults[0] and [1]
     * together.
     */
    private boolean requestCameraAndStoragePermission() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ?
                1 : 0;
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ?
                1 : 0;
        if (writePermission != 0 || cameraPermission != 0) {
            // The system dialog is always requested. If the user has blocked further prompts, the
            // result handler sends the user to the settings dialog instead.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, cameraStorageRequestCode);
        }
        return writePermission == 0 && cameraPermission == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        markResumed();

        AppLogger.logError("HomeActivity", "requestCode: " + requestCode);
        if (requestCode == locationRequestCode) {
            // an interrupted request delivers no results
            if (grantResults.length > 0) {
                AppLogger.logError("HomeActivity", "grantResults: " + grantResults[0]);
                // On a grant, the remembered tap runs again. A denial for which the system will
                // show no rationale (for example, the user chose not to be asked again) opens the
                // settings dialog. A denial that still allows a rationale does nothing.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleButtonClick(pendingClickId);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showGoToSettingsDialog();
                }
            }
        } else if (requestCode == cameraStorageRequestCode) {
            // Goes ahead only when both results are granted, and length > 1 excludes an
            // interrupted request. The settings dialog appears only when neither permission would
            // show a rationale. So if camera is blocked but storage was refused only once, no
            // dialog appears.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                handleButtonClick(pendingClickId);
            } else if (grantResults.length > 1
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showGoToSettingsDialog();
            }
        }
    }

    /**
     * Needs strictly more than 209715200 bytes (200 MiB) free where the external cache dir lives,
     * so exactly that amount fails. For example, 150 MiB free shows the storage dialog and returns
     * false.
     */
    private boolean hasEnoughStorage() {
        boolean flag = true;
        File file = getExternalCacheDir();
        long dlAvailable = FileUtil2.getAvailableSpace("" + file, -1);
        String str = "checkStorageSufficient , Need: 209715200 , dlAvailable: " + dlAvailable;
        AppLogger.logDebug("HomeActivity", str);

        if (dlAvailable <= 209715200L) {
            showStorageInsufficientDialog();
            flag = false;
        }
        return flag;
    }

    void showToast() {
        Toast.makeText(this, getString(R.string.T007), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // My printer is routed through presenter.handleBtRequest rather than starting an activity
        // here. Every branch returns false, reporting the item as not consumed.
        switch (item.getItemId()) {
            case R.id.my_printer:
                presenter.handleBtRequest();
                break;
            case R.id.help_and_feedback:
                startActivity(new Intent(this, HelpAndFeedbackActivity.class));
                ActivityTransition.slideInFromRight(this);
                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                ActivityTransition.slideInFromRight(this);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Reads the shared PrinterConfig, so the icon shows whatever level and charging flag were
     * stored there last.
     */
    void updateBatteryIcon() {
        // A battery level <=1 shows battery_0; 2, 3 and 4 show
        // battery_1 to battery_3; >=5 shows battery_4. Charging always shows the charging icon.
        int fuelLevel = PrinterConfig.getInstance().getBatteryLevel();
        boolean charging = PrinterConfig.getInstance().isCharging();
        ImageView battery = findViewById(R.id.battery);

        if (charging) {
            battery.setImageResource(R.drawable.battery_charging);
        } else if (fuelLevel <= 1) {
            battery.setImageResource(R.drawable.battery_0);
        } else if (fuelLevel == 2) {
            battery.setImageResource(R.drawable.battery_1);
        } else if (fuelLevel == 3) {
            battery.setImageResource(R.drawable.battery_2);
        } else if (fuelLevel == 4) {
            battery.setImageResource(R.drawable.battery_3);
        } else if (fuelLevel >= 5) {
            battery.setImageResource(R.drawable.battery_4);
        }

        // The red tint appears only at the lowest level while not charging.
        if (fuelLevel <= 1 && !charging)
            battery.setColorFilter(Color.RED);
        else
            battery.setColorFilter(Color.TRANSPARENT);
    }

    private void showCenterText(String text) {
        // Posted to the UI thread, so callers on any thread may use it. It always makes the view
        // visible, so clearCenterText leaves an empty visible strip rather than hiding it.
        runOnUiThread(() -> {
            ((TextView) findViewById(R.id.center_text)).setText(text);
            findViewById(R.id.center_text).setVisibility(View.VISIBLE);
        });
    }

    void showSearchingText() {
        showCenterText(getString(R.string.S02002_08));
    }

    void clearCenterText() {
        showCenterText("");
    }

    void showCenterTextWithCount(int count) {
        // String.format fills the one integer placeholder of L02002_15 with count, using the
        // default locale.
        String text = String.format(getString(R.string.L02002_15), count);
        showCenterText(text);
    }

    /**
     * The status text is chosen from the charging flag alone; the connection state is not
     * consulted.
     */
    public void updateStatusText() {
        TextView statusText = findViewById(R.id.status_text);
        if (PrinterConfig.getInstance().isCharging()) {
            statusText.setText(R.string.C02002_02);
        } else {
            statusText.setText(R.string.S02002_01);
        }
    }

    /**
     * Shown after a permission denial that leaves no rationale. The positive button opens this
     * app's system details page; the negative button only closes the dialog.
     */
    private void showGoToSettingsDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage("请到设定页面打开权限")
                .setNegativeButton("取消", null)
                .setPositiveButton("前往设定", (dialog, id) -> openAppSettings())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI carrying this app's name selects its own page in the system settings.
        android.net.Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns true only the first time it runs for this activity's preference file, and it writes
     * the flag at once. AR print and AR scan share the flag, so whichever runs first consumes it.
     */
    private boolean shouldShowArDialog() {
        SharedPreferences preferences = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
        boolean showArDialog = preferences.getBoolean("isShowArDialogBefore", false);
        if (!showArDialog) {
            SharedPreferences prefs = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
            prefs.edit().putBoolean("isShowArDialogBefore", true).apply();
        }
        return !showArDialog;
    }

    /**
     * Single dispatcher for live taps and for replays after a grant. Every print mode first needs
     * camera and storage. When a check fails, the request is already in flight and nothing else
     * happens until its result arrives.
     */
    private void handleButtonClick(int id) {
        switch (id) {
            case R.id.credentials_print:
                if (requestCameraAndStoragePermission()) {
                    AppLogger.logDebug("HomeActivity", "perform credentials_print click");
                    // The gallery modes put an IntentBuilder, and for album and puzzle a Bundle,
                    // on the ActivityNavigator singleton before navigateToHome. The pairs are type
                    // 2 with no extras here, type 1 with ARG_GALLERY_MODE 0, and type 4 with mode
                    // 3.
                    IntentBuilder credentialsPrintBuilder = new IntentBuilder.Builder()
                            .setType(2)
                            .setTargetClass(AlbumGalleryActivity.class)
                            .build();
                    ActivityNavigator.getInstance().setBuilder(credentialsPrintBuilder);
                    ActivityNavigator.getInstance().navigateToHome(HomeActivity.this);
                    ActivityTransition.slideInFromRight(this);
                }
                break;
            case R.id.business_card_print:
                if (requestCameraAndStoragePermission()) {
                    AppLogger.logDebug("HomeActivity", "perform business_card_print click");
                    startActivity(new Intent(this, CardEditActivity.class));
                    ActivityTransition.slideInFromRight(this);
                }
                break;
            case R.id.album_print:
                if (requestCameraAndStoragePermission()) {
                    AppLogger.logDebug("HomeActivity", "perform album_print click");
                    IntentBuilder albumPrintBuilder = new IntentBuilder.Builder()
                            .setType(1)
                            .setTargetClass(AlbumGalleryActivity.class)
                            .build();
                    ActivityNavigator.getInstance().setBuilder(albumPrintBuilder);
                    Bundle extras = new Bundle();
                    extras.putInt("ARG_GALLERY_MODE", 0);
                    ActivityNavigator.getInstance().setExtras(extras);
                    ActivityNavigator.getInstance().navigateToHome(HomeActivity.this);
                    ActivityTransition.slideInFromRight(this);
                }
                break;
            case R.id.puzzle_print:
                if (requestCameraAndStoragePermission()) {
                    AppLogger.logDebug("HomeActivity", "perform puzzle_print click");
                    IntentBuilder puzzlePrintBuilder = new IntentBuilder.Builder()
                            .setType(4)
                            .setTargetClass(AlbumGalleryActivity.class)
                            .build();
                    ActivityNavigator.getInstance().setBuilder(puzzlePrintBuilder);
                    Bundle extras = new Bundle();
                    extras.putInt("ARG_GALLERY_MODE", 3);
                    ActivityNavigator.getInstance().setExtras(extras);
                    ActivityNavigator.getInstance().navigateToHome(HomeActivity.this);
                    ActivityTransition.slideInFromRight(this);
                }
                break;
            case R.id.ar_print:
                // && short-circuits, so free space is checked only once both permissions are held,
                // and the storage dialog never appears alongside a permission prompt.
                if (requestCameraAndStoragePermission() && hasEnoughStorage()) {
                    AppLogger.logDebug("HomeActivity", "perform ar_print click");
                    Intent startVideoSelectPage = new Intent(this, VideoChooseActivity.class);
                    startVideoSelectPage.putExtra("ShowArDialog", shouldShowArDialog());
                    startActivity(startVideoSelectPage);
                    ActivityTransition.slideInFromRight(this);
                }
                break;
            case R.id.ar_scan:
                if (requestCameraAndStoragePermission() && hasEnoughStorage()) {
                    AppLogger.logDebug("HomeActivity", "perform ar_scan click");
                    // The SDK singleton is initialised and given two listeners before startScan.
                    // The lifecycle listener calls trackForeground on start and trackBackground on
                    // stop. The recognition listener is rooted in the application's external cache
                    // dir. The AR first-use flag is consumed as the last argument.
                    HiARAPI api = HiARAPI.getInstance();
                    api.init(getApplicationContext());
                    api.setActivityLifeListener(new ActivityLifeListener() {

                        @Override
                        public void onCreate() {
                            AppLogger.logError("MainActivity", "onCreate: ActivityLifeListener");
                        }

                        @Override
                        public void onStart() {
                            AppLogger.logError("MainActivity", "onStart: ActivityLifeListener");
                            trackForeground();
                        }

                        @Override
                        public void onResume() {
                            AppLogger.logError("MainActivity", "onResume: ActivityLifeListener");
                        }

                        @Override
                        public void onPause() {
                            AppLogger.logError("MainActivity", "onPause: ActivityLifeListener");
                        }

                        @Override
                        public void onStop() {
                            AppLogger.logError("MainActivity", "onstop: ActivityLifeListener");
                            trackBackground();
                        }

                        @Override
                        public void onDestory() {
                            AppLogger.logError("MainActivity", "onDestory: ActivityLifeListener");
                        }
                    });
                    api.setRecoListener(new ArRecognitionListener(getApplication().getExternalCacheDir().toString()));

                    api.startScan(null, getApplicationContext(), true, shouldShowArDialog());
                }
                break;
            case R.id.btn_more:
                // No permission is needed for the overflow menu. It anchors at the end edge of
                // R.id.anchor and reports its choices to onMenuItemClick.
                PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.anchor),
                        Gravity.END);
                popupMenu.inflate(R.menu.menu_home_toolbar);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                break;
            case R.id.right_image:
                // The printer button needs coarse location, which Android requires for Bluetooth
                // LE scans from 6.0 on. Once it is granted, the tap goes to
                // presenter.onPrintPressed.
                if (requestLocationPermission()) {
                    presenter.onPrintPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored unless the activity is resumed. The id is stored before dispatch so
        // that a permission result can replay it.
        if (this.isResumedState()) {
            pendingClickId = view.getId();
            handleButtonClick(view.getId());
        }
    }

    /**
     * Stops auto connection and opens the scan screen with whatever bleScanRequestCode holds.
     * onActivityResult acts only on 8888, so results under 0 or 6666 cause no follow-up there.
     */
    void startBleScanWithRequest() {
        presenter.stopAutoConnection();
        startActivityForResult(new Intent(this, BleScanActivity.class), bleScanRequestCode);
    }

    /**
     * With Bluetooth on, the scan opens at once under 8888. Otherwise the enable-Bluetooth dialog
     * is shown and 8888 is kept for startBleScanWithRequest.
     */
    void scanForPrinter() {
        if (presenter.isBluetoothEnabled()) {
            startActivityForResult(new Intent(this, BleScanActivity.class), 8888);
        } else {
            showPrinterNeededDialog();
            bleScanRequestCode = 8888;
        }
    }

    /**
     * Same flow as scanForPrinter, but under 6666, which onActivityResult leaves unhandled.
     */
    void scanForPrinterReconnect() {
        if (presenter.isBluetoothEnabled()) {
            startActivityForResult(new Intent(this, BleScanActivity.class), 6666);
        } else {
            showPrinterNeededDialog();
            bleScanRequestCode = 6666;
        }
    }

    /**
     * True only while the connection dialog exists and reports that it is showing.
     */
    boolean isIndicatorActive() {
        return progressIndicator != null && progressIndicator.isShowing();
    }

    /**
     * Does nothing before showConnectionDialog has run.
     */
    void setIndicatorActive(boolean enable) {
        if (progressIndicator != null) {
            if (enable) {
                progressIndicator.enablePositive();
            } else {
                progressIndicator.disablePositive();
            }
        }
    }

    /**
     * Asks for a printer while none is paired. While it shows, auto connection waits and the
     * Bluetooth switch turns its button on and off; the button does what the printer button does.
     */
    void showConnectionDialog() {
        progressIndicator = new ConnectionDialog.Builder(this)
                .setMessage(R.string.launch_hint_content)
                .setPositiveButton(R.string.M01003_13, (dialog, which) -> presenter.onPrintPressed())
                .setPositiveEnabled(presenter.isBluetoothEnabled())
                .setCancelListener(dialog -> {
                })
                .build();
        // commitAllowingStateLoss lets this run after the activity state is saved, where a plain
        // commit would throw. The dialog may then be missing after a restore.
        getSupportFragmentManager().beginTransaction().add(progressIndicator, "dialog").commitAllowingStateLoss();
    }

    /**
     * Only a LoadingDialog under the tag progressbar is dismissed; the instanceof test also skips
     * a missing fragment.
     */
    void dismissProgressDialog() {
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progressbar");
        if (dialogFragment instanceof LoadingDialog) {
            ((LoadingDialog) dialogFragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Connected and idle: green background, battery visible, printer button hidden, every mode
     * enabled and the sweep stopped.
     */
    void showReadyState() {
        ((ImageView) findViewById(R.id.rounded_background)).setImageResource(R.drawable.green_rounded_background);
        findViewById(R.id.battery).setVisibility(View.VISIBLE);
        TextView statusText = findViewById(R.id.status_text);
        statusText.setText(R.string.S02002_01);

        findViewById(R.id.right_image).setVisibility(View.INVISIBLE);

        enableView(findViewById(R.id.ar_scan));
        enableView(findViewById(R.id.ar_print));
        enableView(findViewById(R.id.album_print));
        enableView(findViewById(R.id.puzzle_print));
        enableView(findViewById(R.id.credentials_print));
        enableView(findViewById(R.id.business_card_print));

        // A printer is connected, so the dialog asking for one goes; it would hold auto connection.
        if (progressIndicator != null) {
            progressIndicator.dismissAllowingStateLoss();
        }
        stopHighlightAnimation();
    }

    /**
     * No printer: gray background, battery and center text hidden, printer button shown with its
     * printer icon, modes left enabled, and any MessageDialog and the sweep removed.
     */
    void showNotReadyState() {
        TextView statusText = findViewById(R.id.status_text);
        statusText.setText(R.string.N02002_05);
        findViewById(R.id.battery).setVisibility(View.GONE);
        findViewById(R.id.center_text).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.rounded_background)).setImageResource(R.drawable.gray_rounded_background);

        findViewById(R.id.right_image).setVisibility(View.VISIBLE);
        ((CancelButton) findViewById(R.id.right_image)).setImageResource(R.drawable.ic_main_statusbutton_printer);

        enableView(findViewById(R.id.ar_scan));
        enableView(findViewById(R.id.ar_print));
        enableView(findViewById(R.id.album_print));
        enableView(findViewById(R.id.puzzle_print));
        enableView(findViewById(R.id.credentials_print));
        enableView(findViewById(R.id.business_card_print));

        dismissDialog();
        stopHighlightAnimation();
    }

    /**
     * Dims the view to 30% and makes it unclickable; enableView reverses both.
     */
    private void disableView(View view) {
        view.setAlpha(0.3f);
        view.setClickable(false);
    }

    private void enableView(View view) {
        view.setClickable(true);
        view.setAlpha(1.0f);
    }

    /**
     * Switches the strip to transfer mode at 0% and installs progressView. It then wires the task:
     * onDone asks the presenter to print, and onError clears the center text and passes the code
     * to presenter.checkResult. All six modes are disabled while the transfer runs.
     */
    void startImageTask(TransmissionTask task) {
        findViewById(R.id.battery).setVisibility(View.VISIBLE);
        findViewById(R.id.center_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.center_text)).setText(String.format(getString(R.string.S02002_07), 0));
        findViewById(R.id.right_image).setVisibility(View.VISIBLE);
        ((CancelButton) findViewById(R.id.right_image)).setPercentage(0.0f);
        ((TextView) findViewById(R.id.status_text)).setText(R.string.S02002_03);

        // Only the first value of each update is used, written into both the S02002_07 text and
        // the CancelButton's percentage.
        progressView = x -> {
            ((TextView) findViewById(R.id.center_text)).setText(String.format(getString(R.string.S02002_07), x[0]));
            ((CancelButton) findViewById(R.id.right_image)).setPercentage(x[0].intValue());
        };
        task.setCallback(new TransmissionTask.TransmissionCallback() {
            @Override
            public void onDone() {
                presenter.requestPrint();
            }

            @Override
            public void onError(int errorCode) {
                showCenterText("");
                presenter.checkResult(errorCode);
            }
        });

        task.setProgressListener(this);
        task.setContext(this);
        // Callback, listener and context are all set before execute, so no update or outcome can
        // arrive before its handler exists.
        task.execute(editImagePath);

        updateBatteryIcon();
        disableView(findViewById(R.id.ar_scan));
        disableView(findViewById(R.id.ar_print));
        disableView(findViewById(R.id.album_print));
        disableView(findViewById(R.id.puzzle_print));
        disableView(findViewById(R.id.credentials_print));
        disableView(findViewById(R.id.business_card_print));
    }

    @Override
    public void onProgress(Integer... p) {
        progressView.onProgress(p);
    }

    void showNoPaperState() {
        showCenterText(getString(R.string.home_no_paper));
    }

    /**
     * Sweeps the highlight from highlightStartX to the background's right edge (its screen x plus
     * width) on a 2300 ms loop that repeats forever. Before layout the width reads 0, so the sweep
     * would end at the background's left edge. For example, left 60 and width 900 end the sweep at
     * 960.
     */
    public void startHighlightAnimation() {
        ImageView roundedBackground = findViewById(R.id.rounded_background);
        int[] location = new int[2];
        roundedBackground.getLocationOnScreen(location);
        int roundedBackgroundWidth = roundedBackground.getWidth();

        ImageView highlight = findViewById(R.id.highlight);
        highlight.setVisibility(View.VISIBLE);

        ObjectAnimator translationEffect = ObjectAnimator.ofFloat(highlight, "x", highlightStartX, location[0] + roundedBackgroundWidth);
        translationEffect.setRepeatCount(ObjectAnimator.INFINITE);
        translationEffect.setDuration(2300);

        // Four evenly spaced keyframes under linear interpolation: alpha rises 0 to 1 over the
        // first third (about 767 ms), holds, then falls to 0 over the last third.
        ObjectAnimator alphaEffect = ObjectAnimator.ofFloat(highlight,
                "alpha", 0.0f, 1.0f, 1.0f, 0.0f);
        alphaEffect.setDuration(2300);
        alphaEffect.setRepeatCount(ObjectAnimator.INFINITE);

        highlightAnimator.playTogether(alphaEffect, translationEffect);
        highlightAnimator.setInterpolator(new LinearInterpolator());

        highlightAnimator.start();
    }

    /**
     * Hides the highlight, then cancels the set only if it is running.
     */
    private void stopHighlightAnimation() {
        ((ImageView) findViewById(R.id.highlight)).setVisibility(View.INVISIBLE);
        if (highlightAnimator.isRunning()) {
            highlightAnimator.cancel();
        }
    }

    /**
     * Preparing: new status text, center text and printer button hidden, all modes disabled, and
     * the highlight sweep started.
     */
    void showPreparingState() {
        ((TextView) findViewById(R.id.status_text)).setText(R.string.P02002_04);
        findViewById(R.id.center_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.right_image).setVisibility(View.INVISIBLE);

        disableView(findViewById(R.id.ar_scan));
        disableView(findViewById(R.id.ar_print));
        disableView(findViewById(R.id.album_print));
        disableView(findViewById(R.id.puzzle_print));
        disableView(findViewById(R.id.credentials_print));
        disableView(findViewById(R.id.business_card_print));

        startHighlightAnimation();
    }

    /**
     * The negative button resumes through presenter.onResume; the positive button cancels the
     * transfer.
     */
    void showPrintConfirmDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M001_00)
                .setNegativeButton(R.string.M001_02, (dialog, id) -> presenter.onResume())
                .setPositiveButton(R.string.M001_01, (dialog, id) -> presenter.cancelTransmission())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The positive button asks the presenter to enable Bluetooth; the negative button only closes
     * the dialog.
     */
    void showPrinterNeededDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M048_00)
                .setNegativeButton(R.string.M048_02, (dialog, id) -> {
                })
                .setPositiveButton(R.string.M048_01, (dialog, id) -> presenter.enableBluetooth())
                .setAlignment(MessageDialog.TextAlignment.LEFT)
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showStorageInsufficientDialog() {
        // Any current MessageDialog is removed first; the same step opens most of the dialogs
        // below.
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M047_00)
                .setNegativeButton(R.string.M047_01, (dialog, id) -> {
                })
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showInvalidDialog() {
        // Skipped while a fragment tagged dialog_invalid, the tag showInvalidPrinterDialog uses,
        // is attached. This dialog itself is shown under "dialog".
        if (getSupportFragmentManager().findFragmentByTag("dialog_invalid") == null) {
            dismissDialog();
            new MessageDialog.MessageDialogBuilder(this)
                    .setMessage(R.string.M022_00)
                    .setNegativeButton(R.string.M022_01, (dialog, id) -> presenter.checkFirmwareVersion())
                    .build()
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * The closing button of this dialog, and of the invalid, offline, notice and retry dialogs,
     * ends in presenter.checkFirmwareVersion.
     */
    void showErrorDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M039_00)
                .setNegativeButton(R.string.M039_01, (dialog, id) -> presenter.checkFirmwareVersion())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The positive button retries through presenter.startPrint. showRetryOrCancelDialog shows the
     * same message but retries through checkCoverBeforeTransmit instead.
     */
    void showReconnectDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M002_00)
                .setNegativeButton(R.string.M002_02, (dialog, id) -> presenter.checkFirmwareVersion())
                .setPositiveButton(R.string.M002_01, (dialog, id) -> presenter.startPrint())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showRetryOrCancelDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M002_00)
                .setNegativeButton(R.string.M002_02, (dialog, id) -> presenter.checkFirmwareVersion())
                .setPositiveButton(R.string.M002_01, (dialog, id) -> presenter.checkCoverBeforeTransmit())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Uses its own tag, dialog_invalid, so showInvalidDialog can tell it is up. Its positive
     * button retries through presenter.startPrint.
     */
    void showInvalidPrinterDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M014_03)
                .setNegativeButton(R.string.M014_02, (dialog, id) -> presenter.checkFirmwareVersion())
                .setPositiveButton(R.string.M014_01, (dialog, id) -> presenter.startPrint())
                .setAlignment(MessageDialog.TextAlignment.LEFT)
                .build()
                .show(getSupportFragmentManager(), "dialog_invalid");
    }

    void showConnectFailedDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M015_00)
                .setNegativeButton(R.string.M015_02, (dialog, id) -> presenter.checkFirmwareVersion())
                .setPositiveButton(R.string.M015_01, (dialog, id) -> presenter.startPrint())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showOfflineDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M008_00)
                .setNegativeButton(R.string.M008_01, (dialog, id) -> presenter.checkFirmwareVersion())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the caller's text with the same buttons and actions as showConnectFailedDialog.
     */
    void showCustomDialog(String string) {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(string)
                .setNegativeButton(R.string.M015_02, (dialog, id) -> presenter.checkFirmwareVersion())
                .setPositiveButton(R.string.M015_01, (dialog, id) -> presenter.startPrint())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showNoticeDialog() {
        dismissDialog();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M029_00)
                .setPositiveButton(R.string.M029_01, (dialog, id) -> presenter.checkFirmwareVersion())
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    /**
     * setCancelable(false), so only its button closes it. Like showCompletionDialog, it does not
     * call dismissDialog first.
     */
    void showInfoDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M038_00)
                .setPositiveButton(R.string.M038_01, (dialog, id) -> {
                })
                .setCancelable(false)
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }

    void showCompletionDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.M046_00)
                .setNegativeButton(R.string.M046_01, (dialog, id) -> {
                })
                .build()
                .show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Shown only when no BTC link exists and no busy dialog is tracked. It is built with the
     * application context, cannot be cancelled, and stays until hideConnectingDialog runs.
     */
    void showConnectingDialog() {
        AppLogger.logError("HomeActivity", "showConnecting()");

        if (!AbilityInterface.getInstance().isBtcConnected()) {
            if (connectingDialog == null) {
                connectingDialog = new BusyDialog
                        .Builder(getApplicationContext())
                        .setTitle(R.string.M018_00)
                        .setCancelable(false)
                        .build();
                connectingDialog.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Dismisses with state loss allowed and clears the reference, so the next showConnectingDialog
     * can build a new dialog.
     */
    void hideConnectingDialog() {
        AppLogger.logError("HomeActivity", "hideConnecting()");
        if (connectingDialog != null) {
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
    }

    /**
     * Acts only when the fragment found under "dialog" is a MessageDialog; the same instanceof
     * test skips a missing fragment.
     */
    void dismissDialog() {
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment instanceof MessageDialog) {
            ((MessageDialog) dialogFragment).dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logError("HomeActivity", "onActivityResult() ");

        // Only the 8888 scan result is handled. RESULT_OK with a pending image goes on to
        // presenter.checkBattery. Any other result clears the cache when an image is pending and
        // restarts auto connection.
        if (requestCode == 8888) {
            AppLogger.logError("HomeActivity", "6666 resultCode: " + resultCode);
            if (resultCode == RESULT_OK) {
                if (hasEditImageFile()) {
                    presenter.checkBattery();
                }
            } else {
                if (hasEditImageFile()) {
                    FileUtil2.clearCacheDir(this);
                }
                presenter.startAutoConnection();
            }
        }
    }
}
