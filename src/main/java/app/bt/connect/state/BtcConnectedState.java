/*
 * Handles the classic Bluetooth machine once a device is connected. Disconnect forwards the
 * command and moves the machine to 5. Deinit moves it to 4 and forwards the command with a
 * callback that posts the result back into the machine. Unbond forwards the command and leaves the
 * state unchanged, and its callback reports straight to the listener. processMessage acts only
 * when the inherited isMachineReady returns true.
 */
package app.bt.connect.state;

import app.statemachine.BtcConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ServiceErrors.ServiceErrorCode72;
import android.os.Message;

/**
 * <H1>Connected State</H1>
 *  transform to disconnecting, de-initializing <p>
 *
 */
public class BtcConnectedState extends BtcBaseState {

    public BtcConnectedState(BtcConnectionStateMachine stateMachine) {
        super(stateMachine);
    }
    @Override
    public boolean isHandled(Message message) {
        // Codes other than these three are rejected unless super.isCommonMessage accepts them;
        // rejections are logged in hex, so 73 prints "0x49".
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 71: // COMMAND_BTC_DISCONNECT
                case 65: // COMMAND_BTC_DEINIT
                case 72: // COMMAND_BTC_UNBOND_DEVICE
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
            Message outMessage = null;
            // Only codes outside group 256 get an outgoing copy. All three cases below dispatch
            // that copy, so each of them must lie outside that group.
            if (ControlMessages.maskHighNibbleGroup(message.what) != 256) {
                outMessage = prepareMessage(message);
            }
            switch (message.what) {

                case 71: // COMMAND_BTC_DISCONNECT
                    log("-----AbilityCoreMsg.COMMAND_BTC_DISCONNECT trans to be disconnecting mode", 1);
                    // Unlike the deinit case, the disconnect is dispatched before the transition
                    // to 5 and carries no callback object.
                    machine.callbacks.dispatchMessage(outMessage);
                    machine.transitionTo(5);
                    handled = true;
                    break;
                case 65: // COMMAND_BTC_DEINIT
                    log("-----AbilityCoreMsg.COMMAND_BTC_DEINIT trans to be de-initializing mode", 1);
                    // The transition to 4 comes first, so the machine has already been moved when
                    // the callback posts its Control141 result.
                    machine.transitionTo(4);
                    outMessage.obj = createDeinitCallback();
                    machine.callbacks.dispatchMessage(outMessage);
                    handled = true;
                    break;
                case 72: // COMMAND_BTC_UNBOND_DEVICE
                    log("-----AbilityCoreMsg.COMMAND_BTC_UNBOND_DEVICE");
                    // Unbond keeps the connected state; its result comes back only through
                    // createUnbondCallback.
                    outMessage.obj = createUnbondCallback();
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
     * The header must be an ServiceErrorCode72, or the cast throws. The event goes straight to the
     * dispatcher, bypassing the machine, so no state reacts to it.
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
    /**
     * Callback for deinit. The header flags go into a Control141 that is posted to the machine
     * with sendMessage rather than handed to the listener.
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
