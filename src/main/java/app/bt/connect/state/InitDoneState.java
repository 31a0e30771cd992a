/*
 * Waits for the init-done event 320 and settles the machine on its outcome: flags 0 request state
 * 7, and any other value requests state 9. Either way the listener receives a Control140 event
 * with the same flags, so it learns the result even on failure.
 */
package app.bt.connect.state;

import android.os.Message;
import ability.MessageWrapper;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;

public class InitDoneState extends BtcBaseState {

    public InitDoneState(BtcConnectionStateMachine machine) {
        super(machine);
    }

    @Override
    public boolean isHandled(Message _message) {
        boolean isHandled = false;
        // Common codes are accepted first; otherwise only 320 is accepted, and anything else is
        // logged as a warning and refused.
        if (!super.isCommonMessage(_message)) {
            int message = _message.what;
            switch (message) {
                case 320:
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
        int message = _message.what;
        switch (message) {
            case 320: {
                // Example: flags 0 lead to state 7, and flags 5 lead to state 9; both send
                // Control140 carrying that same value.
                int flags = wrapper.getResponse().getFlags();
                if (flags == 0) {
                    log("-----AbilityCoreMsg.EVENT_BTC_INIT_DONE trans to initialized mode", 1);
                    machine.transitionTo(7);
                } else {
                    log("-----AbilityCoreMsg.EVENT_BTC_INIT_DONE failed!! trans to not init mode", 1);
                    machine.transitionTo(9);
                }
                BaseMessage.Header event = new ControlMessages.Control140(flags);
                machine.listener.onEvent(event);
                isHandled = true;
                break;
            }
            default:
                log("-----[WARNING] msg 0x" + Integer.toHexString(message) + ") not be handled");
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
