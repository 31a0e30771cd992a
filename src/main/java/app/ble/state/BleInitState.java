/*
 * Handles the BLE machine before initialization. An init command moves the machine to 8
 * (Initializing, per the log) and is forwarded with a callback that feeds the outcome back into
 * the machine. Code 289 is answered at once with a zero-flag Control121 event and no state change.
 */
package app.ble.state;

import app.statemachine.BleConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import android.os.Message;

public class BleInitState extends BleBaseState {
    public BleInitState(BleConnectionStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 32: // COMMAND_BLE_INIT
                case 289:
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
        if (super.isStateMachineValid()) {
            // Set before the switch; only the default case clears it.
            handled = true;
            switch (message.what) {
                case 289:
                    ControlMessages.Control121 deinitEvent = new ControlMessages.Control121(0);
                    machine.listener.onEvent(deinitEvent);
                    break;
                case 32: // COMMAND_BLE_INIT
                    log("-----AbilityCoreMsg.COMMAND_BLE_INIT trans to Initializing mode");
                    Message initOutMessage = prepareMessage(message);
                    // The transition precedes the dispatch, so the machine has already been told
                    // to move to 8 by the time the callback can post its result.
                    machine.transitionTo(8);
                    initOutMessage.obj = createInitCallback();
                    machine.callbacks.dispatchMessage(initOutMessage);
                    break;
                default:
                    handled = false;
                    log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
            }
        }
        return handled;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Builds the callback that the init command carries. Its onResult wraps the header's flags in
     * a Control120 and posts it to the machine with sendMessage, so the result reaches the current
     * state rather than going straight to the listener.
     */
    public ResultCallback createInitCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> BLEInitCommandCallback", 1);
                ControlMessages.Control120 result = new ControlMessages.Control120(header.getFlags());
                machine.sendMessage(wrapMessage(result));
            }
        };
    }

    @Override
    public void enter() {
        log("enter " + getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
