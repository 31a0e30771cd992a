/*
 * Base for the Bluetooth connection states: it keeps a typed reference to the connection machine
 * and recognizes the two codes, 328 and 335, that each connection state's isHandled accepts before
 * checking its own codes.
 */
package app.bt.connect.state;

import android.os.Message;
import app.statemachine.BtcConnectionStateMachine;
import app.bt.statemachine.BaseState;

public abstract class BtcBaseState extends BaseState {
    protected BtcConnectionStateMachine machine = null;

    /**
     * Stores the same machine twice, once typed here and once as BaseState.stateMachine, so
     * BaseState's default callback reaches the same listener.
     */
    public BtcBaseState(BtcConnectionStateMachine machine) {
        super();
        this.machine = machine;
        stateMachine = machine;
    }

    public boolean isMachineReady() {
        boolean isReady = true;
        if (machine == null) {
            log(this.getClass().getSimpleName() + " ERROR BTCConnectionStateMachine is null");
            isReady = false;
        }
        return isReady;
    }

    protected boolean isCommonMessage(Message _message) {
        boolean isHandled = false;

        int message = _message.what;
        switch (message) {
            case 328:
            case 335:
                isHandled = true;
                break;
            default:
                break;
        }

        return isHandled;
    }
}
