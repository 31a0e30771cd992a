/*
 * Base for the BLE connection states. It holds the BLE machine that subclasses transition and
 * dispatch through, and it lets two message codes pass every subclass's isHandled check.
 */
package app.ble.state;

import app.statemachine.BleConnectionStateMachine;
import app.bt.statemachine.BaseState;
import android.os.Message;

public abstract class BleBaseState extends BaseState {

    protected BleConnectionStateMachine machine = null;

    public BleBaseState(BleConnectionStateMachine stateMachine) {
        this.machine = stateMachine;
        // The machine is kept in both fields: machine has the BLE type that subclasses use for
        // transitionTo, listener and callbacks, while stateMachine is the inherited BaseState
        // field.
        this.stateMachine = stateMachine; // BaseState
    }

    public boolean isStateMachineValid() {
        boolean valid = true;
        if (machine == null) {
            valid = false;
            log(getClass().getSimpleName() + " ERROR BLEConnectionStateMachine is null");
        }
        return valid;
    }

    // messages accepted in every state
    @Override
    protected boolean isCommonMessage(Message message) {
        // Only 295 and 303 return true; every other code returns false.
        boolean common = false;
        switch (message.what) {
            case 295:
            case 303:
                common = true;
        }
        return common;
    }
}
