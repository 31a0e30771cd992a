/*
 * Handles the two codes common to the connection states, 328 and 335, and moves the machine when
 * the link reports a disconnect or a switch change. isHandled accepts only those two codes.
 * processMessage checks that the machine is set, then picks a case by code, may request a
 * transition, and reports an event to machine.listener.
 */
package app.bt.connect.state;

import android.os.Message;
import ability.MessageWrapper;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;

public class DisconnectState extends BtcBaseState {

    public DisconnectState(BtcConnectionStateMachine machine) {
        super(machine);
    }

    @Override
    public boolean isHandled(Message _message) {
        return super.isCommonMessage(_message);
    }

    @Override
    public boolean processMessage(Message _message) {
        // Codes are logged in hex, so 328 shows as 0x148 and 335 as 0x14F.
        log(this.getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(_message.what));
        if (!super.isMachineReady()) {
            return false;
        }
        int what = _message.what;
        boolean isHandled = false;
        BaseMessage.Header event;
        switch (what) {
            case 328: {
                log("EVENT_BTC_DISCONNECT_DONE, current state: " + machine.getState(), 1);
                // states 9, 4 and 7 need no transition here
                if (machine.getState() != 9
                        && machine.getState() != 4
                        && machine.getState() != 7) {
                    // From any other state, request state 7 and then tell the listener with a
                    // Control148 event built from the response flags.
                    log("-----[WARNING] received EVENT_BTC_DISCONNECT_DONE - trans to be INITIALIZED_MODE", 1);
                    machine.transitionTo(7);

                    MessageWrapper wrapper = new MessageWrapper(_message);
                    event = new ControlMessages.Control148(wrapper.getResponse().getFlags());
                    // notify status change
                    machine.listener.onEvent(event);
                }
                isHandled = true;
                break;
            }
            case 335: {
                log("AbilityCoreMsg.EVENT_BTC_NOTIFY_BT_SWITCH_CHANGE current state: " + machine.getState(), 1);

                // The response is cast to IndexedControl14F. Index 2 requests state 9, and any
                // other index leaves the state unchanged. In both cases the same response is
                // passed on to the listener.
                ControlMessages.IndexedControl14F notifyMessage = (ControlMessages.IndexedControl14F) MessageWrapper.extractResponse(_message);
                if (notifyMessage.getIndex() == 2) {
                    log("-----[WARNING] received EVENT_BLE_NOTIFY_BT_SWITCH_CHANGE- trans to be NOT_INIT_MODE", 1);
                    machine.transitionTo(9);
                }
                machine.listener.onEvent(MessageWrapper.extractResponse(_message));
                isHandled = true;
                break;
            }
            default:
                log("-----[WARNING] msg 0x" + Integer.toHexString(what) + ") not be handled");
                break;
        }
        return isHandled;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void enter() {
        log("enter " + this.getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
