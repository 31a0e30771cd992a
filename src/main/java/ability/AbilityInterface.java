/*
 * Singleton front end that connects the caller, a RemoteControl core and three state machines
 * (system, BLE, BTC). Core events arrive through eventListener, are packed under the response key
 * and fed to handleMessage, and caller requests take the same route from sendRequest under the
 * request key. handleMessage sorts by category: BTC and BLE categories go to the system state
 * machine, while category 0 goes to dispatchCoreEvent, which separates UI events from BLE and BTC
 * connection groups. Replies to the caller pass through a wrapper that lets the system state
 * machine intercept them first and times the caller. Until initialize has run, getInstance returns
 * null and the static state getters return -1.
 */
package ability;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.EventListener;
import app.remote.RemoteControl;
import app.statemachine.BleConnectionStateMachine;
import app.statemachine.BtcConnectionStateMachine;
import app.statemachine.SystemStateMachine;
import app.util.sync.Logger;

public class AbilityInterface {

    /**
     * Set by the first initialize call and never cleared, so every later initialize call gets this
     * same object back.
     */
    private static AbilityInterface instance = null;

    private RemoteControl abilityCore = null; //remote ability core
    private SystemStateMachine systemStateMachine = null;
    private BleConnectionStateMachine bleStateMachine = null;
    private BtcConnectionStateMachine btcStateMachine = null;

    //caller's callback, wrapped so that the system state machine sees every response first
    EventCallback listener = null;

    /**
     * Entry point for everything the core reports. Each header becomes a Message whose what is the
     * header's own code, so handleMessage routes it exactly as it would a request with that code.
     * The disconnect-done case runs only after that routing, so the system state machine's state
     * is forced no matter what processing did.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(BaseMessage.Header header) {
            MessageWrapper msgWrapper = new MessageWrapper(header.getCode());
            msgWrapper.setResponse(header);

            handleMessage(msgWrapper.toMessage());

            switch (header.getCode()) {
                case 328: // EVENT_BTC_DISCONNECT_DONE

                    log("WARNING! EVENT_BTC_DISCONNECT_DONE systemStateMachine go into IDLE 2", 2);
                    // 2: idle state
                    systemStateMachine.transitionTo(2);
                    systemStateMachine.getName();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Order matters here. The thread is started before its looper is read, because
     * HandlerThread.getLooper returns null for an unstarted thread. The caller's callback is
     * wrapped before init, so each machine receives the wrapped form. All three machines get the
     * same looper.
     */
    private AbilityInterface(Context context, EventCallback eventListener) {
        //initial state machines;
        HandlerThread thread = new HandlerThread("AbilityInterface");
        thread.start();

        abilityCore = new RemoteControl(context, this.eventListener);
        abilityCore.start();

        //wrap the caller's EventCallback
        listener = wrapCallback(eventListener);

        // Note: pass callback listener as argument
        // every state machine shares abilityCore
        systemStateMachine = SystemStateMachine.getInstance(thread.getLooper());
        systemStateMachine.init(abilityCore, listener);

        bleStateMachine = BleConnectionStateMachine.getInstance(thread.getLooper());
        bleStateMachine.init(abilityCore, listener);

        btcStateMachine = BtcConnectionStateMachine.getInstance(thread.getLooper());
        btcStateMachine.init(abilityCore, listener);
    }


    /***********************************************************************************/
    /******************************                               **********************/
    /******************************       Interface functions     *********************/
    /**************************************                   **************************/
    private static void log(String logs, int level) {
        Logger.log(logs, level);
    }

    private void logWithLevel(String content, int forceOut, int level) {
        Logger.logAt(content, forceOut, level);
    }

    /**
     * The first call builds the instance, and any later call only logs and returns the existing
     * one, ignoring the new context and callback. eventListener must be non-null on the first call
     * because its hashCode is logged before construction.
     */
    public static AbilityInterface initialize(Context context, EventCallback eventListener) {
        if (instance != null) {
            log("WARNING!!! abilityInterface already initialized", 1);
        } else {
            log("AbilityInterface is setup AbilityInterfaceListener as " + eventListener.hashCode(), 2);
            instance = new AbilityInterface(context, eventListener);
        }
        return instance;
    }

