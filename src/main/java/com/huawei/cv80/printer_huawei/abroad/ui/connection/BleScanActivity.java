/*
 * Drives the printer connection screen: it brings the BLE and BTC layers into a usable state,
 * scans, lets a printer be picked from a dialog, connects, then reads printer details and finishes
 * with a result. Control moves through requests sent via AbilityInterface and completion events
 * returned through EventRouter into handleEvent, which issues the next request, so each step waits
 * for the previous step's event. Fields such as chosenDevice, connectAfterStop and
 * connectionActive carry state from a request to its later event. ImageUtils.logEnabled picks
 * between two flows: choice from the dialog, or automatic connect when targetDevice's name appears
 * in scan results.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.connection;

import ability.AbilityInterface;
import app.ble.scan.DeviceEntry;
import bluetooth.lite.entry.RankedEntry;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import ability.event.Messages;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Toast;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.widget.BleScanDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.BusyDialog;

import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the scan dialog's scan listener and item-click listener, so BleScanDialog calls
 * onRescan, onExit and onItemClick once onCreate has wired them.
 */
public class BleScanActivity extends BaseActivity implements BleScanDialog.BleScanListener, BleScanDialog.ItemClickListener {

    /**
     * Set by stopScanBtc and read when the scan-stop event arrives, so the stop request alone
     * decides whether a connect or a new scan follows.
     */
    private boolean connectAfterStop;
    /**
     * Counterpart of connectAfterStop: when true and ImageUtils.logEnabled is set, the scan-stop
     * event starts a fresh scan.
     */
    private boolean scanAfterStop;
    private ArrayList<DeviceEntry> pairedDevices = new ArrayList<>();
    private ArrayList<DeviceEntry> scannedDevices = new ArrayList<>();
    /**
     * Read only when ImageUtils.logEnabled is false: a scan result whose key equals this entry's
     * name is connected automatically, and this name and address are saved on success.
     */
    private DeviceEntry targetDevice;
    private BleScanDialog scanDialog;
    private BusyDialog progressDialog;
    /**
     * Device being connected: key holds the name, value the address used by the connect request,
     * the pairing check and the final setCurrent call.
     */
    private RankedEntry chosenDevice;
    /**
     * Guards the whole connect chain from connectBtc to the total-printed reply; it is cancelled
     * only on that reply, on failure or on release.
     */
    private Timer connectionTimer = new Timer();
    /**
     * Replaced on every startScanBtc and cancelled as soon as a matching scan result arrives, so
     * its timeout task runs only when no printer shows up.
     */
    private Timer scanTimer = new Timer();
    /**
     * Built with the looper of the thread that creates the activity, so posted state checks run on
     * the UI thread; releaseResources drops any still pending.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Cleared on connection failure or timeout so the deinit-done events that follow do not
     * restart BLE or BTC; onRescan sets it again.
     */
    private boolean connectionActive = true;
    /**
     * Time in milliseconds of the last list refresh; 0 lets the first matching scan result through
     * at once.
     */
    long lastScanUpdate = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.logWarn("BleScanActivity", "onCreate");
        setContentView(R.layout.activity_ble_scan_2);

        // The dialog is shown before checkBleState so the list exists when scan events arrive;
        // being non-cancelable, the back key or an outside tap does not dismiss it.
        scanDialog = new BleScanDialog();
        scanDialog.setCancelable(false);
        scanDialog.show(getSupportFragmentManager(), "dialog");
        scanDialog.setItemClickListener(this);
        scanDialog.setScanListener(this);

        // Registered before checkBleState sends its first request so no completion event is
        // missed; releaseResources unregisters.
        EventRouter.register(this);

        checkBleState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setStatusBarColor(getColor(R.color.aqua_blue));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onEnterBackground() {
        super.onEnterBackground();
        // Advertising pauses while the app is in the background and restarts on return; both calls
        // do nothing unless ImageUtils.logEnabled is set.
        stopBleAdvertising();
    }

    @Override
    public void onEnterForeground() {
        super.onEnterForeground();
        startBleAdvertising();
    }

