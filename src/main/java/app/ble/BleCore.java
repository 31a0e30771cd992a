/*
 * Routes BLE request messages to one of three handlers by masked message code, and handles the
 * link group itself. Each link request runs one BleManager call and answers the ResultCallback
 * carried in the message's obj, mostly with a coded 0 or -1. Connection requests record a pending
 * action in connectAction before calling BleManager. The connect-status listener reads that action
 * to decide which event a status change produces, then clears it. Scan results, advertising
 * results and connection events go out through the EventListener given to the constructor, which
 * is also BleManager's data listener and is shared by the scan, advertising and link handlers.
 */
package app.ble;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.EventListener;
import app.remote.RemoteControl;
import app.result.codes.ConnectionErrors;
import app.remote.log.AppLogger;
import app.remote.core.ble.handler.AdvHandler;
import app.remote.core.ble.handler.LinkHandler;
import app.remote.core.ble.handler.ScanHandler;
import app.ble.scan.DeviceEntry;

import android.content.Context;
import android.os.Message;

public class BleCore {
    // message groups as returned by ConnectionErrors.maskCode
    private static final int MSG_GROUP_LINK = 0x41000;
    private static final int MSG_GROUP_SCAN = 0x41100;
    private static final int MSG_GROUP_ADV = 0x41700;

    /**
     * MSG_INITIAL shares its value with MSG_GROUP_LINK; the constants below are compared against
     * the full msg.what in handleRequest, not against the masked group.
     */
    private static final int MSG_INITIAL = 0x41000;
    private static final int MSG_DEINITIAL = 0x41001;
    private static final int MSG_SCAN_START = 0x41002;
    private static final int MSG_SCAN_STOP = 0x41004;
    private static final int MSG_DEVICE_WAKE_UP = 0x41005;
    private static final int MSG_CONNECT = 0x41006;
    private static final int MSG_CONNECT_WITH_DLE = 0x41007;
    private static final int MSG_CANCEL_CONNECT = 0x41008;
    private static final int MSG_DISCONNECT = 0x41009;
    private static final int MSG_ADVERTISING_START = 0x4100A;
    private static final int MSG_ADVERTISING_STOP = 0x4100B;

    /**
     * These record which connection request is waiting for a status callback; the listener below
     * maps each pair of action and state to an event, and ACTION_NONE means no request is pending.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_CONNECT = 1;
    private static final int ACTION_WAKEUP = 2;
    private static final int ACTION_CANCELING = 3;
    private static final int ACTION_DISCONNECT = 4;

    /**
     * A scan result passes the filter only when its profile uuid string equals one of these
     * entries exactly; the list has one entry.
     */
    private static final String[] deviceFilter = {
            "00000000-0000-1000-1b7e-430ea194e6cf"
    };

    private Context context = null;
    private BleManager bleDevice = null;
    private ScanHandler scanHandler = null;
    private AdvHandler advHandler = null;
    private LinkHandler linkHandler = null;
    private EventListener eventCallback = null;
    /**
     * Set before a connect, wake-up, cancel or disconnect call, and cleared when that call fails
     * or when a status callback produces an event.
     */
    private int connectAction = ACTION_NONE;

    /**
     * Recorded only during MSG_INITIAL; a disabled adapter makes initialization answer -1 even if
     * init returned 0.
     */
    private boolean btEnabled = false;

    /**
     * Creates the BleManager and wires it to connectStatusListener and the event listener, then
     * gives the same manager and listener to the three group handlers, so they all act on one
     * device instance.
     */
    public BleCore(Context context, EventListener callback) {
        this.context = context;
        this.eventCallback = callback;
        bleDevice = new BleManager(this.context);
        // connectStatusListener is a field initializer, so it already holds its listener here even
        // though it is declared further down, because field initializers run before the
        // constructor body.
        bleDevice.setConnectListener(connectStatusListener);
        bleDevice.setDataListener(eventCallback);
        scanHandler = new ScanHandler(bleDevice, eventCallback);
        advHandler = new AdvHandler(bleDevice, eventCallback);
        linkHandler = new LinkHandler(bleDevice, eventCallback);
    }

    private void log(String msg, int level) {
        AppLogger.log("[BLECore] " + msg, level);
    }

