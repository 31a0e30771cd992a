/*
 * Backs the printer settings screen: it shows whether the classic Bluetooth link to the printer is
 * up, reads the printer's total printed count, unbinds the printer, and runs a two-stage firmware
 * update. The static connected flag drives which state the view shows. The constructor and the
 * base class's link callbacks update it, and so does a successful unbind. A firmware update runs
 * startConnect, then the battery check, then the remote status query in checkPrinterStatus, then
 * FirmwareTransmissionTask, and on its completion FirmwareUpgradeTask. Remote requests go through
 * RemoteTask with a message id, and their answers come back as a DeviceEvent payload cast to the
 * expected message type. The loading dialog is found again by the tag "progressbar", and other
 * dialogs by "dialog".
 */
package com.huawei.cv80.printer_huawei.abroad.ui.settings;

import ability.event.Messages;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.huawei.cv80.printer_huawei.abroad.base.BasePresenter;
import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.task.FirmwareTransmissionTask;
import com.huawei.cv80.printer_huawei.abroad.task.FirmwareUpgradeTask;
import com.huawei.cv80.printer_huawei.abroad.task.RemoteTask;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.ui.home.TransmissionTask;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;

import messaging.core.DeviceEvent;

public class MyPrinterPresenter extends BasePresenter {
    /**
     * Static, so every presenter instance shares it; showConnecting and disconnect branch on it.
     */
    private static boolean connected = false;
    /**
     * Assigned only in startConnectTask, so cancelConnect must not run before a transmission has
     * been started.
     */
    private FirmwareTransmissionTask connectTask;
    private MyPrinterActivity view;
    /**
     * Holds the result of the last enable() request, and is reset when onBluetoothState receives
     * 0.
     */
    private boolean btEnabledByApp = false;

    public MyPrinterPresenter(MyPrinterActivity view) {
        this.view = view;
        // Reload from the BTC link state on each construction, because the static value may be left
        // over from an earlier screen.
        connected = connectionManager.isBtcConnected();
    }

