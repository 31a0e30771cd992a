/*
 * Routes remote Android Messages by the group value from ServiceErrors.maskCategory: most groups
 * go to one of the message handlers, while the core group (init, deinit, scans, bonded list,
 * connect, the two SPP read requests and unbond) is handled here and answered through the
 * ResultCallback in message.obj. The constructor builds one BtcMain and hands it, with the shared
 * EventListener, to a status poller and five message handlers. The action field records the
 * connection request in flight, and BtcMain's connect-status callback turns that action plus the
 * reported status into at most one result event, then clears the action.
 */
package app.bluetooth;

import ability.DeviceNames;
import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.EventListener;
import app.remote.RemoteControl;
import app.remote.log.AppLogger;
import bluetooth.lite.entry.RankedEntry;
import app.btc.transfer.DataTransferHandler;
import app.btc.transfer.DeviceMessageHandler;
import app.btc.transfer.EventHandler;
import app.btc.transfer.ImageTransferHandler;
import app.btc.transfer.ProfileMessageHandler;
import app.btc.transfer.ResponsePacket;
import app.btc.transfer.ScanMessageHandler;
import app.btc.bluetooth.LogController;
import app.result.codes.ServiceErrors;
import app.util.sync.SemaphoreLock;

import android.content.Context;
import android.os.Message;

