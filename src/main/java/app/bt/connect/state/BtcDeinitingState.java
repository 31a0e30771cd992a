/*
 * Waits in the de-initializing state for the deinit-done event (321), the only code it accepts
 * besides the base class's common ones. The event's flags choose between state 9 and state 7, and
 * they are forwarded to the listener as a Control141.
 */
package app.bt.connect.state;

import app.statemachine.BtcConnectionStateMachine;
import ability.MessageWrapper;
import ability.event.ControlMessages;
import android.os.Message;

public class BtcDeinitingState extends BtcBaseState {
    public BtcDeinitingState(BtcConnectionStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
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
            // Set before the switch; only the default case resets it to false.
            handled = true;
            switch (message.what) {
                case 321: // EVENT_BTC_DEINIT_DONE
                    log("-----AbilityCoreMsg.EVENT_BTC_DEINIT_DONE trans to be not init-----",1);
                    // A done deinit moves to 9 (not init, per the log); a failed one leaves the
                    // core initialized (7). Listeners get the deinit's own result.
                    int flags = new MessageWrapper(message).getResponse().getFlags();
                    // For example, flags 0 give transitionTo(9) and Control141(0), while flags 2
                    // give transitionTo(7) and Control141(2).
                    machine.transitionTo(flags == 0 ? 9 : 7);
                    ControlMessages.Control141 deinitEvent = new ControlMessages.Control141(flags);
                    machine.listener.onEvent(deinitEvent);
                    break;
                default:
                    handled = false;
                    // Codes that passed isHandled only as common messages reach this case and
                    // return false.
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