    public static AbilityInterface getInstance() {
        if (instance == null) {
            log("WANRING!!! the abilityInterface is null", 1);
        }
        return instance;
    }

    /**
     * Returns -1 both before initialize and when the machine is missing, and otherwise the BTC
     * machine's own state value. The BLE and system getters below follow the same rule.
     */
    public static int getBtcState() {
        if (instance != null) {
            if (instance.btcStateMachine != null) {
                return instance.btcStateMachine.getState();
            }
            return -1;
        }
        return -1;
    }

    public static int getBleState() {
        if (instance != null) {
            if (instance.bleStateMachine != null) {
                return instance.bleStateMachine.getState();
            }
            return -1;
        }
        return -1;
    }

    public static int getSystemState() {
        if (instance != null) {
            if (instance.systemStateMachine != null) {
                return instance.systemStateMachine.getState();
            }
            return -1;
        }
        return -1;
    }

    /**
     * Reports false instead of failing when the machine is absent, and handleMessage uses the BTC
     * variant to gate BTC messages.
     */
    public boolean isBleConnected() {
        return bleStateMachine != null ? bleStateMachine.isConnected() : false;
    }

    public boolean isBtcConnected() {
        return btcStateMachine != null ? btcStateMachine.isConnected() : false;
    }

    //core events are routed by their group: 32 BLE connection, 64 BTC connection
    private boolean handleCoreEvent(Message msg) {
        // The result is whatever the chosen machine's processMessage returns. Any group other than
        // 32 or 64 is logged with forced output and reported as unhandled, so the caller sees
        // false.
        boolean handled = false;

        int coreGroup = ControlMessages.maskLowNibbleGroup(msg.what);
        switch (coreGroup) {
            case 32: {
                log("BLE Connection State is " + bleStateMachine.getCurrentStateName(), 4);
                handled = bleStateMachine.processMessage(msg);
                break;
            }
            case 64: {
                log("BTC Connection State is " + btcStateMachine.getCurrentStateName(), 4);
                handled = btcStateMachine.processMessage(msg);
                break;
            }

            default: {
                logWithLevel("[WARNING] Ability Core Event 0x" + Integer.toHexString(msg.what) + " not be handled", 1, 1);
                break;
            }
        }
        return handled;
    }

    private boolean handleUiEvent(Message msg) {
        // Starts as handled and turns false only for unknown UI codes. Both known codes change the
        // core's auto-connect flag and then notify the caller through the wrapped listener, so the
        // system state machine may intercept the notice and the 150 ms timing check applies.
        boolean handled = true;
        switch (msg.what) {
            case 3841: { // UI_NOTIFY_APP_ENTER_BACKGROUND
                log("UI_NOTIFY_APP_ENTER_BACKGROUND: skip keep alive", 1);
                abilityCore.setAutoConnect(true);
                listener.onEvent(new ControlMessages.ControlF01());
                break;
            }
            case 3842: { // UI_NOTIFY_APP_ENTER_FOREGROUND
                log("UI_NOTIFY_APP_ENTER_FOREGROUND: enable keep alive", 1);
                abilityCore.setAutoConnect(false);
                listener.onEvent(new ControlMessages.ControlF02());
                break;
            }
            default: {
                log("ERROR!! sendMsg to Ability Core, but identify failed 0x" + Integer.toHexString(msg.what), 0);
                handled = false;
                break;
            }
        }
        return handled;
    }

    private boolean dispatchCoreEvent(Message msg) {
        boolean handled = false;

        // Category 3840 marks UI events. Every other value, including unknown ones, falls to
        // handleCoreEvent, which decides using a second, low-nibble grouping.
        int category = ControlMessages.maskHighNibbleGroup(msg.what);
        switch (category) {
            case 3840: { // UI events
                handled = handleUiEvent(msg);
                break;
            }
            default:
                handled = handleCoreEvent(msg);
                break;

        }
        return handled;
    }


