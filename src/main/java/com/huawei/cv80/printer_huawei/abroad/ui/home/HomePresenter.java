/*
 * Drives the home screen of a Bluetooth printer app: it keeps a five-value state, starts or stops
 * ConnectionService for auto connection, and reacts to Bluetooth switch, connection and device
 * events that arrive through the BasePresenter overrides. A print goes from checkBattery through
 * checkCoverBeforeTransmit to startFreshTransmission, which runs a TransmissionTask. After that,
 * requestPrint and startPrint arm printImage, which waits for a completion event and either counts
 * the print or passes the result code to checkResult. A disconnect during TRANSMITTING records a
 * time mark, and if the next connection's status reply comes within 10 seconds of it,
 * requestReceivedLength resumes the transfer from the printer's reported offset. Every UI effect
 * goes through the HomeActivity view, which must not be used after unregisterEvents clears it.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import ability.AbilityInterface;
import bluetooth.lite.entry.RankedEntry;
import ability.event.Messages;
import messaging.core.DeviceEvent;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.huawei.cv80.printer_huawei.abroad.application.MyApplication;
import com.huawei.cv80.printer_huawei.abroad.base.BasePresenter;
import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.task.RemoteTask;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handle Home Logic
 */
public class HomePresenter extends BasePresenter {
    private static final String TAG = "HomePresenter";

    /**
     * Values held in state: INIT with no BTC link, READY when connected and idle, TRANSMITTING
     * while a TransmissionTask sends the image, PRINTING while waiting for the print-done event,
     * and SHOWING while the countdown from event 12771 is displayed.
     */
    private final int INIT = 0;
    private final int READY = 1;
    private final int TRANSMITTING = 2;
    private final int PRINTING = 3;
    private final int SHOWING = 4;

    private HomeActivity view;
    private AbilityInterface connectionManager2 = AbilityInterface.getInstance();
    /**
     * Latest transfer started by startTransmission, kept so that cancelTransmission and event
     * 12771 can cancel it.
     */
    private TransmissionTask transmissionTask;
    private int state = INIT;
    /**
     * Set when the confirm dialog interrupts a transfer; while it is set, requestPrint only
     * records the request and onResume starts the print later.
     */
    private boolean printPaused = false;
    private BroadcastReceiver btReceiver = null;
    /**
     * Time in ms of a disconnect that happened while TRANSMITTING; zero means no pending
     * retransmit, and checkPrinterStatus resumes only within 10000 ms of it.
     */
    private long retransmitTimeMark = 0;  // Re-Transmission timestamp
    /**
     * Static, so every presenter instance shares the no-paper flag; it is cleared on disconnect or
     * when event 12770 reports paper.
     */
    private static boolean paperError = false;
    /**
     * True when enable() accepted the request, which tells onBtSwitchOn to open the scan screen
     * instead of auto connecting.
     */
    private boolean btEnablePending = false;
    /**
     * Keeps requestPrint from starting a second print; cleared by resetState and by the print-done
     * callback.
     */
    private boolean printRequested = false;

    HomePresenter(HomeActivity view) {
        this.view = view;
    }

