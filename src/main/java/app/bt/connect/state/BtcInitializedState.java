/*
 * Handles the classic Bluetooth machine once its core is initialized; scan, connect, deinit,
 * bonded-device and unbond requests all start from here. Commands outside message group 256 get an
 * outgoing copy and go to the callbacks object, some with a result callback. The deinit-done event
 * (321) is handled in the group-256 branch and sets the next state. The scan-start and deinit
 * callbacks post their results back into the machine, while the bonded-device and unbond callbacks
 * report straight to the listener.
 */
package app.bt.connect.state;

import app.statemachine.BtcConnectionStateMachine;
import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ServiceErrors.ServiceErrorCode68;
import app.result.codes.ServiceErrors.ServiceErrorCode72;
import android.os.Message;

/**
 * <H1>BtcInitializedState</H1>
 * bluetooth module is initialized
 *
 */
public class BtcInitializedState extends BtcBaseState {
    public BtcInitializedState(BtcConnectionStateMachine stateMachine) {
        super(stateMachine);
    }
    @Override
    public boolean isHandled(Message message) {
        // The accepted list includes 321, so a deinit-done event that arrives here is processed,
        // not only one that arrives in the de-initializing state.
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 66: // COMMAND_BTC_SCAN_START
                case 68: // COMMAND_BTC_GET_BONDED_DEVICES
                case 69: // COMMAND_BTC_CONNECT
                case 64:
                case 65: // COMMAND_BTC_DEINIT
                case 72: // COMMAND_BTC_UNBOND_DEVICE

                case 321: // EVENT_BTC_DEINIT_DONE
                    break;
                default:
                    log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                    handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean handled = false;
        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what));
        if (super.isMachineReady()) {
            // Assumed handled; each default case below clears it.
            handled = true;
            // Group 256 holds the events, which need no outgoing copy. Every other code is treated
            // as a command and copied by prepareMessage before its switch.
            if (ControlMessages.maskHighNibbleGroup(message.what) == 256) {
                switch (message.what) {
                    case 321: // EVENT_BTC_DEINIT_DONE
                        log("-----AbilityCoreMsg.EVENT_BTC_DEINIT_DONE trans to be not init-----",1);
                        // As in the de-initializing state: 9 (not init) when done, 7 when the
                        // deinit failed, and listeners get the deinit's own result.
                        int flags = new MessageWrapper(message).getResponse().getFlags();
                        // For example, flags 0 give transitionTo(9) and Control141(0), while flags
                        // 3 give transitionTo(7) and Control141(3).
                        machine.transitionTo(flags == 0 ? 9 : 7);
                        ControlMessages.Control141 deinitEvent = new ControlMessages.Control141(flags);
                        machine.listener.onEvent(deinitEvent);
                        break;
                    default:
                        handled = false;
                        log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                        break;
                }
            } else {
                Message outMessage = prepareMessage(message);
                switch (message.what) {
                    case 64:
                        // Code 64 is answered here: the listener gets a Control140 with flag 0, no
                        // command is dispatched and the state does not change.
                        ControlMessages.Control140 initEvent = new ControlMessages.Control140(0);
                        machine.listener.onEvent(initEvent);
                        break;
                    case 65: // COMMAND_BTC_DEINIT
                        log("-----AbilityCoreMsg.COMMAND_BTC_DEINIT trans to be de-initializing mode", 1);
                        // The transition to 4 precedes the dispatch, so the machine has already
                        // been moved when createDeinitCallback posts its result.
                        machine.transitionTo(4);
                        outMessage.obj = createDeinitCallback();
                        machine.callbacks.dispatchMessage(outMessage);
                        break;
                    case 66: // COMMAND_BTC_SCAN_START
                        log("-----AbilityCoreMsg.COMMAND_BTC_SCAN_START trans to be scanning mode", 1);
                        // Moves to 10 (scanning, per the log) before sending the start command;
                        // the callback feeds a Control142 back through the machine.
                        machine.transitionTo(10);
                        outMessage.obj = createScanStartCallback();
                        machine.callbacks.dispatchMessage(outMessage);

                        break;
                    case 68: // COMMAND_BTC_GET_BONDED_DEVICES
                        log("-----AbilityCoreMsg.COMMAND_BTC_GET_BONDED_DEVICES stay initialized mode");
                        // The bonded-device query leaves the state unchanged; its answer arrives
                        // only as the listener event from createGetBondedCallback.
                        outMessage.obj = createGetBondedCallback();
                        machine.callbacks.dispatchMessage(outMessage);

                        break;
                    case 69: // COMMAND_BTC_CONNECT
                        log("-----AbilityCoreMsg.COMMAND_BTC_CONNECT trans to be Connecting mode", 1);
                        // Moves to 3 (connecting) and dispatches without a callback object. The
                        // connecting state handles the matching connect-done event (326).
                        machine.transitionTo(3);
                        machine.callbacks.dispatchMessage(outMessage);
                        break;
                    case 72: // COMMAND_BTC_UNBOND_DEVICE
                        log("-----AbilityCoreMsg.COMMAND_BTC_UNBOND_DEVICE stay initialized mode");
                        // This follows the same unbond path as the connected state: no transition,
                        // with the result reported by createUnbondCallback.
                        outMessage.obj = createUnbondCallback();
                        machine.callbacks.dispatchMessage(outMessage);
                        break;

                    default:
                        handled = false;
                        log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                        break;
                }
            }
        }
        return handled;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Callback for scan start. onResult logs the header flags, wraps them in a Control142 and
     * posts it with machine.sendMessage, so the state current at that time handles it.
     */
    public ResultCallback createScanStartCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> BTCScanStartCommandCallback: " + header.getFlags(), 1);
                ControlMessages.Control142 scanStartEvent = new ControlMessages.Control142(header.getFlags());
                machine.sendMessage(wrapMessage(scanStartEvent));
            }
        };
    }

    /**
     * The header must be an ServiceErrorCode68. Its items and flags go straight to the dispatcher, and no
     * state changes.
     */
    public ResultCallback createGetBondedCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> getBTCGetBondedDevicesCommandCallback", 1);
                ServiceErrorCode68 errorCode68 = (ServiceErrorCode68) header;
                ControlMessages.ListControl145 bondedDevicesEvent = new ControlMessages.ListControl145(errorCode68.getItems(), errorCode68.getFlags());
                machine.listener.onEvent(bondedDevicesEvent);
            }
        };
    }

    /**
     * Callback for deinit. The header flags become a Control141 posted to the machine, not to the
     * listener.
     */
    public ResultCallback createDeinitCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> BTCDeinitCommandCallback", 1);
                ControlMessages.Control141 result = new ControlMessages.Control141(header.getFlags());
                machine.sendMessage(wrapMessage(result));
            }
        };
    }

    /**
     * The header must be an ServiceErrorCode72. The event bypasses the machine, so the state does not
     * change.
     */
    public ResultCallback createUnbondCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> getBTCUnbondDeviceCommandCallback", 1);
                ServiceErrorCode72 errorCode72 = (ServiceErrorCode72) header;
                ControlMessages.Control149 unbondEvent = new ControlMessages.Control149(errorCode72.getFlags());
                machine.listener.onEvent(unbondEvent);
            }
        };
    }

    @Override
    public void enter() {
        log("enter " + getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