    /**
     * The group comes from ConnectionErrors.maskCode, so link-group messages reach handleRequest,
     * which takes its callback from msg.obj rather than from the callback parameter.
     */
    public void dispatch(Message msg, RemoteControl.ResultCallback callback) {
        log("remote msg 0x" + Integer.toHexString(msg.what) + ", group: 0x" +
                Integer.toHexString(ConnectionErrors.maskCode(msg.what)), 2);
        switch (ConnectionErrors.maskCode(msg.what)) {
            case MSG_GROUP_LINK:
                handleRequest(msg);
                break;
            case MSG_GROUP_SCAN:
                scanHandler.handleRequest(msg);
                break;
            case MSG_GROUP_ADV:
                advHandler.handleRequest(msg);
                break;
            // Codes outside the three groups are only logged, and no callback is answered for
            // them.
            default:
                log("Unknown msg 0x" + Integer.toHexString(msg.what), 1);
                break;
        }
    }

    /**
     * The returned listener overrides nothing; it is registered only after a successful init with
     * Bluetooth enabled.
     */
    private BleManager.StateListener createCallback() {
        return new BleManager.StateListener() {
        };
    }

    /*
    receive api request msg from client
     */
    private int handleRequest(Message msg) {
        // Stays -1 when the callback or bleDevice is null. Otherwise it becomes the init result
        // for MSG_INITIAL and 0 for every other code, while the reply itself goes through the
        // callback.
        int result = -1;
        // The payload is cast to a request-specific type in each case below, so a payload of the
        // wrong class for its code throws ClassCastException.
        BaseMessage.Payload payload = new MessageWrapper(msg).getRequest();
        // msg.obj must be a ResultCallback or null; with null the request is logged and dropped
        // without touching the device.
        RemoteControl.ResultCallback callback = (RemoteControl.ResultCallback) msg.obj;
        BaseMessage.Header resp;
        if (callback == null) {
            log("WARNING!! the abCallbackNotify is null", 1);
        } else if (bleDevice == null) {
            // Answers with a plain coded message built from the request's own code.
            resp = new BaseMessage.CodedMessage(payload.getCode());
            callback.onResult(resp);
        } else {
            result = 0;
            switch (msg.what) {
                case MSG_INITIAL:
                    // init runs even when Bluetooth is off; the enabled check below decides the
                    // reply.
                    result = bleDevice.init();
                    log("BLEMain initial result: " + result, 2);
                    this.btEnabled = bleDevice.isEnabled();
                    if (!btEnabled) {
                        log("Warning  btSwitchEnable need to be switch on at first (BLE Init) ", 1);
                        resp = new ConnectionErrors.ConnectionErrorCode32(-1);
                    } else if (result == 0) {
                        this.bleDevice.setStateListener(createCallback());
                        resp = new ConnectionErrors.ConnectionErrorCode32(0);
                    } else
                        resp = new ConnectionErrors.ConnectionErrorCode32(-1);
                    break;
                case MSG_DEINITIAL:
                    log("[CP] Remote BLE DEINITIAL ", 1);
                    bleDevice.close();
                    resp = new ConnectionErrors.ConnectionErrorCode33(0);
                    break;
                case MSG_SCAN_START:
                    log("[CP] Remote BLE SCAN_START ", 1);
                    // The request flag chooses whether scan results are filtered by deviceFilter,
                    // and a new scan listener replaces the previous one on every start.
                    boolean isFilter = ((ControlMessages.FlagControl22) payload).isFlag();
                    this.bleDevice.setScanListener(createScanCallback(isFilter));
                    // Only a return of 0 from setScanEnabled counts as success; any other value
                    // answers -1.
                    boolean state = this.bleDevice.setScanEnabled(true) == 0;
                    if (state)
                        resp = new ConnectionErrors.ConnectionErrorCode34(0);
                    else {
                        resp = new ConnectionErrors.ConnectionErrorCode34(-1);
                    }
                    break;
                case MSG_SCAN_STOP:
                    log("[CP] Remote BLE SCAN_STOP ", 1);
                    if (bleDevice.setScanEnabled(false) == 0)
                        resp = new ConnectionErrors.ConnectionErrorCode35(0);
                    else
                        resp = new ConnectionErrors.ConnectionErrorCode35(-1);
                    break;
                case MSG_DEVICE_WAKE_UP:
                    log("[CP] Remote BLE DEVICE_WAKE_UP ", 1);
                    // The action is set before the call so that a status callback during or after
                    // it is matched to this request. On failure it is reset, so later callbacks
                    // fall back to ACTION_NONE.
                    setAction(ACTION_WAKEUP);
                    String name = ((ControlMessages.LabelControl) payload).getLabel();
                    // Wake-up connects by label with discovery; the status listener disconnects
                    // once state 2 arrives and reports Code296.
                    if (this.bleDevice.connectWithDiscovery(name) == 0) {
                        resp = new ConnectionErrors.ConnectionErrorCode36(0);
                    } else {
                        resp = new ConnectionErrors.ConnectionErrorCode36(-1);
                        resetAction();
                    }
                    break;
                case MSG_CONNECT:
                    log("[CP] Remote BLE CONNECT ", 1);
                    setAction(ACTION_CONNECT);
                    // name reuses the declaration from the wake-up case, since all cases share one
                    // switch scope.
                    name = ((ControlMessages.NamedControl) payload).getName();
                    if (this.bleDevice.connect(name) == 0) {
                        resp = new ConnectionErrors.ConnectionErrorCode36(0);
                    } else {
                        resp = new ConnectionErrors.ConnectionErrorCode36(-1);
                        resetAction();
                    }
                    break;
                case MSG_CONNECT_WITH_DLE:
                    log("[CP] Remote BLE CONNECT_WITH_DLE ", 1);
                    setAction(ACTION_CONNECT);
                    name = ((ControlMessages.NamedCountControl) payload).getName();
                    // The request's count is passed to BleManager as the MTU; the reply uses
                    // Code37, where plain connect uses Code36.
                    int mtu = ((ControlMessages.NamedCountControl) payload).getCount();
                    if (this.bleDevice.connectWithMtu(name, mtu) == 0) {
                        resp = new ConnectionErrors.ConnectionErrorCode37(0);
                    } else {
                        resp = new ConnectionErrors.ConnectionErrorCode37(-1);
                        resetAction();
                    }
                    break;
                case MSG_CANCEL_CONNECT:
                    log("[CP] Remote BLE CANCEL_CONNECT ", 1);
                    // A successful cancel is completed only by a later state 0 callback, which
                    // reports Code294.
                    this.setAction(ACTION_CANCELING);
                    if (this.bleDevice.cancelConnect() == 0) {
                        resp = new ConnectionErrors.ConnectionErrorCode38(0);
                    } else {
                        resp = new ConnectionErrors.ConnectionErrorCode38(-1);
                        resetAction();
                    }
                    break;
                case MSG_DISCONNECT:
                    log("[CP] Remote BLE DISCONNECT ", 1);
                    // A successful disconnect is reported as Control127 when state 0 arrives.
                    this.setAction(ACTION_DISCONNECT);
                    log("Do RemoteBleMsgDef.DISCONNECT", 2);
                    if (this.bleDevice.disconnect() == 0) {
                        resp = new ConnectionErrors.ConnectionErrorCode39(0);
                    } else {
                        resp = new ConnectionErrors.ConnectionErrorCode39(-1);
                        resetAction();
                    }
                    break;
                case MSG_ADVERTISING_START:
                    log("[CP] Remote BLE ADVERTISING_START", 1);
                    // The advertising listener is installed before starting, so the start result
                    // reaches notifyEvent as Control129.
                    this.bleDevice.setAdvListener(createAdvertiseCallback());
                    boolean paired = ((ControlMessages.FlagPayload29) payload).isFlag();
                    byte[] sData = ((ControlMessages.FlagPayload29) payload).getData();
                    int advResult;
                    // The flag picks paired or unpaired advertising with the same data bytes.
                    if (paired)
                        advResult = bleDevice.advertisePaired(sData);
                    else
                        advResult = bleDevice.advertiseUnpaired(sData);

                    // Unlike the other cases, the manager's result is passed through as is rather
                    // than mapped to 0 or -1.
                    resp = new ConnectionErrors.ConnectionErrorCode41(advResult);
                    break;
                case MSG_ADVERTISING_STOP:
                    log("[CP] Remote BLE ADVERTISING_STOP", 1);
                    // Stopping always answers 0.
                    this.bleDevice.stopAdvertising();
                    resp = new ConnectionErrors.ConnectionErrorCode42(0);
                    break;
                default:
                    log("WANRING 0x" + Integer.toHexString(msg.what) + " not be handled", 1);
                    // Link-group codes without a case get the same plain coded reply as the
                    // null-bleDevice path.
                    resp = new BaseMessage.CodedMessage(payload.getCode());
                    break;
            }
            // Every branch of the switch assigns resp, so exactly one reply is sent for each
            // request that had a callback.
            callback.onResult(resp);
        }

        return result;
    }