    /**
     * When connected, the loading dialog opened here stays up until fetchTotalPrinted's callback
     * or onBtcDisconnected dismisses it through dismissProgress.
     */
    void showConnecting() {
        if (connected) {
            new LoadingDialog().show(view.getSupportFragmentManager(), "progressbar");
            view.showConnectingState();
            fetchTotalPrinted();
        } else {
            view.showEmptyState();
        }
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Asks the printer for its print count and, on a flags value of 0, stores the returned index
     * in PrinterConfig and switches the view to the connected state.
     */
    private void fetchTotalPrinted() {
        AppLogger.logError("MyPrinterPresenter", "getTotalPrinted");
        Messages.EmptyPayload3205 request = new Messages.EmptyPayload3205();
        RemoteTask task = new RemoteTask.Builder()
                .withRequest(request)
                .withMessageId(12805)
                .withCallback(result -> {
                    Messages.IndexedRequest3205 response = (Messages.IndexedRequest3205) ((DeviceEvent) result).getPayload();
                    // Any other flags value leaves the loading dialog open and the view in its
                    // connecting state.
                    if (response.getFlags() == 0) {
                        AppLogger.logError("MyPrinterPresenter", "getTotalPrinted: " + response.getIndex());
                        PrinterConfig.getInstance().setTotalPrinted(response.getIndex());
                        dismissProgress();
                        view.showConnectedState();
                    }
                }).build();
        task.execute();
    }

    /**
     * Check printer's status before transmitting the firmware
     */
    private void checkPrinterStatus() {
        // Enabled is set to true here, whereas onDisconnect sends the same message id with a
        // default ToggleMessage.
        Messages.ToggleMessage message = new Messages.ToggleMessage();
        message.setEnabled(true);
        RemoteTask task = new RemoteTask.Builder()
                .withRequest(message)
                .withMessageId(12801)
                .withCallback(result -> {
                    // A start value of exactly 10 only shows the prompt dialog; any other value
                    // shows the disconnect dialog and begins the firmware transmission.
                    if (((Messages.RangeRequest3201) ((DeviceEvent) result).getPayload()).getStart() == 10) {
                        view.showPromptDialog();
                    } else {
                        view.showDisconnectDialog();
                        startConnectTask();
                    }
                }).build();
        task.execute();
    }

    /**
     * Unbinds when connected, otherwise starts a new scan
     */
    void disconnect() {
        // If the location permission check returns false, neither branch runs and the call does
        // nothing.
        if (connected) {
            // Disconnect from device
            view.showUnbindDialog();
        } else if (view.checkLocationPermission()) {
            // ConnectionService is stopped before scanning only when paired devices are stored.
            if (PairedDevices.getInstance().hasDevices()) {
                Intent intent = new Intent(view, ConnectionService.class);
                view.stopService(intent);
            }
            view.startBleScan();
        }
    }

    void onDisconnect() {
        // Sends the same status query as checkPrinterStatus, and unbinds only when the answer's
        // start value is not 10.
        Messages.ToggleMessage message = new Messages.ToggleMessage();
        RemoteTask task = new RemoteTask.Builder()
                .withRequest(message)
                .withMessageId(12801)
                .withCallback(result -> {
                    if (((Messages.RangeRequest3201) ((DeviceEvent) result).getPayload()).getStart() == 10) {
                        view.showPromptDialog();
                    } else {
                        // Clear the flag before unbond so later callbacks see the new state. The
                        // stored pairing is cleared only after the disconnect commands are sent.
                        connected = false;
                        PrinterConfig.getInstance().unbond();
                        PrinterConfig.getInstance().sendDisconnectCommands();
                        PrinterConfig.getInstance().clearPairedDevice(view.getApplication(), view.getPackageName());
                        view.showEmptyState();
                    }
                }).build();
        task.execute();
    }

    void startConnect() {
        // A battery level of 2 or below shows the error dialog, while 3 goes on to the status
        // check.
        if (PrinterConfig.getInstance().getBatteryLevel() <= 2) {
            view.showErrorDialog();
        } else {
            checkPrinterStatus();
        }
    }

    /**
     * Start connect task to transmit firmware
     */
    void startConnectTask() {
        // Each call makes a new task and drops the reference to the previous one, so cancelConnect
        // reaches only the latest.
        connectTask = new FirmwareTransmissionTask(view);
        // Only the first value of the progress update is passed on to the view.
        connectTask.setProgressListener(value -> view.updateConnectingProgress(value[0]));
        // Completion of the transmission chains straight into startFirmwareUpgrade.
        connectTask.setCompletionListener(new TransmissionTask.TransmissionCallback() {
            @Override
            public void onDone() {
                view.showUpgradeProgress();
                startFirmwareUpgrade();
            }

            @Override
            public void onError(int errorCode) {

            }
        });
        // A separate listener drives the connecting dialog: it closes on complete and shows a
        // failure on abort.
        connectTask.setTransmissionListener(new FirmwareTransmissionTask.TransmissionListener() {
            @Override
            public void onComplete() {
                view.dismissConnectingDialog();
            }

            @Override
            public void onAbort() {
                view.showTransmitFwFailure();
            }
        });
        connectTask.execute();
    }

    /**
     * Cancel connect process
     */
    void cancelConnect() {
        // Passing true asks the running task to be interrupted as well as cancelled.
        connectTask.cancel(true);
    }

    /**
     * Upgrades the firmware after it has been transmitted
     */
    private void startFirmwareUpgrade() {
        FirmwareUpgradeTask upgradeTask = new FirmwareUpgradeTask();
        // Each upgrade outcome maps to exactly one view call; progress values go straight to
        // view.showProgress.
        upgradeTask.setCallback(new FirmwareUpgradeTask.UpgradeCallback() {

            @Override
            public void onUpgradeFailed() {
                AppLogger.logError("MyPrinterPresenter", "startUpgradeFw() onFail()");
                view.showUpgradeFailure();
            }

            @Override
            public void onUpgradeDone() {
                view.showUpgradeSuccess();
            }

            @Override
            public void onAborted() {
                view.dismissUpgradeDialog();
            }

            @Override
            public void onTimeout() {
                view.showUpgradeFailureRetry();
            }

            @Override
            public void onProgress(int value) {
                view.showProgress(value);
            }
        });
        upgradeTask.execute();
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false on a device with no Bluetooth adapter, since getDefaultAdapter then yields
        // null.
        return btAdapter != null && btAdapter.isEnabled();
    }

    void enableBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            // enable() returns whether the request to turn Bluetooth on was accepted, not whether
            // the radio is on yet.
            btEnabledByApp = btAdapter.enable();
            AppLogger.logWarn("MyPrinterPresenter", "Enable BT back, result: " + btEnabledByApp);
        } else {
            AppLogger.logError("MyPrinterPresenter", "Get BluetoothAdapter NULL!");
        }
    }

    void onBluetoothState(int state) {
        if (state == 0) {
            btEnabledByApp = false;
        }
    }

    @Override
    protected void onBtcConnected() {
        // Unlike showConnecting, this shows the connected state right away without querying the
        // print count.
        connected = true;
        view.showConnectedState();
    }

    @Override
    protected void onBtcDisconnected() {
        // Clears the flag first, then closes both the loading dialog and any dialog tagged
        // "dialog".
        connected = false;
        view.showEmptyState();
        dismissProgress();
        dismissDialog();
    }

    @Override
    protected void onBtSwitchOn() {

    }

    @Override
    protected void onBtSwitchOff() {

    }

    private void dismissProgress() {
        // Uses dismissAllowingStateLoss so closing still works after the activity has saved its
        // state.
        LoadingDialog progressBar = (LoadingDialog)
                view.getSupportFragmentManager().findFragmentByTag("progressbar");
        if (progressBar != null) {
            progressBar.dismissAllowingStateLoss();
        }
    }

    private void dismissDialog() {
        DialogFragment dialog = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onBatteryStatusChanged(boolean isCharging, int level) {
        // The base class handles the battery values first, and then the view's current dialog is
        // closed.
        super.onBatteryStatusChanged(isCharging, level);
        view.dismissDialog();
    }

    @Override
    protected void onTemperatureChanged() {
        view.dismissDialog();
    }

    @Override
    protected void onTotalPrintedChanged() {
        view.dismissDialog();
    }
}