    @Override
    public void onExit() {
        // The dialog's exit goes through onBackPressed, so scanning stops, resources are released
        // and RESULT_CANCELED is set just as for the back key.
        onBackPressed();
    }

    @Override
    public void onRescan() {

        // Clearing both lists and the throttle lets the next scan result show immediately.
        pairedDevices.clear();
        scannedDevices.clear();
        scanDialog.updateDevices(pairedDevices, scannedDevices);
        scanDialog.setHint(getString(R.string.S02004_01),false);
        lastScanUpdate = 0;
        if (ImageUtils.logEnabled) {
            // A cancelled Timer rejects new tasks, so startScanBtc builds a new one each time.
            scanTimer.cancel();
            // The restart goes by way of a deinit: the BTC deinit-done event calls initBtc while
            // connectionActive is true, and its init-done event starts a new scan, so
            // connectionActive must be set before deInitBtc is sent.
            startBleAdvertising();
            connectionActive = true;
            deInitBtc();
        }

    }

    @Override
    public void onItemClick(int position, DeviceEntry item) {
        AppLogger.logError("BleScanActivity", "Choose device: " + item.name + " " + item.address + " " + item.priority);
        // Dismissing with state loss allowed avoids an exception when the activity's state has
        // already been saved.
        scanDialog.dismissAllowingStateLoss();

        if (ImageUtils.logEnabled){
            // Advertising and the scan timeout stop first; stopScanBtc(true, false) then makes the
            // scan-stop event call connectBtc.
            stopBleAdvertising();
            scanTimer.cancel();
            // chosenDevice must be set before stopScanBtc: the scan-stop event connects to
            // chosenDevice.value.
            chosenDevice = toDeviceInfo(item);
            stopScanBtc(true, false);
        }

        // The busy dialog's title depends on whether the address is both bonded in the system and
        // recorded in PairedDevices.
        if (isAlreadyPaired(listBondedDevices(), chosenDevice)) {
            progressDialog = new BusyDialog.Builder(getApplicationContext())
                    .setTitle(getString(R.string.M018_00))
                    .setCancelable(false)
                    .build();
            progressDialog.show(getSupportFragmentManager(), "dialog");
        } else {
            progressDialog = new BusyDialog.Builder(getApplicationContext())
                    .setTitle(getString(R.string.M016_00))
                    .setCancelable(false)
                    .build();
            progressDialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Timers, pending polls and the event subscription are dropped before teardown so no
        // callback reaches a destroyed activity.
        releaseResources();
        super.onDestroy();
        AppLogger.logWarn("BleScanActivity", "onDestroy");
    }

    /**
     * Runs only with ImageUtils.logEnabled and acts on the current BLE state code: some codes
     * deinit BLE, whose done event calls this method again while connectionActive holds; 4 and 8
     * re-check after 50 ms; 7 starts advertising and moves on to BTC; 9 sends initBle, whose done
     * event starts advertising and initBtc. Other codes do nothing.
     */
    private void checkBleState() {

        AppLogger.logError("BleScanActivity", "BLE state: " + AbilityInterface.getBleState());
        AppLogger.logError("BleScanActivity", "BTC state: " + AbilityInterface.getBtcState());

        if (ImageUtils.logEnabled){
            switch (AbilityInterface.getBleState()) {
                case 2:
                case 3:
                case 5:
                case 10:
                    AppLogger.logError("BleScanActivity", "Unexpected BLE state: " + AbilityInterface.getBleState() + ", deinit BLE and restart");
                    deInitBle();
                    break;

                case 4:
                case 8:
                    // Busy state: check again shortly
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBleState();
                        }
                    }, 50);
                    break;

                case 7:
                    startBleAdvertising();
                    checkBtcState();
                    break;

                case 9:
                    initBle();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Same pattern for the BTC layer, reached from BLE state 7: listed codes deinit BTC, whose
     * done event re-inits it while connectionActive holds; 4 and 8 poll every 50 ms; 9 inits BTC
     * with ImageUtils.logEnabled set and otherwise deinits BLE.
     */
    private void checkBtcState() {

        switch (AbilityInterface.getBtcState()) {
            case 2:
            case 3:
            case 5:
            case 7:
            case 10:
                deInitBtc();
                break;
            case 4:
            case 8:
                // Busy state: check again shortly
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkBtcState();
                    }
                }, 50);
                break;
            case 9:
                if (ImageUtils.logEnabled){
                    initBtc();
                } else {
                    deInitBle();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        AppLogger.logWarn("BleScanActivity", "onBackPressed()");
        if (ImageUtils.logEnabled){
            // Both flags false, so the scan-stop event neither connects nor rescans.
            stopScanBtc(false, false);
            stopBleAdvertising();
        }
        // The result is set before finish so the caller receives it, and releaseResources runs
        // before super so no event arrives during teardown.
        setResult(RESULT_CANCELED);
        releaseResources();
        super.onBackPressed();
        ActivityTransition.slideInFromLeft(this);
        finish();
    }