    private BleManager.ScanListener createScanCallback(final boolean filterEnabled) {
        return new BleManager.ScanListener() {
            @Override
            public void onScanResult(DeviceEntry deviceEntry) {
                // With filtering on, a device is reported only if its profile exists and its uuid
                // matches a filter entry; a null profile ends the search and drops the device.
                boolean findInterest = false;
                if (filterEnabled) {
                    for (int i = 0, size = deviceFilter.length; i < size; i++) {
                        if (deviceEntry.profile == null) {
                            log("sBleDeviceInfo.AdInfo is null  " + deviceEntry.name, 4);
                            break;
                        }
                        if (deviceEntry.profile.uuid.equals(deviceFilter[i])) {
                            log("BLE Filter is enabled, get matched one " + deviceEntry.name, 4);
                            findInterest = true;
                            break;
                        }
                    }
                } else {
                    findInterest = true;
                    log("[CP]  BLE get device:" + deviceEntry.name, 4);
                }
                if (findInterest) {
                    // Each reported device is wrapped as a ReferenceControl123 event and sent
                    // through the shared EventListener, with no duplicate suppression here.
                    ControlMessages.ReferenceControl123 scanResMsg = new ControlMessages.ReferenceControl123(deviceEntry);
                    BleCore.this.notifyEvent(scanResMsg);
                }

            }
        };
    }

