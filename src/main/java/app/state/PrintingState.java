/*
 * Filters and routes messages for one state of the system state machine. isHandled accepts common
 * messages plus a fixed list of codes. Once checkReady passes, processMessage sends group 256 to
 * handleEventMessage, which forwards responses to the listener, and groups 0, 512 and 1280 to
 * handleCommandMessage, which dispatches the prepared message through stateMachine.callbacks.
 * Event 12593 is the only code here that leaves the state.
 */
package app.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import app.statemachine.SystemStateMachine;
import android.os.Message;

public class PrintingState extends SystemState {

    public PrintingState(SystemStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void enter() {
        log("enter SystemPrintingState ***********************************************", 2);
    }

    @Override
    public boolean isHandled(Message message) {
        // Common messages short-circuit before the list, so they are accepted even when not listed
        // below.
        if (isCommonMessage(message)) {
            return true;
        }

        // message codes accepted while printing
        switch (message.what) {
            case 4512:
            case 12291:
            case 12544:
            case 12545:
            case 12547:
            case 12593:
            case 12672:
            case 12673:
            case 12674:
            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:
            case 12769:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
                break;
            default:
                log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                return false;
        }
        return true;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean result = false;
        // When checkReady fails, nothing is dispatched or reported and false is returned.
        if (!super.checkReady())
            return result;

        // Events (group 256) are handled here; commands (groups 0, 512 and 1280) go out through
        // handleCommandMessage. Any other group is logged as an error and returns false.
        switch (BaseMessage.maskGroup(message.what)) {
            case 256:
                result = handleEventMessage(message);
                break;
            case 0:
            case 512:
            case 1280:
                result = handleCommandMessage(message);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is wrong type", 0);
                break;
        }
        return result;
    }

    private boolean handleCommandMessage(Message message) {
        boolean result = true;
        // The switch tests the incoming code, but the message returned by prepareMessage is the
        // one dispatched.
        Message messageToHandle = prepareMessage(message);
        switch (message.what) {
            case 12291:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
            case 13568:
            case 13569:
            case 13570:
                // Only these codes go on to the state handler. Other commands return false.
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            default:
                log(" Warning not handle processMessage 0x" + Integer.toHexString(message.what), 1);
                result = false;
                break;
        }
        return result;
    }

    private boolean handleEventMessage(Message message) {
        boolean result = true;
        MessageWrapper messageWrapper = new MessageWrapper(message);
        // Each listed case forwards the wrapped response unchanged. Only 12593 also changes state,
        // and it transitions before notifying the listener.
        switch (message.what) {
            case 12593:
                result = true;
                // back to idle
                stateMachine.transitionTo(2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 4512:
            case 12544:
            case 12545:
            case 12547:
            case 12594:
            case 12595:
            case 12672:
            case 12673:
            case 12674:
            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:
            case 12769:
                result = true;
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            default:
                // Unknown event codes are logged and refused with false.
                log(" Warning not handle processMessage 0x" + Integer.toHexString(message.what), 1);
                result = false;
                break;
        }
        return result;
    }
}
