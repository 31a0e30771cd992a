/*
 * Handles the classic Bluetooth machine while a cancel or disconnect is in progress. The
 * cancel-done (327) and disconnect-done (328) events move the machine to 7 on success and to 2
 * otherwise, and each tells the listener its result. A deinit command moves the machine to 4 and
 * goes out with a callback that posts its result back into the machine.
 */
package app.bt.connect.state;

import ability.MessageWrapper;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ServiceErrors.ServiceErrorCode327;
import app.result.codes.ServiceErrors.ServiceErrorCode328;
import android.os.Message;

public class BtcDisconnectingState extends BtcBaseState {
    public BtcDisconnectingState(BtcConnectionStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 327: // EVENT_BTC_CANCEL_CONNECT_DONE
                case 328: // EVENT_BTC_DISCONNECT_DONE
                case 65: // COMMAND_BTC_DEINIT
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
        // A wrapper is created for every message, but only the two done events read it, taking
        // their flags from its response.
        MessageWrapper wrap = new MessageWrapper(message);
        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what));
        if (super.isMachineReady()) {
            Message outMessage = null;
            // Only codes outside group 256 get an outgoing copy. The deinit case dispatches that
            // copy, so it must lie outside that group; the events never touch outMessage.
            if (ControlMessages.maskHighNibbleGroup(message.what) != 256) {
                outMessage = prepareMessage(message);
            }
            // Set before the switch, so every case except default reports the message as handled.
            handled = true;
            switch (message.what) {

                case 327:{ // EVENT_BTC_CANCEL_CONNECT_DONE
                    // The response must be an ServiceErrorCode327. Flag 0 moves to 7 (initialized); any
                    // other value moves to 2 (connected), not back to connecting.
                    int result = ((ServiceErrorCode327) wrap.getResponse()).getFlags();
                    // For example, result 0 gives transitionTo(7) and Control147(0), while result
                    // 6 gives transitionTo(2) and Control147(6).
                    ControlMessages.Control147 cancelConnectEvent = new ControlMessages.Control147(result);
                    if (result == 0) {
                        log("-----AbilityCoreMsg.EVENT_BTC_CANCEL_CONNECT_DONE trans to be initialized mode", 1);
                        machine.transitionTo(7);
                    } else {
                        log("-----AbilityCoreMsg.EVENT_BTC_CANCEL_CONNECT_DONE failed!! trans to connected mode", 1);
                        machine.transitionTo(2);
                    }
                    machine.listener.onEvent(cancelConnectEvent);
                    break;
                }
                case 328:{ // EVENT_BTC_DISCONNECT_DONE
                    // The same rule applies to 328 with an ServiceErrorCode328. Success moves to 7,
                    // failure to 2, and the event is dispatched either way.
                    int result = ((ServiceErrorCode328) wrap.getResponse()).getFlags();
                    // For example, result 0 gives transitionTo(7) and Control148(0), while result
                    // 1 gives transitionTo(2) and Control148(1).
                    ControlMessages.Control148 disconnectEvent = new ControlMessages.Control148(result);
                    if (result == 0) {
                        log("-----AbilityCoreMsg.EVENT_BTC_DISCONNECT_DONE trans to be initialized mode", 1);
                        machine.transitionTo(7);
                    } else {
                        log("-----AbilityCoreMsg.EVENT_BTC_DISCONNECT_DONE failed!! trans to connected mode", 1);
                        machine.transitionTo(2);
                    }
                    machine.listener.onEvent(disconnectEvent);
                    break;
                }
                case 65: // COMMAND_BTC_DEINIT
                    log("-----AbilityCoreMsg.COMMAND_BTC_DEINIT trans to be de-initializing mode", 1);
                    // The machine moves to 4 before the command goes out with
                    // createDeinitCallback. The de-initializing state accepts only 321, so a later
                    // 327 or 328 is not handled there.
                    machine.transitionTo(4);
                    outMessage.obj = createDeinitCallback();
                    machine.callbacks.dispatchMessage(outMessage);
                    break;
                default:
                    handled = false;
                    log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                    break;
            }
        }
        return handled;
    }

    /**
     * Callback for deinit. onResult wraps the header flags in a Control141 and posts it to the
     * machine rather than to the listener.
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

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void enter() {
        log("enter " + getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