    private BleManager.AdvListener createAdvertiseCallback() {
        return new BleManager.AdvListener() {
            @Override
            public void onAdvResult(int result) {
                // Every advertising result, success or not, is forwarded as a Control129 event.
                log("Advertising onStartResult: " + result, 1);
                ControlMessages.Control129 advEvent = new ControlMessages.Control129(result);
                BleCore.this.notifyEvent(advEvent);
            }
        };
    }

    /**
     * Maps each connection status to an event according to the pending action. For example, with
     * ACTION_CONNECT, state 2 produces nothing and keeps the action, then state 3 sends Code293(0)
     * and resets to ACTION_NONE. A state 0 with no pending action is reported as Control127(0),
     * the same event a requested disconnect gets.
     */
    private BleManager.ConnectListener connectStatusListener = new BleManager.ConnectListener() {
        @Override
        public void onConnectStatus(int state) {
            BaseMessage.Header event = null;
            log("BLE ConnectStatusChange: CA:" + getAction() + " CS:" + state, 2);
            switch (getAction()) {
                case ACTION_NONE:
                    if (state == 0)
                        event = new ControlMessages.Control127(0);
                    break;
                case ACTION_CONNECT:
                    // State 3 completes a connect request as success, and state 0, logged as
                    // disconnected, completes it as failure; other states leave the request
                    // pending.
                    if (state == 3) {
                        event = new ConnectionErrors.ConnectionErrorCode293(0);
                    } else if (state == 0) {
                        log("WARNING!! ConnectionStatus == BluetoothLeClass.STATE_DISCONNECTED", 1);
                        event = new ConnectionErrors.ConnectionErrorCode293(-1);

                    }
                    break;
                case ACTION_WAKEUP:
                    // Wake-up completes at state 2 by disconnecting right away; a state 0 that
                    // arrives after the reset below is handled under ACTION_NONE.
                    if (state == 2) {
                        log("Remote Device has waked up, disconnect BLE and send notification", 2);
                        int ret = bleDevice.disconnect();
                        if (ret == 0)
                            event = new ConnectionErrors.ConnectionErrorCode296(0);
                        else
                            event = new ConnectionErrors.ConnectionErrorCode296(-1);
                    }
                    break;
                case ACTION_CANCELING:
                    if (state == 0)
                        event = new ConnectionErrors.ConnectionErrorCode294(0);
                    break;
                case ACTION_DISCONNECT:
                    if (state == 0)
                        event = new ControlMessages.Control127(0);
                    break;
                default:
                    break;
            }
            // Only a produced event clears the action, so unmatched states keep waiting for the
            // one that completes the request.
            if (event != null) {
                notifyEvent(event);
                resetAction();
            } else
                log("Not handle connect action " + String.valueOf(getAction()) + " at status callback " + String.valueOf(state), 1);
        }
    };

    /**
     * All events from scanning, advertising and connection status leave through here; a null
     * listener only causes a log line.
     */
    private void notifyEvent(BaseMessage.Header h) {
        if (this.eventCallback == null)
            log("ERROR: null event notify callback!", 0);
        else
            this.eventCallback.onEvent(h);
    }

    //[S]Action setting
    private void resetAction() {
        connectAction = ACTION_NONE;
    }
    private int getAction() {
        return connectAction;
    }
    /**
     * A new action overwrites any pending one after a warning, so the completion event of an
     * earlier request is then decided by the new action.
     */
    private void setAction(int action) {
        if (connectAction != ACTION_NONE)
            log("Warning: change connection action from " + connectAction + " to " + action, 1);

        connectAction = action;
    }
    //[E]
}