    /**
     * The guards return early in this order: location permission, user denial, Bluetooth off,
     * dialog showing, scan screen busy, already connected. Only the Bluetooth-off case registers
     * the switch receiver, so turning Bluetooth on later reaches onBtSwitchOn and retries.
     */
    void startAutoConnection() {
        if (ContextCompat.checkSelfPermission(view, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.logWarn(TAG, "Auto connection not start: Not have location permission.");
            return;
        }
        if (view.isUserDenied()) {
            AppLogger.logWarn(TAG, "Auto connection not start: User denied permission.");
            return;
        }
        if (!isBluetoothEnabled()) {
            AppLogger.logWarn(TAG, "Auto connection not start: Bluetooth not enable");
            registerBtReceiver();
            return;
        }
        if (view.isIndicatorActive()) {
            AppLogger.logWarn(TAG, "Auto connection not start: Connection dialog showing");
            return;
        }
        if (!((MyApplication) view.getApplication()).canStartAutoConnect()) {
            AppLogger.logWarn(TAG, "Auto connection not start: BleScanActivity working");
            return;
        }

        if (AbilityInterface.getInstance().isBtcConnected()) {
            AppLogger.logWarn(TAG, "BTC connected, no need to auto connection");
            return;
        }
        // A running service is stopped before it is started again, so every call begins a fresh
        // attempt; with no paired devices the connection dialog is shown instead.
        if (PairedDevices.getInstance().hasDevices()) {
            Intent intentConType = new Intent(view, ConnectionService.class);
            if (view.isConnectionServiceRunning()) {
                AppLogger.logError(TAG, "ConnectionService already running, stop service first");
                view.stopService(intentConType);
            }
            AppLogger.logWarn(TAG, "startAutoConnection service");
            view.startService(intentConType);
        } else {
            AppLogger.logWarn(TAG, "No paired devices, stop auto connection");
            view.showConnectionDialog();
        }
    }

    /**
     * Stops the service only under the condition startAutoConnection would have started it: not
     * connected and at least one paired device.
     */
    void stopAutoConnection() {
        AppLogger.logWarn(TAG, "stopAutoConnection");
        view.hideConnectingDialog();
        if (!AbilityInterface.getInstance().isBtcConnected() && PairedDevices.getInstance().hasDevices()) {
            Intent intentConType = new Intent(view, ConnectionService.class);
            view.stopService(intentConType);
        }
    }

    /**
     * Prunes stored addresses that the phone no longer reports as bonded. Removals are collected
     * first and applied after the loop, so the address collection is never changed while it is
     * being iterated. With the adapter disabled, getPhoneBondedDevices returns null and the stored
     * list stays untouched.
     */
    private void syncPairedDevices() {
        List<RankedEntry> phoneList = getPhoneBondedDevices();
        if (phoneList != null) {
            List<String> deviceRemoved = new ArrayList<>();
            for (String device : PairedDevices.getInstance().getAddresses()) {
                if (!containsDevice(phoneList, device)) {
                    deviceRemoved.add(device);
                }
            }
            if (!deviceRemoved.isEmpty()) {
                AppLogger.logError(TAG, "Some device not included in phone paired list, list size: " + phoneList.size());
                for (String device : deviceRemoved) {
                    AppLogger.logError(TAG, "remove from paired list: " + device);
                    PairedDevices.getInstance().getAddresses().remove(device);
                }
            }
            AppLogger.logError(TAG, "New List");
            for (String device : PairedDevices.getInstance().getAddresses()) {
                AppLogger.logError(TAG, "Paired device: " + device);
            }
        }
    }

    /**
     * Linear search; compareTo returning 0 means the entry's value equals item exactly, so a
     * difference in letter case counts as a mismatch.
     */
    private boolean containsDevice(List<RankedEntry> devices, String item) {
        boolean exist = false;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).value.compareTo(item) == 0) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Returns null only when the adapter is off, and an empty list when it is on with no bonds;
     * any device whose state is not BOND_BONDED is dropped.
     */
    private List<RankedEntry> getPhoneBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<RankedEntry> deviceList = null;
        if (!adapter.isEnabled()) {
            return deviceList;
        }
        deviceList = new ArrayList<>();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice item : devices) {
                if (item.getBondState() == BluetoothDevice.BOND_BONDED) {
                    deviceList.add(new RankedEntry(item.getName(), item.getAddress()));
                }
            }
        }
        return deviceList;
    }

    /**
     * Update connection state and UI
     */
    void updateConnectionState() {
        syncPairedDevices();

        AbilityInterface connection = AbilityInterface.getInstance();
        // Connected moves to READY and redraws battery and status, then reapplies the no-paper
        // view on top. Disconnected falls back to INIT and clears paperError, so an old paper
        // error does not carry over to the next connection.
        if (connection.isBtcConnected()) {
            state = READY;
            view.showReadyState();
            view.updateBatteryIcon();
            view.updateStatusText();
            if (paperError) {
                view.showNoPaperState();
            }
        } else {
            state = INIT;
            paperError = false;
            view.showNotReadyState();
        }
    }

    void handleBtRequest() {
        // Opening the printer screen is refused with a toast while an image is being sent or
        // printed.
        if (state != PRINTING && state != TRANSMITTING) {
            view.openMyPrinter();
        } else {
            view.showToast();
        }
    }

    /**
     * Callback when battery status changed
     */
    @Override
    protected void onBatteryStatusChanged(boolean isCharging, int level) {
        super.onBatteryStatusChanged(isCharging, level);
        view.updateBatteryIcon();
        // Status text is redrawn only in READY or SHOWING; during a transfer or a print only the
        // battery icon changes.
        if (state == READY || state == SHOWING) {
            view.updateStatusText();
        }
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        // stopAutoConnection uses view, so it must run before view is cleared.
        stopAutoConnection();
        view = null;
    }

    void startFreshTransmission() {
        // Offset 0 sends the whole image; requestReceivedLength passes a non-zero offset to
        // resume.
        startTransmission(0);
    }

    /**
     * Start image transmission task
     *
     * @param offset start index for transmission
     */
    private void startTransmission(int offset) {
        AppLogger.logError(TAG, "startTransmission");
        // State is set before the task starts, so events that arrive during the transfer, such as
        // 12771, see TRANSMITTING.
        state = TRANSMITTING;
        transmissionTask = new TransmissionTask(offset);
        view.startImageTask(transmissionTask);
    }

    /**
     * Handle press event for print button
     */
    void onPrintPressed() {
        // In INIT the press stops the auto-connect service and starts a manual reconnect scan; in
        // TRANSMITTING it pauses and asks for confirmation; every other state ignores it.
        if (state == INIT) {
            stopAutoConnection();
            view.scanForPrinterReconnect();
        } else if (state == TRANSMITTING) {
            printPaused = true;
            view.showPrintConfirmDialog();
        }
    }

    /**
     * Handle cancel transmission, reset state
     */
    void cancelTransmission() {
        AppLogger.logError(TAG, "cancelTransmission");
        if (transmissionTask != null) {
            transmissionTask.cancel(true);
        }
        // EmptyPayload3002 is sent whether or not a task existed; the same message goes out on low
        // battery and when the retransmit window has expired.
        boolean isOk = AbilityInterface.getInstance().sendRequest(new Messages.EmptyPayload3002());
        AppLogger.logError(TAG, "isMessageOK: " + isOk);
        if (paperError) {
            view.showNoPaperState();
        } else {
            view.clearCenterText();
        }
        resetState();
    }

    void onResume() {
        // A print that requestPrint deferred while paused starts here; printPaused is always
        // cleared, so later requests start at once.
        if (printRequested && printPaused) {
            startPrint();
        }
        printPaused = false;
    }

    /**
     * Request start print
     */
    void requestPrint() {
        // Example: with printPaused true, requestPrint only sets printRequested, and onResume then
        // calls startPrint. A second requestPrint before the print finishes does nothing.
        if (!printRequested) {
            printRequested = true;
            if (!printPaused) {
                startPrint();
            }
        }
    }

    /**
     * Start Print procedure when image transmitted to the PP
     */
    void startPrint() {
        AppLogger.logError(TAG, "startPrint");
        // check battery level
        AppLogger.logError(TAG, "Check battery before startPrint " +
                PrinterConfig.getInstance().getBatteryLevel());
        // A battery level at or below 1 aborts: the printer gets the same message as in
        // cancelTransmission and the state returns to READY.
        if (PrinterConfig.getInstance().getBatteryLevel() <= 1) {
            boolean isOk = AbilityInterface.getInstance().sendRequest(new Messages.EmptyPayload3002());
            AppLogger.logError("TransmissionTask", "isMessageOK: " + isOk);
            view.showInfoDialog();
            view.clearCenterText();
            resetState();
        } else {
            state = PRINTING;
            view.showPreparingState();
            // Sends IndexedMessage3003 with 0, then waits for completion through printImage.
            AbilityInterface.getInstance().sendRequest(new Messages.IndexedMessage3003(0));
            printImage();
        }
    }

    /**
     * Wait for the print done event from PP, then check the result or update the printed count
     */
    private void printImage() {
        // Waits on message id 12545 and reads the result from the IndexedRequest3101 flags. If
        // state became SHOWING in the meantime, state and counter are left alone, but
        // printRequested is still cleared.
        new RemoteTask.Builder().withMessageId(12545).withCallback(event -> {
            AppLogger.logError(TAG, "NotifyEventPrintImageDone");
            Messages.IndexedRequest3101 indexedRequestU = (Messages.IndexedRequest3101) ((DeviceEvent) event).getPayload();
            int resultCode = indexedRequestU.getFlags();
            boolean isError = resultCode != 0;
            printRequested = false;
            if (state != SHOWING) {
                resetState();
                if (isError) {
                    checkResult(resultCode);
                } else {
                    // The printed total is kept through getTotalPrinted/setTotalPrinted.
                    // Each success adds one, e.g. 41 becomes 42.
                    int total = 1 + PrinterConfig.getInstance().getTotalPrinted();
                    AppLogger.logWarn(TAG, "Update total printed number: " + total);
                    PrinterConfig.getInstance().setTotalPrinted(total);
                }
            }
        }).build().execute();
    }

    /**
     * Handle result code
     *
     * @param code result code
     */
    void checkResult(int code) {
        // Positive codes are shifted down by 256, so 229 becomes -27 and takes the first branch;
        // negative codes pass through unchanged.
        if (code > 0) {
            code -= 256;
        }
        AppLogger.logError(TAG, "checkResult:" + code);
        // Only the -27 branch resets state; the other branches only show a dialog and leave state
        // unchanged.
        if (code == -27) {
            view.showInfoDialog();
            view.clearCenterText();
            resetState();
        } else if (code == -26) {
            view.showNoticeDialog();
        } else if (code == -20) {
            view.showInvalidDialog();
            view.showNoPaperState();
        } else if (code == -25) {
            view.showNoticeDialog();
        } else if (code == -24) {
            view.showInvalidPrinterDialog();
        } else if (code == -23) {
            view.showConnectFailedDialog();
        } else if (code == -21) {
            view.showOfflineDialog();
        } else {
            // Any unlisted value ends here with the shifted number shown, e.g. 300 shows Result
            // code : 44.
            view.showCustomDialog("Result code : " + code);
        }
    }

    /**
     * Send a message to printers with firmware 00.1E00 or later, then reset state
     */
    void checkFirmwareVersion() {
        String hdVersion = PrinterConfig.getInstance().getHardwareVersion();
        String compareString = "00.1E00";
        // The comparison is lexicographic, character by character; uppercasing makes a reported
        // 00.1e00 equal the threshold, and 00.1F00 sorts above it. resetState runs either way.
        if (hdVersion.toUpperCase().compareTo(compareString) >= 0) {
            AbilityInterface.getInstance().sendRequest(new Messages.IndexedMessage3020(0));
        }
        resetState();
    }

    /**
     * Reset attr and update UI state
     */
    private void resetState() {
        // Outcomes of prints and transfers end here, returning to READY and clearing
        // printRequested so the next requestPrint can go ahead.
        printRequested = false;
        state = READY;
        view.showReadyState();
        view.updateStatusText();
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, so null counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    void enableBluetooth() {
        // The receiver is registered before enable(), so the STATE_ON broadcast cannot arrive
        // while nothing is listening.
        registerBtReceiver();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // enable() reports whether the request was accepted, not whether Bluetooth is already
            // on.
            btEnablePending = adapter.enable();
            AppLogger.logWarn(TAG, "Enable BT back, result: " + btEnablePending);
        } else {
            AppLogger.logError(TAG, "Get BluetoothAdapter NULL!");
        }
    }

    //=========================== BT listener ============================//
    /**
     * Register BT switch listener
     */
    private void registerBtReceiver() {
        // Only one receiver exists at a time; repeated calls from startAutoConnection,
        // enableBluetooth or onBtSwitchOff keep the existing one.
        if (btReceiver != null) {
            AppLogger.logError(TAG, "BT broadcast receiver already init");
        } else {
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    assert action != null;
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            // While the indicator is active, the receiver stays registered and
                            // only flips the indicator on the UI thread. Otherwise it hands off to
                            // onBtSwitchOn and unregisters itself, so later changes need a new
                            // registration.
                            case BluetoothAdapter.STATE_ON:
                                if (view.isIndicatorActive()) {
                                    view.runOnUiThread(() -> view.setIndicatorActive(true));
                                } else {
                                    onBtSwitchOn();
                                    unregisterBtReceiver();
                                }
                                break;
                            // TURNING_OFF is handled rather than OFF, so the indicator is cleared
                            // as soon as shutdown begins.
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                if (view.isIndicatorActive()) {
                                    view.runOnUiThread(() -> view.setIndicatorActive(false));
                                }
                                break;
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            view.registerReceiver(btReceiver, filter);
        }
    }

    void unregisterBtReceiver() {
        // The null check lets repeated calls do nothing; clearing the field lets
        // registerBtReceiver create a new receiver.
        if (btReceiver != null) {
            view.unregisterReceiver(btReceiver);
            btReceiver = null;
        }
    }

    @Override
    protected void onBtSwitchOn() {
        AppLogger.logError(TAG, "onBtSwitchOn:" + btEnablePending);
        view.dismissProgressDialog();
        // After an enable the user asked for, the scan screen opens and the pending flag is used
        // up. Otherwise auto connection starts only if no dialog shows and the scan screen is
        // idle; failing that, the indicator is switched on.
        if (btEnablePending) {
            btEnablePending = false;
            view.startBleScanWithRequest();
            ((MyApplication) view.getApplication()).setCurrentActivityName("ui.connection.BleScanActivity");
        } else if (!view.isIndicatorActive() && ((MyApplication) view.getApplication()).canStartAutoConnect()) {
            startAutoConnection();
        } else {
            view.setIndicatorActive(true);
        }
    }

    @Override
    protected void onBtSwitchOff() {
        AppLogger.logError(TAG, "onBtSwitchOff");
        // Registering again makes sure the next STATE_ON reaches onBtSwitchOn.
        registerBtReceiver();
        view.setIndicatorActive(false);
    }

    /**
     * Reset status for different app state
     */
    void refreshPrinterState() {
        PrinterConfig.getInstance().sendDisconnectCommands();
    }
    //=========================== BT listener end ============================//


    //=========================== BT Connection listener ============================//
    @Override
    protected void onBtcConnected() {
        AppLogger.logError(TAG, "onConnect()");
        // Clears the inherited active flag and redraws as READY, then queries printer status,
        // which may resume printing or retransmission.
        active = false;
        updateConnectionState();
        checkPrinterStatus();
    }

    @Override
    protected void onBtcDisconnected() {
        AppLogger.logError(TAG, "onDisconnect()");

        syncPairedDevices();
        view.hideConnectingDialog();

        // Check retransmit flow
        if (ImageUtils.cacheEnabled) {
            // A disconnect during a transfer records the time. Any other disconnect keeps an
            // existing mark only if it is under 10 seconds old. Example: a mark at 1000 ms and a
            // disconnect at 7000 ms give 6000, so the mark stays; at 12000 ms it is reset. A zero
            // mark is always reset, since the difference is the whole clock value.
            if (state == TRANSMITTING) {
                retransmitTimeMark = System.currentTimeMillis();
                AppLogger.logWarn(TAG, "[ReTransmit] Retransmit time mark: " + retransmitTimeMark);
            } else {
                long currentMillis = System.currentTimeMillis();
                if (currentMillis - retransmitTimeMark > 0 && currentMillis - retransmitTimeMark < 10000) {
                    AppLogger.logWarn(TAG, "[ReTransmit] Retransmit time mark: " + retransmitTimeMark);
                } else {
                    AppLogger.logWarn(TAG, "[ReTransmit] Reset retransmit time mark");
                    retransmitTimeMark = 0;
                }
            }
        }

        // Auto connection restarts at once only in the foreground; in the background, active is
        // set true and onEnterForeground retries later.
        if (view.isAppForeground()) {
            active = false;
            startAutoConnection();
        } else {
            active = true;
        }
        updateConnectionState();
    }

    @Override
    protected void onEnterForeground() {
        AppLogger.logError(TAG, "onEnterForeground(): " + state);
        // After a disconnect, updateConnectionState leaves state at INIT, so coming back to the
        // foreground starts the deferred auto connection.
        if (state == INIT) {
            startAutoConnection();
            active = false;
        }
    }

    @Override
    protected void onPairedDeviceFound() {
        view.showConnectingDialog();
    }

    @Override
    protected void onConnectSuccess() {
        view.hideConnectingDialog();
    }

    @Override
    protected void onConnectFail() {
        view.hideConnectingDialog();
    }

    /**
     * Ask for confirmation while transmitting
     *
     * @return true while transmitting or printing
     */
    boolean resumeIfPrinting() {
        // Returns true for TRANSMITTING, after pausing and showing the confirm dialog, and for
        // PRINTING; any other state, e.g. READY, returns false.
        boolean result = true;
        if (state == TRANSMITTING) {
            printPaused = true;
            view.showPrintConfirmDialog();
        } else if (state != PRINTING) {
            result = false;
        }
        return result;
    }

    //=========================== BT Connection listener end ============================//


    //=========================== Printer event handling ============================//
    @Override
    public void onEvent(DeviceEvent event) {
        super.onEvent(event);
        // A false paper flag shows the no-paper view and sets paperError, which later stops
        // checkBattery from transmitting and is reapplied by updateConnectionState.
        if (event.getCode() == 12770) {
            AppLogger.logError(TAG, "EVENT_PAPER_STATUS_CHANGE");
            Messages.FlagRequest flagRequest = (Messages.FlagRequest) event.getPayload();
            boolean hasPaper = flagRequest.isFlag();
            if (hasPaper) {
                view.clearCenterText();
                paperError = false;
            } else {
                view.showInvalidDialog();
                view.showNoPaperState();
                paperError = true;
            }
        }

        if (event.getCode() == 12771) {
            // Event 12771 cancels a running transfer, then enters SHOWING with the payload's
            // seconds, and SHOWING also keeps printImage from resetting state. Event 12772 returns
            // to READY and restores the centre text according to paperError.
            if (state == TRANSMITTING) {
                view.showReadyState();
                transmissionTask.cancel(true);
            }
            view.dismissDialog();
            state = SHOWING;
            Messages.PairRequest request = (Messages.PairRequest) event.getPayload();
            int second = request.getSecond();
            AppLogger.logError(TAG, "EVENT_POWER_OFF: " + second);
            view.showCenterTextWithCount(second);
        } else if (event.getCode() == 12772) {
            state = READY;
            AppLogger.logError(TAG, "EVENT_POWER_OFF_CANCEL");
            if (paperError) {
                view.showNoPaperState();
            } else {
                view.clearCenterText();
            }
        }

        // These codes are only logged; state does not change.
        switch (event.getCode()) {
            case 12673:
            case 12675:
            case 12676:
            case 12677:
            case 12678:
            case 12688:
            case 12691:
                AppLogger.logError(TAG, "Error event : " + event.getCode());
                break;
            case 12690:
                AppLogger.logError(TAG, "EVENT_WARNING_JAMMED");
                break;
            case 12692:
                AppLogger.logError(TAG, "EVENT_WARNING_COVER_OPENED");
                break;
            case 12693:
                AppLogger.logError(TAG, "EVENT_WARNING_INVALID_PAPER");
                break;
            case 12694:
                AppLogger.logError(TAG, "EVENT_WARNING_GET_PAPER_ERROR");
                break;
            case 12695:
                AppLogger.logError(TAG, "EVENT_WARNING_PRINTER_HEAD_OVERHEAT");
                break;
        }
    }
    //=========================== Printer event handling end ============================//

    private void checkPrinterStatus() {
        // The reply to message id 12801 carries the device state in start and the error code in
        // end of RangeRequest3201.
        Messages.ToggleMessage request = new Messages.ToggleMessage();
        request.setEnabled(true);
        new RemoteTask.Builder()
                .withRequest(request)
                .withMessageId(12801)
                .withCallback(event -> {
                    int errCode = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getEnd();
                    int devState = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getStart();
                    AppLogger.logError(TAG, "checkPrinterStatus:" + errCode + ", DeviceStatus: " + devState);
                    // Device state 1 is treated as printing: state becomes PRINTING and the
                    // print-done wait is armed again.
                    if (devState == 1) {
                        state = PRINTING;
                        view.showPreparingState();
                        printImage();
                    } else if (ImageUtils.cacheEnabled && retransmitTimeMark != 0) {
                        long currentMillis = System.currentTimeMillis();
                        // Within 10000 ms of the mark, the printer is asked how much it received;
                        // after that, the transfer is cancelled. The mark is cleared in both
                        // cases, so it is used only once.
                        if (currentMillis - retransmitTimeMark > 0 && currentMillis - retransmitTimeMark < 10000) {
                            AppLogger.logWarn(TAG, "[ReTransmit] Start retransmit flow: ReqGetPrinterReceivedImageLength");
                            requestReceivedLength();
                        } else {
                            AppLogger.logWarn(TAG, "[ReTransmit] Timeout, send cancel");
                            AbilityInterface.getInstance().sendRequest(new Messages.EmptyPayload3002());
                        }
                        retransmitTimeMark = 0; // reset mark
                    }
                })
                .build().execute();
    }

    private void requestReceivedLength() {
        new RemoteTask.Builder()
                .withRequest(new Messages.EmptyPayload3204())
                .withMessageId(12804)
                .withCallback(event -> {
                    // Resumes only if isSameAsLast holds and the edit image file still exists;
                    // otherwise the printer gets the message cancelTransmission sends.
                    Messages.TripleValue3204 triple = (Messages.TripleValue3204) ((DeviceEvent) event).getPayload();
                    int receivedLength = triple.getFirst();
                    int totalLength = triple.getSecond();
                    AppLogger.logWarn(TAG, "[ReTransmit] GET_PRINTER_RECEIVED_IMAGE_LENGTH: " + receivedLength + "/" + totalLength);
                    boolean isSameAsLast = PairedDevices.getInstance().isSameAsLast();
                    boolean isTempFileExist = view.hasEditImageFile();
                    AppLogger.logWarn(TAG, "isReTransmissionValid: " + isSameAsLast + ", isTempFileExist: " + isTempFileExist);
                    if (isSameAsLast && isTempFileExist) {
                        // Out-of-range offsets restart from zero, e.g. 5000 of 4000, or -1, both
                        // resend the whole image.
                        if (receivedLength > totalLength || receivedLength < 0) {
                            AppLogger.logError(TAG, "Invalid received len " + receivedLength + ", reset to 0");
                            receivedLength = 0;
                        }
                        startTransmission(receivedLength);
                    } else {
                        AppLogger.logWarn(TAG, "Cancel re-transmission");
                        AbilityInterface.getInstance().sendRequest(new Messages.EmptyPayload3002());
                    }
                })
                .build().execute();
    }

    /**
     * Check the error when transmission task start
     */
    void checkCoverBeforeTransmit() {
        // Uses the same id 12801 as checkPrinterStatus, but with a default ToggleMessage. Device
        // state 10 is tested before any error code, only error code 0 starts a fresh transfer, and
        // unlisted codes are only logged.
        new RemoteTask.Builder()
                .withRequest(new Messages.ToggleMessage())
                .withMessageId(12801)
                .withCallback(event -> {
                    int errCode = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getEnd();
                    int devState = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getStart();
                    if (devState == 10) {
                        view.showCompletionDialog();
                    } else if (errCode == -23) {
                        view.showRetryOrCancelDialog();
                    } else if (errCode == -20) {
                        view.showInvalidDialog();
                    } else if (errCode == -28) {
                        view.showErrorDialog();
                    } else if (errCode == 0) {
                        startFreshTransmission();
                    } else {
                        AppLogger.logError(TAG, "checkCoverOpenBeforeTransit:" + errCode);
                    }
                })
                .build()
                .execute();
    }

    void checkBattery() {
        // A battery level at or below 1 shows the info dialog; with paperError set nothing
        // happens, so no transfer starts until paper is reported.
        boolean isLowBattery = PrinterConfig.getInstance().getBatteryLevel() <= 1;
        if (isLowBattery) {
            view.showInfoDialog();
        } else if (!paperError) {
            checkCoverBeforeTransmit();
        }
    }
}
