/*
 * Accepts the init command 64 and the event 321, besides the common 328 and 335. For 64 it turns
 * the request into a command message, requests state 8, and hands the message to machine.callbacks
 * with a callback that later feeds the result back into the machine as a Control140 event. For 321
 * it only notifies the listener. isHandled refuses and logs any other code.
 */
package app.bt.connect.state;

import android.os.Message;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl;

public class InitCommandState extends BtcBaseState {

    public InitCommandState(BtcConnectionStateMachine machine) {
        super(machine);
    }

    @Override
    public boolean isHandled(Message _message) {
        boolean isHandled = false;
        if (super.isCommonMessage(_message)) {
            isHandled = true;
        } else {
            int message = _message.what;
            switch (message) {
                case 64:
                case 321:
                    isHandled = true;
                    break;
                default:
                    log("[Warning] Message 0x" + Integer.toHexString(message) + " does not be handled", 1);
                    break;
            }
        }
        return isHandled;
    }

    @Override
    public boolean processMessage(Message _message) {
        boolean isHandled = false;
        log(this.getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(_message.what));
        if (!super.isMachineReady()) {
            return false;
        }
        int what = _message.what;
        switch (what) {
            case 321: {
                // Reports Control141 with flags 0 and requests no transition.
                ControlMessages.Control141 controlMessage = new ControlMessages.Control141(0);
                machine.listener.onEvent(controlMessage);
                isHandled = true;
                break;
            }
            case 64: {
                // extract payload from _message
                log("-----AbilityCoreMsg.COMMAND_BTC_INIT trans to Initializing mode", 1);
                // prepareMessage replaces what with the request's kind and throws if the message
                // has no request; its default obj is replaced below by the init callback.
                Message msg = prepareMessage(_message);
                // The transition is requested before dispatch, so a result that comes back through
                // machine.processMessage is checked against the state current at that time.
                machine.transitionTo(8);
                msg.obj = createInitCallback();
                machine.callbacks.dispatchMessage(msg);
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

    public RemoteControl.ResultCallback createInitCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> " + "BTCInitCommandCallback", 1);
                // The result's flags become a Control140 event that re-enters
                // machine.processMessage, so it must pass the current state's isHandled check like
                // any incoming message.
                ControlMessages.Control140 event = new ControlMessages.Control140(result.getFlags());
                machine.processMessage(wrapMessage(event));
            }
        };
    }

    @Override
    public void enter() {
        log("enter " + this.getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
