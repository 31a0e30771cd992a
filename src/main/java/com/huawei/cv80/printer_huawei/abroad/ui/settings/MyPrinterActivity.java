/*
 * Drives the printer settings screen. MyPrinterPresenter, created with this activity, holds the
 * connection work, and the package-private show and dismiss methods switch the screen among empty,
 * connecting and connected layouts and open its dialogs. The settings row at position 5 starts the
 * firmware check, which may offer an upgrade. Finding a printer runs BleScanActivity for request
 * 6666. If Bluetooth is off, a prompt is shown and a receiver waits for the adapter to turn on.
 * Most dialogs share the fragment tag "dialog", which dismissDialog looks up.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ability.AbilityInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.DeviceInfoList;
import com.huawei.cv80.printer_huawei.abroad.application.MyApplication;
import com.huawei.cv80.printer_huawei.abroad.base.SettingListAdapter;
import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.BleScanActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.ListDividerDecoration;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.BusyDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.ConnectionDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class MyPrinterActivity extends BaseActivity implements SettingListAdapter.OnItemClickListener {

    private Toolbar toolbar;
    /**
     * Set only by showDisconnectDialog. dismissConnectingDialog, updateConnectingProgress and
     * showUpgradeProgress use it without a null check, so showDisconnectDialog must run first.
     */
    private ProgressDialog connectingDialog;
    /**
     * Null until showUpgradeProgress builds it. showProgress, dismissUpgradeDialog and the success
     * and failure dialogs call it directly, so they rely on that call having happened.
     */
    BusyDialog upgradeDialog;
    /**
     * Only read in showConnectedState, which checks for null and dismisses it only while it is
     * visible.
     */
    ConnectionDialog progressFragment;
    private MyPrinterPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_printer);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setNavigationOnClickListener(view-> onBackPressed());

        ImageView printerImage = findViewById(R.id.printer_image);
        printerImage.setColorFilter(getColor(R.color.darkGray));

        presenter = new MyPrinterPresenter(this);
        // The presenter starts the connecting display before initRecyclerView runs, so at that
        // moment the list has no adapter yet.
        presenter.showConnecting();

        initRecyclerView();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The receiver may already have unregistered itself on STATE_ON, so this flag
        // guards the call.
        if (stateReceiverRegistered) {
            unregisterStateReceiver();
        }
        super.onDestroy();
    }

    private boolean stateReceiverRegistered = false;

    void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
        stateReceiverRegistered = true;
    }

    void unregisterStateReceiver() {
        unregisterReceiver(bluetoothReceiver);
        stateReceiverRegistered = false;
    }

    /**
     * Reacts only to adapter state changes, and of those only to STATE_ON. It closes the progress
     * bar, asks the presenter to disconnect and unregisters, so later toggles are ignored. A
     * missing state extra yields ERROR, which matches no case.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            assert action != null;
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        dismissProgressBar();
                        presenter.disconnect();
                        unregisterStateReceiver();
                        break;
                }
            }
        }
    };

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(deviceAdapter);

        // The listener is set after the adapter is attached. Row clicks then arrive in onItemClick
        // with the row position.
        deviceAdapter.setListener(this);
    }

    /**
     * Field initializers run before onCreate, so DeviceInfoList gets the activity before any view
     * exists.
     */
    private DeviceInfoList deviceAdapter = new DeviceInfoList(this);

    /**
     * Removes nothing itself. It only tells the adapter its data changed, so the rows are redrawn
     * from whatever DeviceInfoList holds now.
     */
    void clearDevices() {
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the screen first. Then the presenter's events are
        // unregistered, and only then does the transition play.
        presenter.unregisterEvents();
        ActivityTransition.slideInFromLeft(this);
    }

    void showDisconnectDialog() {
        // The dialog is kept in connectingDialog so later progress updates and cancellation reach
        // the same instance. Its cancel button calls presenter.cancelConnect.
        connectingDialog = new ProgressDialog.ProgressDialogBuilder(getApplicationContext())
                .setMessageResId(R.string.M011_00)
                .setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int w) {
                        presenter.cancelConnect();
                    }
                })
                .setCancelable(false)
                .create();
        connectingDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showErrorDialog() {
        // One button, which only cancels the dialog.
        MessageDialog noResponseDialog = new MessageDialog.MessageDialogBuilder(getApplicationContext())
                .setMessageResId(R.string.M005_00)
                .setPositiveButtonResId(R.string.M005_01, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
        noResponseDialog.show(getSupportFragmentManager(), "dialog");
    }

    void dismissConnectingDialog() {
        connectingDialog.cancel();
    }

    void updateConnectingProgress(int progress) {
        connectingDialog.updateProgress(progress);
    }

    void showProgress(int progress) {
        upgradeDialog.setProgress(progress);
    }

    void showUpgradeProgress() {
        // The connecting dialog is closed before the busy dialog opens under the same "dialog"
        // tag. From here on, progress goes to upgradeDialog.
        connectingDialog.cancel();
        upgradeDialog = new BusyDialog.Builder(getApplicationContext())
                .setTitle(R.string.M013_00)
                .setCancelable(false)
                .build();
        upgradeDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showUpgradeSuccess() {
        upgradeDialog.cancel();
        // Confirming success leaves through onBackPressed, so presenter events are unregistered
        // and the transition plays.
        new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M004_00)
                .setPositiveButtonResId(R.string.M004_01, (dialogInterface, i) -> MyPrinterActivity.this.onBackPressed())
                .create()
                .show(this.getSupportFragmentManager(), "upgradeSuccessDialog");
    }

    void showUpgradeFailure() {
        // Like the retry variant below, this closes the busy dialog first. Its button does nothing
        // further.
        upgradeDialog.cancel();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage("打印机升级失败")
                .setPositiveButtonResId(R.string.M006_01, (dialogInterface, i) -> {
                })
                .setCancelable(false)
                .create()
                .show(this.getSupportFragmentManager(), "upgradeFailDialog");
    }

    void showUpgradeFailureRetry() {
        upgradeDialog.cancel();
        new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M006_00)
                .setPositiveButtonResId(R.string.M006_01, (dialogInterface, i) -> {
                    // Retrying resends the disconnect commands and resets the screen to its empty
                    // state instead of restarting the upgrade.
                    PrinterConfig.getInstance().sendDisconnectCommands();
                    MyPrinterActivity.this.showEmptyState();
                })
                .setCancelable(false)
                .create()
                .show(this.getSupportFragmentManager(), "upgradeFailDialog");
    }

    void dismissUpgradeDialog() {
        upgradeDialog.cancel();
    }

    void showTransmitFwFailure() {
        // Leaves upgradeDialog untouched; only this message dialog is shown.
        new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M036_00)
                .setPositiveButtonResId(R.string.M036_01, (dialogInterface, i) -> {
                })
                .setCancelable(false)
                .create()
                .show(this.getSupportFragmentManager(), "transmitFwFailDialog");
    }

    /**
     * Static, so one Toast is reused across calls and across activity instances. It is built from
     * the application context, so it holds no activity.
     */
    private static Toast toast = null;

    /**
     * The first call creates and shows the toast. Later calls replace its text and duration and
     * show it again only when its view is not on screen, so quick repeated calls update one toast
     * instead of queuing several.
     */
    public static void showToast(Context context, String content, int time) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), content, time);
            toast.show();
        } else {
            toast.setText(content);
            toast.setDuration(time);
            if (!toast.getView().isShown()) {
                toast.show();
            }
        }
    }

    /**
     * Three outcomes, checked in order. Hardware below 00.22F0 gets a warning and stops. Hardware
     * at or above 00.7900 together with protocol at or above 00.7300 gets the T002 toast. Anything
     * else is offered the upgrade dialog.
     */
    private void checkFirmwareVersion() {
        PrinterConfig config = PrinterConfig.getInstance();
        DecimalFormat df = new DecimalFormat("##0.00");
        float size = 0;

        // String.compareTo compares character codes, not numbers. For example, "00.2100" against
        // "00.22F0" first differs at index 4, where '1' < '2', so the result is negative and the
        // warning is shown. Digits sort before uppercase letters, so '9' < 'F'.
        if(config.getHardwareVersion().compareTo("00.22F0") < 0) {
            new MessageDialog.MessageDialogBuilder(getApplicationContext())
                    .setTitle("Warning")
                    .setMessage("請先使用HATKXX0_Android_20180926_v1.0.0.102_0.58.20.apk更新FW(Printer FW 0.22F0 + BT FW 0.24F0)版本")
                    .setPositiveButton("OK", (dialog, i) -> {
                        dialog.cancel();
                    })
                    .setCancelable(false)
                    .create()
                    .show(getSupportFragmentManager(),"dialog");
            return;
        }

        // Uppercasing both sides makes hex letters compare alike. For example, "00.79a0" becomes
        // "00.79A0", which is above "00.7900" because 'A' > '0'. Both thresholds must hold; if
        // either version is lower, the upgrade dialog is offered.
        if (config.getHardwareVersion().toUpperCase().compareTo("00.7900".toUpperCase()) >= 0 && config.getProtocolVersion().toUpperCase().compareTo("00.7300".toUpperCase()) >= 0) {

            showToast(this, getString(R.string.T002), Toast.LENGTH_SHORT);

        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getApplicationContext());

            try {
                InputStream istr = getResources().openRawResource(R.raw.fw07900);
                if (istr != null) {
                    // Divides the byte count from available() by 1024 twice, so 3,145,728 gives
                    // 3.0. If reading fails the exception is only printed and size stays 0.
                    size = (float) istr.available() / 1024 / 1024;
                    istr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String message = "";

            // A null Locale means String.format applies no localization, so the size always uses
            // '.' as its decimal separator. Debug mode shows version numbers and N/A where the
            // release text shows OTA_detail.
            if(ImageUtils.debugMode) {
                message = getString(R.string.M010_01) + " 1.0.0.128 (00.7900+00.7300)\n" +
                        getString(R.string.M010_02) + " " + String.format((Locale) null, getString(R.string.M010_03), size) + "\n\n" +
                        getString(R.string.M010_04) + "\n" + "N/A";
            }
            else {
                message = getString(R.string.M010_01) + " 1.0.0.128\n" +
                        getString(R.string.M010_02) + " " + String.format((Locale) null, getString(R.string.M010_03), size) + "\n\n" +
                        getString(R.string.M010_04) + "\n" + getString(R.string.OTA_detail);
            }

            builder
                    .setTitleResId(R.string.M010_00)
                    .setMessage(message)
                    .setNegativeButtonResId(R.string.M010_07, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButtonResId(R.string.M010_06, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The upgrade starts only while isBtcConnected returns true. Otherwise
                            // confirming only closes the dialog.
                            if (AbilityInterface.getInstance().isBtcConnected()) {
                                presenter.startConnect();
                            }
                        }
                    })
                    .setAlignment(MessageDialog.TextAlignment.LEFT)
                    .setCancelable(true)
                    .create()
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    void showForgetDeviceDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M046_00)
                .setNegativeButtonResId(R.string.M046_01, (dialogInterface, i) -> {
                })
                .create()
                .show(this.getSupportFragmentManager(), "dialog");
    }

    void dismissProgressBar() {
        // Looks up the fragment tagged "progressbar" and does nothing if it is absent or is not a
        // LoadingDialog. dismissAllowingStateLoss also works after the state has been saved, where
        // a plain dismiss would throw.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("progressbar");
        if(fragment instanceof LoadingDialog) {
            ((LoadingDialog) fragment).dismissAllowingStateLoss();
        }
    }

    void dismissDialog() {
        // Closes the MessageDialog shown under the "dialog" tag, as HomeActivity.dismissDialog does.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment instanceof MessageDialog) {
            ((MessageDialog) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Only position 5 reacts; every other row is ignored.
        switch (position) {
            case 5: // 更新韌體
                checkFirmwareVersion();
                break;
        }
    }

    @SuppressLint("StringFormatInvalid")
    void showUnbindDialog() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage(getString(R.string.M003_00, PrinterConfig.getInstance().getProductName()))
                .setNegativeButtonResId(R.string.M003_02, (dialogInterface, i) -> {
                })
                .setPositiveButtonResId(R.string.M003_01, (dialogInterface, i) -> presenter.onDisconnect())
                .create()
                .show(this.getSupportFragmentManager(), "dialog");
    }

    void showEmptyState() {
        // INVISIBLE hides the list but keeps its layout space, so the other views do not shift.
        findViewById(R.id.recycleView).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.my_printer_button)).setText(R.string.M01003_13);
        findViewById(R.id.printer_image).setVisibility(View.VISIBLE);
        findViewById(R.id.printer_text).setVisibility(View.VISIBLE);
        findViewById(R.id.my_printer_button).setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the list's visibility and the button's visibility as they were. Only the button text,
     * image and caption change.
     */
    void showConnectingState() {
        ((Button) findViewById(R.id.my_printer_button)).setText(R.string.M01003_10);
        findViewById(R.id.printer_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.printer_text).setVisibility(View.INVISIBLE);
    }

    void showConnectedState() {
        findViewById(R.id.recycleView).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.my_printer_button)).setText(R.string.M01003_10);
        findViewById(R.id.printer_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.printer_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.my_printer_button).setVisibility(View.VISIBLE);

        // The progress fragment is dismissed only when it exists and is showing. clearDevices then
        // redraws the list that has just been made visible.
        if(progressFragment != null) {
            if (progressFragment.isVisible()) {
                progressFragment.dismissAllowingStateLoss();
            }
        }
        clearDevices();
    }

    /**
     * Every click routed here disconnects, whatever view was tapped.
     */
    public void onClick(View view) {
        presenter.disconnect();
    }

    /**
     * Must equal the 0x8888 case in onRequestPermissionsResult. Otherwise the result would fall
     * through the switch unhandled.
     */
    private int permissionRequestCode = 0x8888;
    /**
     * Returns true only when coarse location is already granted.
     */
    boolean checkLocationPermission() {

        boolean result = true;

        boolean cannotAccessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

        if (cannotAccessCoarseLocation) {
            // The system prompt is always requested. If the user has blocked further prompts, the
            // result handler sends the user to the settings dialog instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    permissionRequestCode);
            // Returns false once the request is launched. The outcome arrives later in
            // onRequestPermissionsResult.
            result = false;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 取消alert dialog
        dismissDialog();

        AppLogger.logError("MyPrinterActivity", "requestCode: " + requestCode);

        switch (requestCode) {
            case 0x8888: {
                // an interrupted request delivers empty results
                if (grantResults.length > 0) {
                    AppLogger.logError("MyPrinterActivity", "grantResults: " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // A grant continues. A denial that blocks further prompts opens the
                        // settings dialog; any other denial or an empty result array changes nothing.
                        presenter.disconnect();
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        showPermissionRationale();
                    }
                }
                break;
            }
        }
    }

    /**
     * The negative button has no listener. The positive button sends the user to the app's system
     * settings page.
     */
    private void showPermissionRationale() {
        new MessageDialog.MessageDialogBuilder(this)
                .setMessage("请到设定页面打开权限")
                .setNegativeButton("取消", null)
                .setPositiveButton("前往设定", (dialog, which) -> openAppSettings())
                .create().show(getSupportFragmentManager(), "dialog");
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI with this app's package name makes ACTION_APPLICATION_DETAILS_SETTINGS
        // open this app's own info page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * With Bluetooth on, the connection service is stopped when paired devices exist, and the scan
     * starts for result 6666. With it off, the prompt and the state receiver take over, and
     * STATE_ON leads to presenter.disconnect.
     */
    void startBleScan() {

        if(presenter.isBluetoothEnabled()) {
            if (PairedDevices.getInstance().hasDevices()) {
                stopService(new Intent(MyPrinterActivity.this, ConnectionService.class));
            }

            Intent intent = new Intent(MyPrinterActivity.this, BleScanActivity.class);

            startActivityForResult(intent, 6666);
            ((MyApplication) getApplication()).setCurrentActivityName("ui.connection.BleScanActivity");
        }
        else {
            showPromptDialog();

            registerStateReceiver();
        }

    }

    void showPromptDialog() {
        // The positive button asks the presenter to enable Bluetooth; the negative button does
        // nothing.
        new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M048_00)
                .setNegativeButtonResId(R.string.M048_02, (dialogInterface, i) -> {
                })
                .setPositiveButtonResId(R.string.M048_01, (dialogInterface, i) -> presenter.enableBluetooth())
                .setAlignment(MessageDialog.TextAlignment.LEFT)
                .create()
                .show(MyPrinterActivity.this.getSupportFragmentManager(), "dialog");
    }

    private void startAutoConnection() {
        // Runs only when not connected and when paired devices exist. A running service is stopped
        // before startService, so the service starts over.
        if(!AbilityInterface.getInstance().isBtcConnected()) {
            if (PairedDevices.getInstance().hasDevices()) {
                Intent service = new Intent(this, ConnectionService.class);

                if (isConnectionServiceRunning()) {
                    AppLogger.logError("MyPrinterActivity","ConnectionService already running, stop service first");
                    stopService(service);
                }

                AppLogger.logWarn("MyPrinterActivity","startAutoConnection service");
                startService(service);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 6666 comes from startBleScan: RESULT_OK shows the connected layout, and any other code
        // shows the empty layout and restarts auto connection. For 7777 the result code is passed
        // to presenter.onBluetoothState.
        switch (requestCode) {
            case 6666:
                if (resultCode == Activity.RESULT_OK) {
                    // connected successfully
                    showConnectedState();
                } else {
                    // failed
                    showEmptyState();

                    startAutoConnection();
                }
                break;
            case 7777:
                presenter.onBluetoothState(resultCode);
                break;
        }
    }
}
