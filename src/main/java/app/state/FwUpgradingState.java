/*
 * Handles messages while a firmware upgrade is under way. isHandled accepts common messages plus a
 * fixed list of codes, and lets only one cancel request (12305) through per entry; the cancelable
 * flag tracks this and enter resets it. Once checkReady passes, processMessage routes by
 * maskGroup: commands go out through stateMachine.callbacks and events become listener
 * notifications. An integrity failure (4513), a completed cancel (12561) and the upgrade-done
 * event (12563) each call transitionTo(2), which the logs call idle mode.
 */
package app.state;

import ability.MessageWrapper;
import ability.event.CoreEvents;
import ability.event.BaseMessage;
import ability.event.Messages;
import app.statemachine.SystemStateMachine;
import android.os.Message;

public class FwUpgradingState extends SystemState {
    /**
     * Set to false by the first accepted cancel. It is set back to true by enter or by event
     * 12561, so a second cancel during the same upgrade is refused by isHandled.
     */
    private boolean cancelable = true;

    public FwUpgradingState(SystemStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void enter() {
        cancelable = true;
        log("enter SystemFwUpgradingState ***********************************************", 2);
    }

    @Override
    public boolean isHandled(Message message) {
        if (isCommonMessage(message)) {
            return true;
        }
        // Listed codes fall through to break and keep result true; only the cancel code and
        // unknown codes can make it false.
        boolean result = true;
        switch (message.what) {
            case 4513:
            case 12306:
            case 12560:
            case 12561:
            case 12562:
            case 12563:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12769:
            case 12801:
            case 12802:
            case 12816:
                break;
            case 12305:
                // only one cancel request is accepted until the state is entered again
                if (cancelable) {
                    cancelable = false;
                } else {
                    log("Cancel fw sending in canceling situation!!", 0);
                    result = false;
                }
                break;
            default:
                log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean result = false;
        // When checkReady fails, nothing is dispatched or reported and false is returned.
        if (!super.checkReady())
            return result;

        // Groups 0 and 512 both count as commands. result starts false, so any group other than 0,
        // 256 or 512 is refused after the error log.
        switch (BaseMessage.maskGroup(message.what)) {
            case 0:
            case 512:
                result = handleCommandMessage(message);
                break;
            case 256:
                result = handleEventMessage(message);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is wrong type", 0);
                break;
        }
        return result;
    }

    private boolean handleCommandMessage(Message message) {
        boolean result = true;
        // The switch tests the incoming code, while the message returned by prepareMessage is the
        // one that gets dispatched.
        Message messageToHandle = prepareMessage(message);
        switch (message.what) {
            case 12305:
            case 12306:
            case 12801:
            case 12802:
            case 12816:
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
        MessageWrapper messageWrapper = new MessageWrapper(message);
        boolean result;
        switch (message.what) {
            case 4513:
                // The cast assumes the response for 4513 is a CoreEvents.IntEvent; any other type
                // throws ClassCastException. With flags 0 the state is kept and RangeRequest(3,
                // 100) goes to the listener.
                CoreEvents.IntEvent flagEvent = (CoreEvents.IntEvent) messageWrapper.getResponse();
                if (flagEvent.getFlags() == 0) {
                    log("Check FW integrity OK", 1);
                    Messages.RangeRequest request = new Messages.RangeRequest(3, 100);
                    stateMachine.listener.onEvent(request);

                    result = true;
                } else {
                    // Any non-zero flag, for example 5, calls transitionTo(2) first and only then
                    // reports RangeRequest(-2, 100).
                    log("Return to IDLE mode because fw verification failed: " + flagEvent.getFlags(), 0);
                    stateMachine.transitionTo(2);
                    Messages.RangeRequest request = new Messages.RangeRequest(-2, 100);
                    stateMachine.listener.onEvent(request);
                    result = true;
                }
                break;
            case 12560:
            case 12562:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12769:
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                result = true;
                break;
            case 12561:
                log("Cancel fw sending, back to idle mode", 1);
                // Cleared before leaving, so the flag is not left false once a cancel has
                // completed.
                cancelable = true;
                stateMachine.transitionTo(2);

                stateMachine.listener.onEvent(messageWrapper.getResponse());
                result = true;
                break;
            case 12563:
                log("EVENT_UPGRADE_FW_DONE: " + messageWrapper.getResponse().getFlags(), 0);
                // The transition happens whatever the flags are. Only flags 0 also dispatches
                // 275457 with a fresh createCallback, and this happens before the listener
                // receives the done event.
                stateMachine.transitionTo(2);

                if (messageWrapper.getResponse().getFlags() == 0) {
                    Message reportBaseInfo = new Message();
                    reportBaseInfo.what = 275457;
                    reportBaseInfo.obj = createCallback();
                    stateMachine.callbacks.dispatchMessage(reportBaseInfo);
                }
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                result = true;
                break;
            default:
                log(" Warning not handle processMessage 0x" + Integer.toHexString(message.what), 1);
                result = false;
                break;
        }
        return result;
    }

}
