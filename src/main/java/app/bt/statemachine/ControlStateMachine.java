/*
 * Puts a gate in front of the base state machine: a message reaches StateMachine.processMessage
 * only if the current state's isHandled accepts it; otherwise it is logged as illegal and reported
 * unhandled. It also holds the callbacks object that states dispatch commands through and the
 * listener that receives events.
 */
package app.bt.statemachine;

import android.os.Looper;
import android.os.Message;
import ability.EventCallback;
import app.remote.RemoteControl;

public abstract class ControlStateMachine extends StateMachine {


    public RemoteControl callbacks = null;

    public EventCallback listener = null;


    protected ControlStateMachine(String name, Looper looper) {
        super(name, looper);
    }

    protected abstract void initialize();

    public synchronized boolean dispatchToState(Message msg) {
        boolean result = false;
        BaseState state = (BaseState) getCurrentState();
        // With no current state, the message counts as refused.
        if (state != null) {
            result = state.isHandled(msg);
        }
        return result;
    }

    @Override
    public boolean processMessage(Message msg) {
        boolean handled;
        if (!dispatchToState(msg)) {
            log("Message 0x" + Integer.toHexString(msg.what) + " is illegal in current state - " + getCurrentStateName(), 1);
            handled = false;
        } else {
            handled = super.processMessage(msg);
        }
        return handled;
    }

    public void setListener(EventCallback cb) {
        // A null listener is logged as an error but still stored.
        if (cb == null) {
            log("ERROR!! input of AbilityInterfaceListener callback is null!!", 0);
        }
        listener = cb;
    }

}