    /***********************************************************************************/
    /******************************                               **********************/
    /******************************    Interface functions        **********************/
    /*******************************                            **************************/


    /*send ability request with wrapper*/

    public boolean sendRequest(BaseMessage.Payload reqData){
            // The message code is taken from the payload's getCode(), and the payload travels
            // under the request key.
            MessageWrapper msgWrapper = new MessageWrapper(reqData.getCode());
            msgWrapper.setRequest(reqData);
            // Returns handleMessage's result, so false means the request was dropped, for example
            // a BTC request outside group 256 while BTC is disconnected.
            return handleMessage(msgWrapper.toMessage());
    }

    // message categories: 0 core, 4096 BLE, 12288 BTC
    public boolean handleMessage(Message msg) {

        // Stays false unless a downstream handler reports success, so dropped messages and unknown
        // categories return false.
        boolean handled = false;
        int category = BaseMessage.maskCategory(msg.what);

        switch (category) {

            case 12288: {
                // group 256 is passed on even while BTC is not connected
                if (false == isBtcConnected()) {
                    // Messages outside group 256 are logged and dropped here: the break skips the
                    // system state machine and leaves handled false.
                    if (BaseMessage.maskGroup(msg.what) != 256) {
                        log("ERROR!! " + "BTC current state: " + btcStateMachine.getCurrentStateName() + " not connected 0x" + Integer.toHexString(msg.what), 0);
                        break;
                    }
                }

                log("BTC Message Handle 0x" + Integer.toHexString(msg.what), 2);

                // The BTC and BLE categories both go to the system state machine, and the
                // connection state machines are reached only through category 0 core events.
                handled = systemStateMachine.processMessage(msg);
                break;
            }
            case 4096: {

                log("Ble Message handle 0x" + Integer.toHexString(msg.what), 2);

                handled = systemStateMachine.processMessage(msg);
                break;
            }
            case 0: {
                // These two codes only skip the log line and are still dispatched like any other
                // category 0 message.
                if(msg.what != 0x123 && msg.what != 0x143){
                    log("Core Message handle  0x" + Integer.toHexString(msg.what), 2);
                }

                handled = dispatchCoreEvent(msg);
                break;
            }

            default:
                Logger.log("ERROR!!! msg:0x" + Integer.toHexString(msg.what) + " not be handled ", 0);
                break;
        }
        return handled;
    }

    /***********************************************************************************/
    /**********************************                   ******************************/
    /**********************************                   ******************************/
    /**********************************    wrap functions      ************************/
    /**********************************                   ******************************/
    /*************************************                 ******************************/
    private EventCallback wrapCallback(EventCallback callback) {

        // Delegates to createCallback, and the constructor passes the result to all three machines
        // as their shared listener.
        return createCallback(callback);
    }

    /**
     * The returned callback first gives systemStateMachine.interceptMessage the event and the
     * caller's callback, and when that returns true the caller is not invoked here. Otherwise the
     * caller runs and elapsed wall-clock time is checked, with t1 taken before interception so
     * that call counts too. Example: a caller that blocks for 160 ms gives t2 - t1 = 160, which is
     * at least 150, so a RuntimeException is thrown on the thread that delivered the event.
     */
    private EventCallback createCallback(final EventCallback callback) {

        return (new EventCallback() {
            @Override
            public void onEvent(BaseMessage.Header event) {

                long t1 = System.currentTimeMillis();

                if(systemStateMachine.interceptMessage(event, callback)){
                    log("msg 0x" + Integer.toHexString(event.getCode()) + " intercept by systemStateMachin, response will be handled by it", 2);
                } else {
                    callback.onEvent(event);

                    long t2 = System.currentTimeMillis();
                    if(t2 - t1 >= 150){
                        throw new RuntimeException("ERROR!! assert for Call back spend more than 150 ms, please do not block SKD thread 0x" + Integer.toHexString(event.getCode()));
                    }
                }
            }
        });
    }
}
