/*
 * Handles the classic Bluetooth machine while a connection is pending. The connect-done event
 * (326) picks the next state from its result. Cancel moves the machine to 5 and forwards the
 * command, and deinit moves it to 4 and forwards the command with a callback that posts the result
 * back into the machine. Code 330 is only reported. Both events are relayed to the listener
 * through machine.listener.onEvent.
 */
package app.bt.connect.state;

import ability.MessageWrapper;
import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ServiceErrors.ServiceErrorCode326;
import app.result.codes.ServiceErrors.ServiceErrorCode330;
import android.os.Message;

public class BtcConnectingState extends BtcBaseState {
    public BtcConnectingState(BtcConnectionStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 70: // COMMAND_BTC_CANCEL_CONNECT
                case 326: // EVENT_BTC_CONNECT_DONE
                case 330:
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
        // The wrapper lets the event cases read the response; the command cases do not use it.
        MessageWrapper wrap = new MessageWrapper(message);
        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what));
        if (super.isMachineReady()) {
            Message outMessage = null;
            // The two command cases need the outgoing copy, which is built only outside group 256.
            // The event cases never read outMessage.
            if (ControlMessages.maskHighNibbleGroup(message.what) != 256) {
                outMessage = prepareMessage(message);
            }
            switch (message.what) {
                case 326: // EVENT_BTC_CONNECT_DONE
                    // A response of any type other than ServiceErrorCode326 makes the cast throw.
                    // Result 0 moves the machine to 2 (connected). Any other value, such as 4,
                    // moves it to 7, and Control146(4) still goes to the listener.
                    int result = ((ServiceErrorCode326) wrap.getResponse()).getFlags();
                    ControlMessages.Control146 connectEvent = new ControlMessages.Control146(result);
                    if(result == 0){

                        log("-----AbilityCoreMsg.EVENT_BTC_CONNECT_DONE !! trans to connected mode",1);
                        machine.transitionTo(2);
                    } else{
                        log("-----AbilityCoreMsg.EVENT_BTC_CONNECT_DONE failed!! trans to initialized mode",1);
                        machine.transitionTo(7);
                    }
                    machine.listener.onEvent(connectEvent);
                    handled = true;
                    break;
                case 330:
                    // The response must be an ServiceErrorCode330. Its flags are only reported, and the
                    // state stays connecting.
                    ServiceErrorCode330 errorCode330 =  (ServiceErrorCode330)wrap.getResponse();
                    ControlMessages.Control14A discoverableEvent = new ControlMessages.Control14A(errorCode330.getFlags());
                    machine.listener.onEvent(discoverableEvent);
                    handled = true;
                    break;
                case 70: // COMMAND_BTC_CANCEL_CONNECT
                    log("-----AbilityCoreMsg.COMMAND_BTC_CANCEL_CONNECT !! trans to disconnecting mode",1);
                    // The move to 5 happens before the cancel is dispatched, and no callback
                    // object is attached. EVENT_BTC_CANCEL_CONNECT_DONE (327) is handled in the
                    // disconnecting state.
                    machine.transitionTo(5);
                    machine.callbacks.dispatchMessage(outMessage);
                    handled = true;
                    break;
                case 65: // COMMAND_BTC_DEINIT
                    log("-----AbilityCoreMsg.COMMAND_BTC_DEINIT trans to be de-initializing mode", 1);
                    // Deinit can interrupt the pending connect: the machine moves to 4 first, and
                    // the command carries a callback whose result returns through the machine.
                    machine.transitionTo(4);
                    outMessage.obj = createDeinitCallback();
                    machine.callbacks.dispatchMessage(outMessage);
                    handled = true;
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
     * Callback for deinit. onResult wraps the header flags in a Control141 and posts it with
     * machine.sendMessage, so the state current at that time handles it.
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
