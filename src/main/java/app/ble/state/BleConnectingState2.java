/*
 * Handles the BLE machine while it is connecting. A cancel command moves the machine to 5 and
 * forwards the command, and the wakeup-done event sends it to state 7 and reports the result to
 * the listener. isHandled screens codes before processMessage acts on them, and processMessage
 * does nothing when the machine reference is null.
 */
package app.ble.state;

import ability.MessageWrapper;
import app.statemachine.BleConnectionStateMachine;
import ability.event.ControlMessages;
import app.result.codes.ConnectionErrors.ConnectionErrorCode296;
import android.os.Message;

public class BleConnectingState2 extends BleBaseState {

    public BleConnectingState2(BleConnectionStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 38: // COMMAND_BLE_CANCEL_CONNECT
                case 296: // EVENT_BLE_WAKEUP_DEVICE_DONE
                    break;
                default:
                    // Rejected codes are logged in hex: what 300, for example, prints "0x12c".
                    log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                    handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean handled = false;
        MessageWrapper msgWrap = new MessageWrapper(message);
        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what));
        if (super.isStateMachineValid()) {
            Message outMessage = null;
            // The outgoing copy is built only outside group 256, so outMessage stays null for
            // codes in that group. Any case that dispatches it must therefore lie outside that
            // group.
            if (ControlMessages.maskHighNibbleGroup(message.what) != 256) {
                outMessage = prepareMessage(message);
            }
            switch (message.what) {
                case 296: { // EVENT_BLE_WAKEUP_DEVICE_DONE
                    // The response must be an ConnectionErrorCode296. Whatever the result, the machine moves
                    // to 7 (initialized, per the log). The result travels only in the dispatched
                    // event.
                    int result = ((ConnectionErrorCode296) msgWrap.getResponse()).getFlags();
                    ControlMessages.Control128 wakeupDoneEvent = new ControlMessages.Control128(result);
                    log("-----AbilityCoreMsg.EVENT_BLE_WAKEUP_DEVICE_DONE result: "+ result +", trans to be Initialized mode ", 2);
                    machine.transitionTo(7);
                    machine.listener.onEvent(wakeupDoneEvent);
                    handled = true;
                    break;
                }
                case 38: // COMMAND_BLE_CANCEL_CONNECT
                    log("-----AbilityCoreMsg.COMMAND_BLE_CANCEL_CONNECT !! trans to disconnecting mode",2);
                    // The machine moves to 5 (disconnecting, per the log) before the cancel goes
                    // out. No callback object is attached to the cancel, unlike the init and
                    // deinit commands in other states.
                    machine.transitionTo(5);
                    machine.callbacks.dispatchMessage(outMessage);
                    handled = true;
                    break;
                default:
                    // Codes that passed isHandled only as common messages, 295 and 303, have no
                    // case here and return false.
                    handled = false;
                    log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                    break;
            }
        }
        return handled;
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
