/*
 * Runs one automatic reconnect to a remembered printer as a chain of requests and replies. Each
 * step sends a request through AbilityInterface, and the next step runs only when the matching
 * DeviceEvent reaches handleEvent on the main thread. BLE init starts when PairedDevices has
 * entries; its reply starts advertising and checkConnectState, which brings the classic link to
 * scanning. A paired address seen in the scan stops the scan and connects, and a good connect is
 * followed by exchangeInfo, a temperature query and a total-printed query, whose last reply ends
 * the service. selectedDevice, the scan-stop flags and the connect timer carry state between
 * callbacks.
 */
package com.huawei.cv80.printer_huawei.abroad.service;

import ability.AbilityInterface;
import bluetooth.lite.entry.RankedEntry;
import app.ble.scan.DeviceEntry;
import ability.event.ControlMessages;
import ability.event.Messages;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.huawei.cv80.printer_huawei.abroad.f.PairedDevices;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";

    private DeviceEntry targetInfo;
    private RankedEntry selectedDevice;

    /**
     * Latest id from onStartCommand. Per the Service contract, stopSelf(startId) stops the service
     * only if no newer start request has arrived since.
     */
    private int startId = -1;

    private Timer connectTimer;
    private int connectTimeoutMs = 20000; // 20s connect timeout

    private Timer retryTimer;
    private int retryIntervalMs = 5000;

    /**
     * The no-argument Handler binds to the thread that builds the service, the main thread, so the
     * 50 ms re-polls in checkConnectState run there; onDestroy drops all of its pending callbacks.
     */
    private final Handler pollHandler = new Handler();

    /**
     * Both flags are set by stopScanBtc and are only read when the scan-stop reply (324) arrives.
     */
    private boolean connectAfterScan;
    private boolean rescanAfterStop;
    /**
     * Makes sure only the first match in a scan is acted on. Every startScanBtc clears it.
     */
    private boolean pairedFound = false;

    /**
     * Unregisters before stopping so no further replies are handled once the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.logError(TAG, "onTaskRemoved()");
        EventRouter.unregister(this);
        super.onTaskRemoved(rootIntent);
        stopSelf(this.startId);
    }

    @Override
    public void onCreate() {
        AppLogger.logError(TAG, "onCreate()");
        // onCreate runs before onStartCommand, so the subscriber is in place before initBle can
        // trigger any reply.
        EventRouter.register(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logError(TAG, "onStartCommand()");
        this.startId = startId;

        PairedDevices pairedDevices = PairedDevices.getInstance();
        // With no paired device there is nothing to reconnect to, so the service stops at once
        // without sending any radio request.
        if (pairedDevices.hasDevices()) {
            initBle();
        } else {
            stopSelf(this.startId);
        }
        // A null intent yields START_REDELIVER_INTENT; otherwise the superclass value is returned.
        return intent == null ? START_REDELIVER_INTENT : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        AppLogger.logError(TAG, "onDestroy()");
        // checkConnectState treats state 2 as already connected, so in that state the classic side
        // is left up; every other state sends the classic deinit.
        if (AbilityInterface.getBtcState() != 2) {
            deInitBtc();
        }
        // Both timers and the poll handler are cleared so no timeout or re-poll fires against a
        // destroyed service.
        cancelConnectTimeout();
        stopRetryTimer();
        pollHandler.removeCallbacksAndMessages(null);
        EventRouter.unregister(this);
        stopSelf(this.startId);
        super.onDestroy();
    }

    private void initBle() {
        AppLogger.logError(TAG, "initBle()");
        ControlMessages.EmptyControl20 initBle = new ControlMessages.EmptyControl20();
        AbilityInterface.getInstance().sendRequest(initBle);
    }

    private void deInitBtc() {
        AppLogger.logError(TAG, "deInitBtc()");
        ControlMessages.EmptyControl41 deInitBtc = new ControlMessages.EmptyControl41();
        AbilityInterface.getInstance().sendRequest(deInitBtc);
    }

    private void deInitBle() {
        AppLogger.logError(TAG, "deInitBle()");
        ControlMessages.EmptyControl21 empty = new ControlMessages.EmptyControl21();
        AbilityInterface.getInstance().sendRequest(empty);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void postEvent(int number) {
        EventRouter.post(new DeviceEvent(number));
    }

    private void stopRetryTimer() {
        if (retryTimer != null) {
            AppLogger.logError(TAG, "stopRetryTimer()");
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Only one timeout is pending at a time, because an earlier timer is cancelled before a new
     * one is made. After connectTimeoutMs the task runs on the Timer's own thread: it tears down
     * the classic side, posts 61442 (the code the failed-connect path also posts) and stops the
     * service. The 12805 and failed-connect paths cancel it first.
     */
    private void startConnectTimeout() {
        if (connectTimer != null) {
            cancelConnectTimeout();
        }
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLogger.logWarn(ConnectionService.TAG, "Connection Timeout");
                ConnectionService.this.deInitBtc();
                ConnectionService.this.postEvent(61442);
                ConnectionService.this.stopSelf(ConnectionService.this.startId);
            }
        }, connectTimeoutMs);
    }

    private void cancelConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        handleEvent(deviceEvent);
    }

    /**
     * Each case either only logs or sends the next request, so the cases follow the order in which
     * replies arrive. Every payload cast assumes the code always carries the type named in its
     * case.
     */
    private void handleEvent(DeviceEvent deviceEvent) {
        AppLogger.logError(TAG, "handleEvent: 0x" + Integer.toHexString(deviceEvent.getCode()));
        switch (deviceEvent.getCode()) {
            case 288:
                AppLogger.logError(TAG, "EVENT_BLE_INIT_DONE");

                // Advertising and the state check run only when ImageUtils.logEnabled is set;
                // otherwise the chain ends at BLE init.
                if (ImageUtils.logEnabled) {
                    startBleAdvertising();
                    checkConnectState();
                }
                break;
            case 297:
                AppLogger.logWarn(TAG, "EVENT_BLE_ADVERTISE_START_DONE: " + ((ControlMessages.Control129) deviceEvent.getPayload()).getFlags());
                break;
            case 320:
                AppLogger.logError(TAG, "EVENT_BTC_INIT_DONE");
                startScanBtc();
                break;
            case 322:
                AppLogger.logError(TAG, "EVENT_BTC_SCAN_START_DONE");
                break;
            case 323:
                // Results can keep arriving after a match until the stop takes effect. pairedFound
                // drops them, so the stop, the timeout and the 61440 post happen once per scan.
                if (pairedFound) {
                    return;
                }
                RankedEntry rankedEntry = ((ControlMessages.ValueControl143) deviceEvent.getPayload()).getValue();
                // Entries with no name, or whose name contains the excluded substring, are
                // skipped.
                if (rankedEntry.key != null && !rankedEntry.key.contains("HONOR")) {

                    if (ImageUtils.logEnabled) {
                        Set<String> addressList = PairedDevices.getInstance().getAddresses();
                        // Example: paired addresses {A, B} and a scan entry with address B. A logs
                        // a mismatch; B sets pairedFound and starts the connect, and the break
                        // then leaves this loop, not the switch.
                        for (String address : addressList) {
                            AppLogger.logError(TAG, "Paired device: " + address);
                            if (address.equals(rankedEntry.value)) {
                                pairedFound = true;
                                AppLogger.logError(TAG, "Find paired device name: " + rankedEntry.key);
                                PrinterConfig.getInstance().setDeviceAddress(rankedEntry.value);
                                PrinterConfig.getInstance().setDeviceName(rankedEntry.key);
                                AppLogger.logError(TAG, "EVENT_BTC_UPDATE_SCAN_LIST MATCH!!!!");
                                selectedDevice = rankedEntry;
                                // connect=true makes the 324 handler call connectBtc() on
                                // selectedDevice once the scan has stopped. selectedDevice must be
                                // set before this call.
                                stopScanBtc(true, false);
                                stopBleAdvertising();
                                startConnectTimeout();
                                postEvent(61440);
                                break;
                            } else {
                                AppLogger.logError(TAG, "EVENT_BTC_UPDATE_SCAN_LIST not match with " + rankedEntry.key);
                            }
                        }
                    } else {
                        // This branch matches by name against targetInfo instead of by address,
                        // and it neither stops advertising nor starts the timeout.
                        if (this.targetInfo != null && rankedEntry.key.equals(this.targetInfo.name)) {
                            AppLogger.logError(TAG, "EVENT_BTC_UPDATE_SCAN_LIST MATCH...");
                            selectedDevice = rankedEntry;
                            stopScanBtc(true, false);
                            break;
                        } else {
                            AppLogger.logError(TAG, "EVENT_BTC_UPDATE_SCAN_LIST not match...");
                        }
                    }
                    break;
                }
                break;
            case 324:
                AppLogger.logError(TAG, "EVENT_BTC_SCAN_STOP_DONE: " + this.connectAfterScan + "/" + this.rescanAfterStop);
                // connectBtc reads selectedDevice, which the scan match set; a 500 ms pause comes
                // before the connect request.
                if (this.connectAfterScan) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    this.connectBtc();
                }
                // Rescan comes from state 10 in checkConnectState: a running scan is stopped, and
                // the new scan clears pairedFound.
                if (this.rescanAfterStop) {
                    startScanBtc();
                    break;
                }
                break;
            case 326:
                AppLogger.logError(TAG, "EVENT_BTC_CONNECT_DONE");
                ControlMessages.Control146 connectResult = (ControlMessages.Control146) deviceEvent.getPayload();
                AppLogger.logError(TAG, "EVENT_BTC_CONNECT_DONE " + connectResult.getFlags());
                // A result of 0 continues the chain: exchangeInfo → 12800 → requestTemperature →
                // 12803 → requestTotalPrinted → 12805.
                if (connectResult.getFlags() == 0) {
                    exchangeInfo();
                } else {
                    postEvent(61442);
                    cancelConnectTimeout();
                    deInitBtc();
                    deInitBle();
                    stopSelf(this.startId);
                }
                break;
            case 330:
                AppLogger.logError(TAG, "EVENT_BTC_PAIRING");
                break;
            case 12800:
                Messages.RecordMessage recordMessage = (Messages.RecordMessage) deviceEvent.getPayload();
                // Flags 0 means the reply carries the printer record. Its fields are stored as
                // description → product name, id → software version, name → hardware version,
                // owner → serial number, title → protocol version and category → alias. On any
                // other value the chain stops, and only the pending timeout, if one was started,
                // ends the service.
                if (recordMessage.getFlags() == 0) {
                    PrinterConfig.getInstance().setProductName(recordMessage.getDescription());
                    PrinterConfig.getInstance().setSoftwareVersion(recordMessage.getId());
                    PrinterConfig.getInstance().setHardwareVersion(recordMessage.getName());
                    PrinterConfig.getInstance().setSerialNumber(recordMessage.getOwner());
                    PrinterConfig.getInstance().setProtocolVersion(recordMessage.getTitle());
                    PrinterConfig.getInstance().setAlias(recordMessage.getCategory());

                    requestTemperature();
                    return;
                }
                AppLogger.logError(TAG, "exchangeInfo() FAIL...");
                return;
            case 12803:
                AppLogger.logError(TAG, "getTemperature() DONE!!!");
                Messages.IndexedRequest3203 temperatureResponse = (Messages.IndexedRequest3203) deviceEvent.getPayload();
                AppLogger.logError(TAG, "getTemperature result: " + temperatureResponse.getFlags());
                AppLogger.logError(TAG, "getTemperature: " + temperatureResponse.getIndex());
                PrinterConfig.getInstance().setTemperature(temperatureResponse.getIndex());
                requestTotalPrinted();
                break;
            case 12805:
                // This is the last reply in the chain. Both timers are cancelled before the
                // service stops, and the matched address becomes the current device;
                // selectedDevice is set only because a scan match preceded it.
                cancelConnectTimeout();
                stopRetryTimer();
                PairedDevices.getInstance().setCurrent(selectedDevice.value);
                postEvent(61441);
                Messages.IndexedRequest3205 totalPrintedResponse = (Messages.IndexedRequest3205) deviceEvent.getPayload();
                AppLogger.logError(TAG, "getTotalPrinted result: " + totalPrintedResponse.getFlags());
                AppLogger.logError(TAG, "getTotalPrinted: " + totalPrintedResponse.getIndex());
                PrinterConfig.getInstance().setTotalPrinted(totalPrintedResponse.getIndex());

                stopSelf(this.startId);
                break;
            default:
                break;
        }
    }

    /**
     * The advertised payload is the serial suffix as bytes, the same suffix exchangeInfo sends.
     */
    private void startBleAdvertising() {
        AppLogger.logError(TAG, "startBleAdvertising()");
        String serialSuffix = getSerialSuffix();
        ControlMessages.FlagPayload29 advertise = new ControlMessages.FlagPayload29(true, serialSuffix.getBytes());
        AbilityInterface.getInstance().sendRequest(advertise);
    }

    private void stopBleAdvertising() {
        AppLogger.logError(TAG, "stopBleAdvertising()");
        ControlMessages.EmptyControl2A empty = new ControlMessages.EmptyControl2A();
        AbilityInterface.getInstance().sendRequest(empty);
    }

    private void initBtc() {
        AppLogger.logError(TAG, "initBtc()");
        ControlMessages.EmptyControl40 empty = new ControlMessages.EmptyControl40();
        AbilityInterface.getInstance().sendRequest(empty);
    }

    /**
     * Clearing pairedFound lets this scan act on a match again.
     */
    private void startScanBtc() {
        AppLogger.logError(TAG, "startScanBtc()");
        pairedFound = false;
        ControlMessages.EmptyControl42 empty = new ControlMessages.EmptyControl42();
        AbilityInterface.getInstance().sendRequest(empty);
    }

    /**
     * Each call overwrites both flags, so the 324 reply follows only the latest call's choices.
     */
    private void stopScanBtc(boolean connect, boolean rescan) {
        this.connectAfterScan = connect;
        this.rescanAfterStop = rescan;
        AppLogger.logError(TAG, "stopScanBtc(): " + this.connectAfterScan + "/" + this.rescanAfterStop);
        ControlMessages.EmptyControl43 empty = new ControlMessages.EmptyControl43();
        AbilityInterface.getInstance().sendRequest(empty);
    }

    private void connectBtc() {
        ControlMessages.LabelControl45 connect = new ControlMessages.LabelControl45(selectedDevice.value);
        AbilityInterface.getInstance().sendRequest(connect);
    }


    /**
     * Sends the app's versionName, a fixed version string, the SDK level as text and the serial
     * suffix. If the package lookup fails, nothing is sent and the chain waits on the timeout.
     */
    private void exchangeInfo() {
        AppLogger.logError(TAG, "exchangeInfo() " + Build.VERSION.SDK_INT);
        try {
            Messages.RecordBlock recordBlock = new Messages.RecordBlock(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    "30.004.00",
                    String.valueOf(Build.VERSION.SDK_INT),
                    getSerialSuffix().getBytes());
            AbilityInterface.getInstance().sendRequest(recordBlock);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
    }

    private void requestTemperature() {
        AppLogger.logError(TAG, "getTemperature()");
        Messages.EmptyPayload3203 request = new Messages.EmptyPayload3203();
        AbilityInterface.getInstance().sendRequest(request);
    }

    private void requestTotalPrinted() {
        AppLogger.logError(TAG, "getTotalPrinted()");
        Messages.EmptyPayload3205 request = new Messages.EmptyPayload3205();
        AbilityInterface.getInstance().sendRequest(request);
    }

    /**
     * Example: a 10-character serial gives characters 4 to 9, its last six; a serial of six or
     * fewer characters is returned whole.
     */
    private String getSerialSuffix() {
        String androidId = Build.SERIAL;
        if (androidId.length() > 6) {
            return androidId.substring(androidId.length() - 6);
        }
        return androidId;
    }

    /**
     * Moves the classic link toward scanning from its current state. States 2 and 3 end the
     * service as already connected, and 4, 5 and 8 re-check every 50 ms until the state changes.
     * State 7 starts a scan; 9 runs initBtc, whose 320 reply starts the scan; 10 stops a scan with
     * rescan set, so the 324 reply starts a new one. Any other state does nothing.
     */
    private void checkConnectState() {
        switch (AbilityInterface.getBtcState()) {
            case 2:
            case 3:
                AppLogger.logWarn(TAG, "Already connected, should not start connection service...");
                stopSelf(startId);
                break;
            case 4:
            case 5:
            case 8:
                // Busy state: poll again shortly
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionService.this.checkConnectState();
                    }
                }, 50);
                break;
            case 7:
                startScanBtc();
                break;
            case 9:
                initBtc();
                break;
            case 10:
                stopScanBtc(false, true);
                break;
            default:
                break;
        }
    }
}
