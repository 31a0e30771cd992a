/*
 * Drives the scanning phase. processMessage splits codes with ControlMessages.maskHighNibbleGroup.
 * Codes outside group 256 are commands (65, 67), which are turned into command messages and
 * dispatched through machine.callbacks with a result callback. Codes in group 256 are events (322,
 * 323, 324), whose flags decide whether the machine returns to state 7. Each result callback
 * builds an event from the result flags and feeds it back through machine.processMessage, so the
 * reply is checked like an incoming event, and every handled event is forwarded to
 * machine.listener.
 */
package app.bt.connect.state;

import android.os.Message;
import ability.MessageWrapper;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl;

public class ScanState extends BtcBaseState {

    public ScanState(BtcConnectionStateMachine machine) {
        super(machine);
    }

    @Override
    public boolean isHandled(Message _message) {
        boolean isHandled = false;
        // Besides the common codes, accepts the two commands and three events handled below;
        // anything else is logged and refused, so ControlStateMachine.processMessage drops it
        // before it reaches this state.
        if (!super.isCommonMessage(_message)) {
            int message = _message.what;
            switch (message) {
                case 65:
                case 67:
                case 322:
                case 323:
                case 324:
                    isHandled = true;
                    break;
                default:
                    log("[Warning] Message 0x" + Integer.toHexString(message) + " does not be handled", 1);
                    break;
            }
        } else {
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean processMessage(Message _message) {
        MessageWrapper wrapper = new MessageWrapper(_message);
        log(this.getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(_message.what));
        if (!super.isMachineReady()) {
            return false;
        }
        boolean isHandled = false;
        int what = _message.what;
        if (ControlMessages.maskHighNibbleGroup(what) != 256) {
            // Only commands need a command message, so prepareMessage runs only on this branch;
            // the default obj it sets is replaced by a command-specific callback.
            Message msg = prepareMessage(_message);
            switch (what) {
                case 65: {
                    log("-----AbilityCoreMsg.COMMAND_BTC_DEINIT trans to be de-initializing mode", 1);
                    // State 4 is requested before dispatch, so the deinit result, which returns as
                    // Control141 through machine.processMessage, must be accepted by whichever
                    // state is current then.
                    machine.transitionTo(4);
                    msg.obj = createDeinitCallback();
                    machine.callbacks.dispatchMessage(msg);
                    isHandled = true;
                    break;
                }
                case 67:
                    // Scan stop requests no transition; the machine stays here until event 324
                    // with flags 0 moves it to state 7.
                    log("-----AbilityCoreMsg.COMMAND_BTC_SCAN_STOP -> Wait event !!---------");
                    msg.obj = createScanStopCallback();
                    machine.callbacks.dispatchMessage(msg);
                    isHandled = true;
                    break;
                default:
                    log("-----[WARNING] msg 0x" + Integer.toHexString(what) + ") not be handled");
                    break;
            }
        } else {
            switch (what) {
                case 322: {
                    int flags = wrapper.getResponse().getFlags();
                    BaseMessage.Header event = new ControlMessages.Control142(flags);
                    // A failed start falls back to state 7, and success keeps the machine here.
                    // Example: flags 0 stay, and flags 1 request state 7.
                    if (flags != 0) {
                        log("-----AbilityCoreMsg.EVENT_BTC_SCAN_START_DONE failed!! trans to initialized mode", 1);
                        machine.transitionTo(7);
                    } else {
                        log("-----AbilityCoreMsg.EVENT_BTC_SCAN_START_DONE !!-------------------");
                    }
                    machine.listener.onEvent(event);
                    isHandled = true;
                    break;
                }
                case 323: {
                    log("-----AbilityCoreMsg.EVENT_BTC_UPDATE_SCAN_LIST------------------ !!");
                    // The scan-list response is forwarded unchanged, with no transition.
                    BaseMessage.Header event = MessageWrapper.extractResponse(_message);
                    machine.listener.onEvent(event);
                    isHandled = true;
                    break;
                }
                case 324: {
                    int flags = wrapper.getResponse().getFlags();
                    BaseMessage.Header event = new ControlMessages.Control144(flags);
                    // This is the reverse of 322: a successful stop (flags 0) requests state 7,
                    // while a failed stop keeps the machine here.
                    if (flags != 0) {
                        log("-----AbilityCoreMsg.EVENT_BTC_SCAN_STOP_DONE failed!!");
                    } else {
                        log("-----AbilityCoreMsg.EVENT_BTC_SCAN_STOP_DONE -> trans to be initialized mode", 1);
                        machine.transitionTo(7);
                    }
                    machine.listener.onEvent(event);
                    isHandled = true;
                    break;
                }
                default:
                    log("-----[WARNING] msg 0x" + Integer.toHexString(what) + ") not be handled");
                    break;
            }
        }
        return isHandled;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public RemoteControl.ResultCallback createScanStopCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> " + "BTCScanStopCommandCallback", 1);
                BaseMessage.Header event = new ControlMessages.Control144(result.getFlags());
                machine.processMessage(wrapMessage(event));
            }
        };
    }

    public RemoteControl.ResultCallback createDeinitCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> " + "BTCDeinitCommandCallback", 1);
                BaseMessage.Header event = new ControlMessages.Control141(result.getFlags());
                machine.processMessage(wrapMessage(event));
            }
        };
    }

    @Override
    public void enter() {
        log("enter " + this.getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