    private void releaseResources() {

        connectionTimer.cancel();
        scanTimer.cancel();
        // A null token removes every pending callback and message on this handler, ending any
        // running state polls.
        pollHandler.removeCallbacksAndMessages(null);
        EventRouter.unregister(this);
    }

    /**
     * Like the other request helpers below, sends one request and returns; its outcome arrives
     * later as an event in handleEvent.
     */
    private void deInitBle() {

        AppLogger.logError("BleScanActivity", "deInitBle()");
        ControlMessages.EmptyControl21 deInitMsg = new ControlMessages.EmptyControl21();
        AbilityInterface.getInstance().sendRequest(deInitMsg);
    }

    private void deInitBtc() {

        AppLogger.logError("BleScanActivity", "deInitBtc()");
        ControlMessages.EmptyControl41 deInitMsg = new ControlMessages.EmptyControl41();
        AbilityInterface.getInstance().sendRequest(deInitMsg);
    }

    private void initBle() {

        AppLogger.logError("BleScanActivity", "initBle()");
        ControlMessages.EmptyControl20 initBleMsg = new ControlMessages.EmptyControl20();
        AbilityInterface.getInstance().sendRequest(initBleMsg);
    }

    private void startBleAdvertising() {
        if (ImageUtils.logEnabled){
            AppLogger.logError("BleScanActivity", "startBleAdvertising()");
            // The advertised payload is the serial suffix from getSerialSuffix, as bytes.
            ControlMessages.FlagPayload29 startAdvMsg = new ControlMessages.FlagPayload29(false, getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendRequest(startAdvMsg);
        }
    }

    private void stopBleAdvertising() {
        if (ImageUtils.logEnabled){
            AppLogger.logError("BleScanActivity", "stopBleAdvertising()");
            ControlMessages.EmptyControl2A stopAdvMsg = new ControlMessages.EmptyControl2A();
            AbilityInterface.getInstance().sendRequest(stopAdvMsg);
        }
    }

    private void initBtc() {

        AppLogger.logError("BleScanActivity", "initBtc()");
        ControlMessages.EmptyControl40 initBtcMsg = new ControlMessages.EmptyControl40();
        AbilityInterface.getInstance().sendRequest(initBtcMsg);
    }

    /**
     * Sends the scan request and arms a fresh scanTimer: with ImageUtils.logEnabled a 5.5 s
     * timeout that empties the list and shows a hint built from two strings; otherwise a 20 s
     * timeout that deinits BTC, shows a toast and leaves the screen. A matching scan result
     * cancels it first.
     */
    private void startScanBtc() {

        AppLogger.logError("BleScanActivity", "startScanBtc()");
        ControlMessages.EmptyControl42 startBtcMsg = new ControlMessages.EmptyControl42();
        AbilityInterface.getInstance().sendRequest(startBtcMsg);
        scanTimer = new Timer();
        if (ImageUtils.logEnabled){
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // TimerTask runs on the timer's own thread, so list and dialog changes move to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.logWarn("BleScanActivity", "Scan Timeout");
                            pairedDevices.clear();
                            scannedDevices.clear();
                            scanDialog.updateDevices(pairedDevices, scannedDevices);
                            String s = getString(R.string.S02004_05) + "\n\n\n" + getString(R.string.S02004_06);
                            String[] s_array = new String[0];
                            for (int i = 0; i < s.length(); i++) {
                                s_array = s.split("\n");
                            }
                            AppLogger.logError("BleScanActivity", s_array[0]);
                            AppLogger.logError("BleScanActivity", s_array[1]);
                            AppLogger.logError("BleScanActivity", s_array[2]);
                            SpannableString ss1 = new SpannableString(s_array[0] + "\n\n\n" + s_array[3] + "\n" + s_array[4]);
                            // The hint's first line is drawn bold at 16 dp; both spans run from 0
                            // to that line's length with exclusive ends.
                            ss1.setSpan(new AbsoluteSizeSpan((int) (ImageUtils.dpToPx(16f, BleScanActivity.this))), 0, (s_array[0]).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, (s_array[0]).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            scanDialog.setHint(ss1, false);
                        }
                    });
                }
            }, 5500);
        } else {
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // deInitBtc is sent from the timer thread; only the toast and the exit need
                    // the UI thread.
                    deInitBtc();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BleScanActivity.this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    });
                }
            }, 20000);
        }
    }

    private void stopScanBtc(boolean connect, boolean restartScan) {

        AppLogger.logError("BleScanActivity", "stopScanBtc(): " + connect + ", " + restartScan);
        // The flags are stored before the request goes out so they are in place when the stop-done
        // event arrives; a later call overwrites them.
        connectAfterStop = connect;
        scanAfterStop = restartScan;
        ControlMessages.EmptyControl43 stopBtcMsg = new ControlMessages.EmptyControl43();
        AbilityInterface.getInstance().sendRequest(stopBtcMsg);
    }

    /**
     * Arms the 20 s connection timeout before the connect request for chosenDevice.value; since it
     * is cancelled only on the total-printed reply, the 20 s covers connect, info exchange,
     * temperature and total printed together.
     */
    private void connectBtc() {

        AppLogger.logError("BleScanActivity", "connectBtc()");
        AppLogger.logError("BleScanActivity", "mConnectionTimer start");
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.logError("BleScanActivity", "mConnectionTimer timeout...");
                        // connectionActive is cleared first so the deinit-done events from the two
                        // requests below do not restart anything.
                        connectionActive = false;
                        deInitBle();
                        deInitBtc();
                        Toast.makeText(BleScanActivity.this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                });
            }
        }, 20000);

        ControlMessages.LabelControl45 connectMsg = new ControlMessages.LabelControl45(chosenDevice.value);
        AbilityInterface.getInstance().sendRequest(connectMsg);
    }

    /**
     * Sends the app version name, a fixed string, the SDK level and the serial suffix; the reply
     * is event 12800. If the package lookup fails nothing is sent, and the chain waits for the
     * connection timeout.
     */
    private void exchangeInfo() {

        AppLogger.logError("BleScanActivity", "exchangeInfo() " + Build.VERSION.SDK_INT);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Messages.RecordBlock recordBlock = new Messages.RecordBlock(versionName, "30.004.00", String.valueOf(Build.VERSION.SDK_INT), getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendRequest(recordBlock);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void requestTemperature() {

        AppLogger.logError("BleScanActivity", "getTemperature()");
        Messages.EmptyPayload3203 temperatureMsg = new Messages.EmptyPayload3203();
        AbilityInterface.getInstance().sendRequest(temperatureMsg);
    }

    private void requestTotalPrinted() {

        AppLogger.logError("BleScanActivity", "getTotalPrinted()");
        Messages.EmptyPayload3205 totalPrintedMsg = new Messages.EmptyPayload3205();
        AbilityInterface.getInstance().sendRequest(totalPrintedMsg);
    }

    /**
     * Zero flags mean success; the argument must be a BaseMessage.Header or the cast throws
     * ClassCastException.
     */
    private boolean isSuccess(Object message) {
        return (((BaseMessage.Header) message).getFlags() == 0x00);
    }

    // Event bus listener
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // ThreadMode.MAIN makes EventBus deliver on the UI thread, so handleEvent can touch views
        // and fields directly.
        handleEvent(event);
    }

    /**
     * Advances the connection chain: each case handles one completion event and usually issues the
     * next request. Codes are logged in hex, so 288 prints as 0x120. Main path: 288 BLE init, 320
     * BTC init starts the scan, 323 scan results, 324 scan stopped, 326 connected, 12800 info,
     * 12803 temperature, 12805 total printed.
     */
    private void handleEvent(DeviceEvent event) {

        AppLogger.logError("BleScanActivity", "handleEvent: 0x" + Integer.toHexString(event.getCode()));

        switch (event.getCode()) {

            case 288:
                AppLogger.logError("BleScanActivity", "EVENT_BLE_INIT_DONE");

                if (ImageUtils.logEnabled){
                    startBleAdvertising();
                    initBtc();
                }
                break;
            case 289:
                AppLogger.logError("BleScanActivity", "EVENT_BLE_DEINIT_DONE " + connectionActive);
                // Skipped once connectionActive is cleared, so a deinit during failure handling
                // ends the chain instead of re-checking state.
                if (connectionActive) {
                    checkBleState();
                }
                break;
            case 297:
                ControlMessages.Control129 advertiseResult = ((ControlMessages.Control129) event.getPayload());
                AppLogger.logWarn("BleScanActivity", "EVENT_BLE_ADVERTISE_START_DONE: " + advertiseResult.getFlags());
                // Non-zero flags mean advertising did not start; the screen closes and a toast is
                // shown.
                if (advertiseResult.getFlags() != 0x00) {
                    onBackPressed();
                    Toast.makeText(this, getString(R.string.T009), Toast.LENGTH_SHORT).show();
                }
                break;
            case 320:
                AppLogger.logError("BleScanActivity", "EVENT_BTC_INIT_DONE");
                startScanBtc();
                break;
            case 321:
                AppLogger.logError("BleScanActivity", "EVENT_BTC_DEINIT_DONE " + connectionActive);
                // Continues only while connectionActive holds: it re-inits BTC with
                // ImageUtils.logEnabled set, otherwise deinits BLE.
                if (ImageUtils.logEnabled) {
                    if(connectionActive){
                        initBtc();
                    }
                } else {
                    if(connectionActive){
                        deInitBle();
                    }
                }
                break;

            case 322:
                AppLogger.logError("BleScanActivity", "EVENT_BTC_SCAN_START_DONE");

                break;

            case 323:
                if (ImageUtils.logEnabled){
                    ControlMessages.ValueControl143 scanUpdate = ((ControlMessages.ValueControl143) event.getPayload());
                    DeviceEntry device = toDeviceEntry(scanUpdate.getValue());
                    // Only entries with a non-null name matching the name filter are added, which
                    // the equals call on entry.name below relies on.
                    if((device.name != null) && (device.name.contains("HUAWEI Printer-") || device.name.contains("Printer-")) && !device.name.contains("HONOR")){
                        // The first match cancels the scan timeout, so the timeout hint never
                        // replaces a filled list.
                        scanTimer.cancel();
                        // Refresh the list at most every 500 ms
                        if ((System.currentTimeMillis() - lastScanUpdate) >= 500){
                            // Replace an earlier entry with the same name
                            List<DeviceEntry> similarList = new ArrayList<>();
                            for (DeviceEntry entry: scannedDevices) {
                                if (entry.name.equals(device.name)){
                                    similarList.add(entry);
                                    scannedDevices.removeAll(similarList);
                                    break;
                                }
                            }
                            // The fresh entry is appended, so a device seen again moves to the end
                            // of the list with its latest priority.
                            scannedDevices.add(device);
                            scanDialog.updateDevices(pairedDevices, scannedDevices);
                            // Only refreshes reset the clock: after a refresh at 1000 ms, a result
                            // at 1300 is dropped rather than queued and one at 1600 is shown.
                            lastScanUpdate = System.currentTimeMillis();
                        }
                    }
                } else {
                    ControlMessages.ValueControl143 scanUpdate = (ControlMessages.ValueControl143) event.getPayload();
                    RankedEntry result = scanUpdate.getValue();
                    // Automatic mode: any result with a key cancels the timeout; one whose key
                    // equals targetDevice.name becomes chosenDevice and the scan is stopped to
                    // connect.
                    if ((result.key != null)) {
                        scanTimer.cancel();
                        if (targetDevice != null && result.key.equals(targetDevice.name)) {
                            AppLogger.logError("BleScanActivity", "EVENT_BTC_UPDATE_SCAN_LIST MATCH...");
                            chosenDevice = result;
                            stopScanBtc(true, false);
                        } else {
                            AppLogger.logError("BleScanActivity", "EVENT_BTC_UPDATE_SCAN_LIST not match...");
                        }
                    }
                }
                break;

            case 324:
                AppLogger.logError("BleScanActivity", "EVENT_BTC_SCAN_STOP_DONE: " + connectAfterStop);
                if (ImageUtils.logEnabled){
                    // The two checks are independent: onItemClick asks only for a connect,
                    // onBackPressed for neither; without ImageUtils.logEnabled every stop
                    // connects.
                    if (connectAfterStop) {
                        connectBtc();
                    }
                    if (scanAfterStop) {
                        startScanBtc();
                    }
                } else {
                    connectBtc();
                }
                break;

            case 330:
                AppLogger.logError("BleScanActivity", "EVENT_BTC_PAIRING");
                break;

            case 326:
                AppLogger.logError("BleScanActivity", "mConnectionTimer cancel");
                ControlMessages.Control146 connectResult = ((ControlMessages.Control146) event.getPayload());
                AppLogger.logError("BleScanActivity", "EVENT_BTC_CONNECT_DONE " + connectResult.getFlags());
                // On success the device is saved from the fields that the active mode fills, then
                // info exchange starts; non-zero flags take the failure path.
                if (connectResult.getFlags() == 0x00) {
                    if (ImageUtils.logEnabled){
                        PrinterConfig.getInstance().savePairedDevice(getApplication(), getPackageName(), chosenDevice.key, chosenDevice.value);
                    }else {
                        PrinterConfig.getInstance().savePairedDevice(getApplication(), getPackageName(), targetDevice.name, targetDevice.address);
                    }
                    exchangeInfo();
                } else {
                    onConnectionFailed();
                }
                break;

            case 335:
                ControlMessages.IndexedControl14F switchChange = ((ControlMessages.IndexedControl14F) event.getPayload());
                AppLogger.logError("BasePresenter", "EVENT_BTC_NOTIFY_BT_SWITCH_CHANGE: " + switchChange.getIndex());
                // Only index 3 closes the screen; other indexes are logged and ignored.
                if (switchChange.getIndex() == 3) {
                    onBackPressed();
                }
                break;

            case 12800:
                Messages.RecordMessage recordMessage = ((Messages.RecordMessage) event.getPayload());
                // Reply fields map to PrinterConfig under other names, e.g. the description
                // becomes the product name and the id the software version; the temperature
                // request follows only on success.
                if (recordMessage.getFlags() == 0x00) {
                    PrinterConfig.getInstance().setProductName(recordMessage.getDescription());
                    PrinterConfig.getInstance().setSoftwareVersion(recordMessage.getId());
                    PrinterConfig.getInstance().setHardwareVersion(recordMessage.getName());
                    PrinterConfig.getInstance().setSerialNumber(recordMessage.getOwner());
                    PrinterConfig.getInstance().setProtocolVersion(recordMessage.getTitle());
                    PrinterConfig.getInstance().setAlias(recordMessage.getCategory());
                    requestTemperature();
                } else {
                    AppLogger.logError("BleScanActivity", "exchangeInfo() FAIL...");
                    onConnectionFailed();
                }
                break;

            case 12803:
                AppLogger.logError("BleScanActivity", "getTemperature() DONE!!!");
                Messages.IndexedRequest3203 temperatureResult = (Messages.IndexedRequest3203) event.getPayload();
                AppLogger.logError("BleScanActivity", "getTemperature result: " + temperatureResult.getFlags());
                AppLogger.logError("BleScanActivity", "getTemperature: " + temperatureResult.getIndex());
                if (isSuccess(temperatureResult)) {
                    PrinterConfig.getInstance().setTemperature(temperatureResult.getIndex());
                    requestTotalPrinted();
                } else {
                    onConnectionFailed();
                }
                break;

            case 12805:
                // This reply ends the chain, so the connection timeout is cancelled whatever the
                // outcome, and total printed is stored even on failure.
                connectionTimer.cancel();
                Messages.IndexedRequest3205 totalPrintedResult = (Messages.IndexedRequest3205) event.getPayload();
                AppLogger.logError("BleScanActivity", "getTotalPrinted result: " + totalPrintedResult.getFlags());
                AppLogger.logError("BleScanActivity", "getTotalPrinted: " + totalPrintedResult.getIndex());
                PrinterConfig.getInstance().setTotalPrinted(totalPrintedResult.getIndex());

                if (isSuccess(totalPrintedResult)) {
                    // Success makes chosenDevice current, posts event 61441 and returns RESULT_OK;
                    // both outcomes then release resources and finish.
                    PairedDevices.getInstance().setCurrent(chosenDevice.value);
                    PrinterConfig.getInstance().setTotalPrinted(totalPrintedResult.getIndex());
                    EventRouter.post(new DeviceEvent(61441));
                    setResult(RESULT_OK);
                } else {
                    onConnectionFailed();
                }
                releaseResources();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Lists bonded devices as RankedEntry with the name as key and the address as value; an empty
     * bonded set gives an empty list.
     */
    private List<RankedEntry> listBondedDevices() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<RankedEntry> deviceInfoList = new ArrayList<>();
        Set<BluetoothDevice> boundedPrinters = bluetoothAdapter.getBondedDevices();
        if (boundedPrinters.size() > 0) {
            for (BluetoothDevice device : boundedPrinters) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    deviceInfoList.add(new RankedEntry(device.getName(), device.getAddress()));
                }
            }
        }
        return deviceInfoList;
    }

    /**
     * True only when connectedDevice's address is both bonded in the system and among
     * PairedDevices' addresses; a device bonded but never recorded gives false.
     */
    private boolean isAlreadyPaired(List<RankedEntry> bondedDevices, RankedEntry connectedDevice) {

        boolean paired = false;
        for (RankedEntry device : bondedDevices) {
            if (device.value.equals(connectedDevice.value)) {
                for (String previousPaired : PairedDevices.getInstance().getAddresses()) {
                    if (previousPaired.equals(connectedDevice.value)) {
                        paired = true;
                        AppLogger.logWarn("BleScanActivity", "isPaired: " + paired);
                        return paired;
                    }
                }
            }
        }
        AppLogger.logWarn("BleScanActivity", "isPaired: " + paired);
        return paired;
    }

    /**
     * Maps name to key, address to value and priority to rank; toDeviceEntry below is its exact
     * inverse.
     */
    private RankedEntry toDeviceInfo(DeviceEntry entry){
        RankedEntry deviceInfo = new RankedEntry();
        deviceInfo.key = entry.name;
        deviceInfo.value = entry.address;
        deviceInfo.rank = entry.priority;
        return deviceInfo;
    }

    private DeviceEntry toDeviceEntry(RankedEntry deviceInfo){
        DeviceEntry entry = new DeviceEntry();
        entry.name = deviceInfo.key;
        entry.address = deviceInfo.value;
        entry.priority = deviceInfo.rank;
        return entry;
    }

    private String getSerialSuffix() {

        // Keeps the last six characters: "ABCD123456" becomes "123456"; a serial of six characters
        // or fewer is returned whole.
        String serial = Build.SERIAL;
        String serialSuffix = serial;
        if (serial.length() > 6) {
            serialSuffix = serial.substring(serial.length() - 6);
        }
        return serialSuffix;
    }

    /**
     * Shared failure exit: clears connectionActive so later deinit events stop the chain, cancels
     * the connection timeout, deinits both layers, shows a toast and leaves through onBackPressed
     * with RESULT_CANCELED.
     */
    private void onConnectionFailed() {

        AppLogger.logError("BleScanActivity", "Connection FAIL");
        connectionActive = false;
        connectionTimer.cancel();
        deInitBle();
        deInitBtc();
        Toast.makeText(BleScanActivity.this, getString(R.string.T006), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }
}
