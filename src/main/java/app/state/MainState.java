/*
 * Handles messages for the main state. isHandled accepts only common messages. processMessage
 * forwards three notification codes (12770 to 12772) to the listener as extracted responses.
 */
package app.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import app.statemachine.SystemStateMachine;
import android.os.Message;

public class MainState extends SystemState {


    public MainState(SystemStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void enter() {
        log("enter SystemMainState ***********************************************", 2);

    }

    @Override
    public boolean isHandled(Message message) {
        return isCommonMessage(message);
    }

    @Override
    public boolean processMessage(Message message) {
        boolean result = false;
        // Not ready means false and no listener event at all.
        if (!super.checkReady())
            return result;

        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what), 2);

        // Once readiness passes, every code produces a listener event. The three listed ones
        // return true; any other code becomes a CodedMessage built from the code alone, and the
        // method returns false.
        switch (message.what) {
            case 12770:
                log("Main State AbilityBTCMsg.Notify EVENT_PAPER_STATUS_CHANGE", 1);
                stateMachine.listener.onEvent(MessageWrapper.extractResponse(message));
                result = true;
                break;
            case 12771:
                log("Main State Notify AbilityBLEMsg.EVENT_POWER_OFF", 1);
                stateMachine.listener.onEvent(MessageWrapper.extractResponse(message));
                result = true;
                break;
            case 12772:
                log("Main State Notify AbilityBLEMsg.EVENT_POWER_OFF_CANCEL", 1);
                stateMachine.listener.onEvent(MessageWrapper.extractResponse(message));
                result = true;
                break;

            default:
                log("[WANRING] system main not handle 0x" + Integer.toHexString(message.what) + " callback to notify", 1);
                BaseMessage.CodedMessage response = new BaseMessage.CodedMessage(message.what);
                stateMachine.listener.onEvent(response);
                break;
        }

        return result;
    }
}