public class BtcCoordinator implements LogController {
    private Context context = null;
    private BtcMain btcCore = null;
    private PrinterStatusPoller statusManager = null;
    private ImageTransferHandler btcMainHandler = null;
    private ScanMessageHandler scanHandler = null;
    private ProfileMessageHandler deviceHandler = null;
    private DataTransferHandler fileHandler = null;
    private DeviceMessageHandler connectHandler = null;
    /**
     * Acquired by pause() and released by resume(); handleMessage wraps each routed message
     * between the two calls.
     */
    private final SemaphoreLock taskQueue = new SemaphoreLock();
    private EventListener eventCallback = null;
    // Pending connection action, 0 when idle
    private int action = 0;
    /**
     * Set from isBluetoothEnabled() on init and kept current by the adapter listener (state 0
     * clears it, state 2 sets it); init fails while it is false.
     */
    private boolean btSwitchEnabled = false;
    /**
     * Forwards every ResponsePacket from BtcMain to connectHandler; the null check matters because
     * this listener is installed on btcCore before the constructor creates connectHandler.
     */
    private EventHandler remoteListener = new EventHandler() {
        @Override
        public void handleEvent(ResponsePacket responsePacket) {
            if (connectHandler != null) {
                connectHandler.handleEvent(responsePacket);
            }
        }
    };
    /**
     * Installed only by the 274434 request; each found device is wrapped in ValueControl143 and
     * pushed through notifyEvent rather than through a request's reply.
     */
    private BtcMain.ScanResultListener connectionCallback = new BtcMain.ScanResultListener() {
        @Override
        public void onDeviceFound(RankedEntry rankedEntry) {
            ControlMessages.ValueControl143 value = new ControlMessages.ValueControl143(rankedEntry);
            notifyEvent(value);
        }
    };
    /**
     * Turns a connect-status report into the result event for the pending action; a status with no
     * matching rule leaves the action in place so a later report can still complete it.
     */
    private BtcMain.ConnectStatusListener statusCallback = new BtcMain.ConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(int connectStatus) {
            BaseMessage.Header event = null;
            log("BTC ConnectStatusChange - Action: " + getAction() + ", Status: " + connectStatus, 1);
            switch (getAction()) {
                // No request pending: only status 0 produces an event, stopping both pollers and
                // reporting 328 with 0; any other status is just logged.
                case 0:
                    if (connectStatus == 0) {
                        statusManager.stopPolling();
                        connectHandler.stopPolling();
                        event = new ServiceErrors.ServiceErrorCode328(0);
                        break;
                    }
                    break;
                // Connect pending: status 2 starts both pollers and reports 326 with 0, status 0
                // reports 326 with -1, status 3 reports 330 with 0, and any other status yields no
                // event, e.g. status 1 logs "No event" and keeps action 1.
                case 1:
                    if (connectStatus != 2) {
                        if (connectStatus != 0) {
                            if (connectStatus == 3) {
                                event = new ServiceErrors.ServiceErrorCode330(0);
                                break;
                            }
                        } else {
                            log("WARNING!! ConnectionStatus = STATE_DISCONNECTED", 1);
                            event = new ServiceErrors.ServiceErrorCode326(-1);
                            break;
                        }
                    } else {
                        statusManager.startPolling();
                        connectHandler.startPolling();
                        event = new ServiceErrors.ServiceErrorCode326(0);
                        break;
                    }
                    break;
                // Pending action 2: status 0 stops polling and reports 327 with 0; every other
                // status reports 327 with -1, so this action completes on its first report.
                case 2:
                    if (connectStatus == 0) {
                        statusManager.stopPolling();
                        connectHandler.stopPolling();
                        event = new ServiceErrors.ServiceErrorCode327(0);
                        break;
                    }
                    event = new ServiceErrors.ServiceErrorCode327(-1);
                    break;
                // Pending action 3 mirrors action 2 with code 328: status 0 stops polling and
                // reports 0, anything else reports -1.
                case 3:
                    if (connectStatus == 0) {
                        statusManager.stopPolling();
                        connectHandler.stopPolling();
                        event = new ServiceErrors.ServiceErrorCode328(0);
                        break;
                    }
                    event = new ServiceErrors.ServiceErrorCode328(-1);
                    break;
                default:
                    log("WARNING! not handle " + getAction() + " status " + connectStatus, 1);
                    break;
            }
            // Sending and resetting together gives one event per request; e.g. action 1 with
            // status 2 sends 326(0), and a later status 0 is then handled under action 0.
            if (event != null) {
                notifyEvent(event);
                resetAction();
                return;
            }
            log("No event for " + getAction() + " at status callback " + connectStatus, 1);
        }
    };

    /**
     * btcCore is built first since every helper receives it; statusManager is also registered back
     * on btcCore as its controller, and connectHandler receives this coordinator as its
     * LogController.
     */
    public BtcCoordinator(Context context, EventListener eventListener) {
        this.context = context;
        this.eventCallback = eventListener;
        this.btcCore = new BtcMain(this.context);
        this.btcCore.setConnectStatusListener(this.statusCallback);
        this.btcCore.setStatusListener(this.eventCallback);
        this.btcCore.setEventHandler(this.remoteListener);
        this.statusManager = new PrinterStatusPoller(this.context, this.btcCore, this.eventCallback);
        this.btcCore.setController(this.statusManager);
        this.btcMainHandler = new ImageTransferHandler(this.btcCore, this.eventCallback);
        this.scanHandler = new ScanMessageHandler(this.btcCore, this.eventCallback);
        this.deviceHandler = new ProfileMessageHandler(this.btcCore, this.eventCallback);
        this.fileHandler = new DataTransferHandler(this.btcCore, this.eventCallback, context);
        this.connectHandler = new DeviceMessageHandler(this.btcCore, this.eventCallback, context, this);
        // defaultMode returns 1 for any device name, so the image handler's send interval is set
        // to 1 here.
        this.btcMainHandler.setSendInterval(defaultMode(DeviceNames.getDeviceName()));
    }

    private void log(String str, int i) {
        AppLogger.log("[BTCCore] " + str, i);
    }

    private int defaultMode(String str) {
        return 1;
    }

    public void setAutoConnect(boolean z) {
        this.statusManager.setBusy(z);
    }

    public void pause() {
        this.taskQueue.acquire();
    }

    public void resume() {
        this.taskQueue.release();
    }

    /**
     * Each message is bracketed by pause() and resume() so routing happens while taskQueue is
     * held; the group value selects one handler.
     */
    public void handleMessage(Message message, RemoteControl.ResultCallback resultCallback) {
        log("remote msg 0x" + Integer.toHexString(message.what) + ", group: 0x"
                + Integer.toHexString(ServiceErrors.maskCategory(message.what)), 2);
        pause();
        // Route by message group
        switch (ServiceErrors.maskCategory(message.what)) {
            // 274432 is both the core group and the init message code in dispatchMessage.
            case 274432:
                dispatchMessage(message);
                break;
            case 274688:
            case 275456:
                this.btcMainHandler.handleCommand(message);
                break;
            case 275200:
                this.scanHandler.handleScanMessage(message);
                break;
            case 275968:
                this.fileHandler.handleDataTransfer(message);
                break;
            case 276224:
                this.deviceHandler.handleProfileMessage(message);
                break;
            // Unknown groups are only logged; this class sends no reply for them.
            default:
                log("Unknown msg 0x" + Integer.toHexString(message.what), 1);
                break;
        }
        resume();
    }

    /**
     * Registered only after init succeeds; every state is forwarded as IndexedControl14F, but only
     * states 0 and 2 change btSwitchEnabled.
     */
    private BtcMain.AdapterStateListener createConnectionCallback() {
        return new BtcMain.AdapterStateListener() {
            @Override
            public void onStateChanged(int bluetoothState) {
                switch (bluetoothState) {
                    case 0:
                        if (btSwitchEnabled) {
                            btSwitchEnabled = false;
                            break;
                        }
                        break;
                    case 2:
                        if (!btSwitchEnabled) {
                            btSwitchEnabled = true;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                eventCallback.onEvent(new ControlMessages.IndexedControl14F(bluetoothState));
            }
        };
    }

    /**
     * Returns -1 without replying when message.obj holds no callback, and -1 after replying with a
     * CodedMessage of the request code when btcCore is null; otherwise it replies once after the
     * switch and returns init's result for 274432 and 0 for every other code.
     */
    private int dispatchMessage(Message message) {
        BaseMessage.Header header;
        int i;
        BaseMessage.Payload request = new MessageWrapper(message).getRequest();
        RemoteControl.ResultCallback resultCallback = (RemoteControl.ResultCallback) message.obj;
        if (resultCallback == null) {
            log("WARNING!! the abCallbackNotify is null", 1);
            return -1;
        } else if (this.btcCore == null) {
            resultCallback.onResult(new BaseMessage.CodedMessage(request.getCode()));
            return -1;
        } else {
            switch (message.what) {
                case 274432:
                    // The enabled check runs before init's result is tested, so a disabled adapter
                    // fails even when init returns 0; the adapter listener is attached only when
                    // both pass.
                    i = this.btcCore.init();
                    log("BtcMain initial result: " + i, 2);
                    this.btSwitchEnabled = this.btcCore.isBluetoothEnabled();
                    if (!this.btSwitchEnabled) {
                        log("Warning  btSwitchEnable need to be switch on at first (BTC Init)", 1);
                        header = new ServiceErrors.ServiceErrorCode64(-1);
                        break;
                    } else if (i == 0) {
                        this.btcCore.setAdapterStateListener(createConnectionCallback());
                        header = new ServiceErrors.ServiceErrorCode64(0);
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode64(-1);
                        break;
                    }
                case 274433:
                    this.btcCore.deinit();
                    header = new ServiceErrors.ServiceErrorCode65(0);
                    i = 0;
                    break;
                case 274434:
                    // The listener is attached before scanDevices(true) is called so found devices
                    // can be reported.
                    this.btcCore.setScanResultListener(this.connectionCallback);
                    if (this.btcCore.scanDevices(true)) {
                        header = new ServiceErrors.ServiceErrorCode66(0);
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode66(-1);
                        i = 0;
                        break;
                    }
                default:
                    log("WANRING 0x" + Integer.toHexString(message.what) + " not be handled", 1);
                    header = new BaseMessage.CodedMessage(request.getCode());
                    i = 0;
                    break;
                // Success depends only on scanDevices(false); the scan listener stays installed.
                case 274436:
                    if (this.btcCore.scanDevices(false)) {
                        header = new ServiceErrors.ServiceErrorCode67(0);
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode67(-1);
                        i = 0;
                        break;
                    }
                case 274437:
                    header = new ServiceErrors.ServiceErrorCode68(this.btcCore.getBondedDevices(), 0);
                    i = 0;
                    break;
                case 274438:
                    // Action 1 is set before connectDevice so a status report raised during the
                    // call is matched as a connect.
                    setAction(1);
                    ControlMessages.LabelControl45 connectRequest = (ControlMessages.LabelControl45) request;
                    int connectDevice = this.btcCore.connectDevice(connectRequest.getLabel());
                    // Result 0 replies success and leaves action 1 pending for the status
                    // callback; 10 replies success, at once sends 326(0) and clears the action, so
                    // no status report is awaited; anything else replies -1 and clears the action.
                    if (connectDevice == 0) {
                        header = new ServiceErrors.ServiceErrorCode69(0);
                        i = 0;
                        break;
                    } else if (connectDevice == 10) {
                        BaseMessage.Header event = new ServiceErrors.ServiceErrorCode69(0);
                        notifyEvent(new ServiceErrors.ServiceErrorCode326(0));
                        resetAction();
                        header = event;
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode69(-1);
                        resetAction();
                        i = 0;
                        break;
                    }
                case 274439:
                    // Action 2 stays pending after a 0 result until the status callback reports; a
                    // non-zero result clears it at once.
                    setAction(2);
                    if (this.btcCore.readSppBlocking() == 0) {
                        header = new ServiceErrors.ServiceErrorCode70(0);
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode70(-1);
                        resetAction();
                        i = 0;
                        break;
                    }
                case 274440:
                    // Same pattern as 274439 with action 3, so the completion event comes from the
                    // callback's 328 branch.
                    setAction(3);
                    log("Do RemoteBtcMsgDef.DISCONNECT", 2);
                    if (this.btcCore.readSppNonBlocking() == 0) {
                        header = new ServiceErrors.ServiceErrorCode71(0);
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode71(-1);
                        resetAction();
                        i = 0;
                        break;
                    }
                case 274441:
                    ControlMessages.LabelControl48 unbondRequest = (ControlMessages.LabelControl48) request;
                    // On success the device is unbonded a second time after 10 ms; that call's
                    // result is ignored and an interrupted sleep skips it, yet the reply still
                    // reports 0 because it reflects only the first call.
                    if (this.btcCore.unbondDevice(unbondRequest.getLabel())) {
                        try {
                            Thread.sleep(10L);
                            log("workaround: unbond once again", 1);
                            this.btcCore.unbondDevice(unbondRequest.getLabel());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        header = new ServiceErrors.ServiceErrorCode72(0);
                        i = 0;
                        break;
                    } else {
                        header = new ServiceErrors.ServiceErrorCode72(-1);
                        i = 0;
                        break;
                    }
            }
            resultCallback.onResult(header);
            return i;
        }
    }

    /**
     * Without a listener the event is logged at level 0 and dropped.
     */
    private void notifyEvent(BaseMessage.Header header) {
        if (this.eventCallback == null) {
            log("ERROR: null event notify callback!", 0);
        } else {
            this.eventCallback.onEvent(header);
        }
    }

    private void resetAction() {
        this.action = 0;
    }

    private int getAction() {
        return this.action;
    }

    /**
     * Overwriting a pending action only logs a warning; the newer action then decides the
     * callback's mapping, e.g. connect pending (1) then 274440 sets 3, so a later status 2 sends
     * 328(-1) instead of 326(0).
     */
    private void setAction(int i) {
        if (this.action != 0) {
            log("Warning: change connection action from " + this.action + " to " + i, 1);
        }
        this.action = i;
    }
}
