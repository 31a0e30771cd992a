/*
 * Builds and runs the classic Bluetooth connection state machine with the same lifecycle as the
 * BLE machine. getInstance stores a new machine in the static instance field. init builds the
 * states, sets the listener and remote callbacks, and then starts the machine. Nine states are
 * registered under ids 1 to 10, with DisconnectState as the root and parent of the others; id 6 is
 * unused and there is no wake-up state. The machine starts in state 9, and isConnected tests
 * whether the current state is the stored connected state.
 */
package app.statemachine;

import ability.EventCallback;
import app.remote.RemoteControl;
import app.bt.connect.state.BtcConnectedState;
import app.bt.connect.state.BtcConnectingState;
import app.bt.connect.state.BtcDeinitingState;
import app.bt.connect.state.BtcDisconnectingState;
import app.bt.connect.state.BtcInitializedState;
import app.bt.connect.state.DisconnectState;
import app.bt.connect.state.InitCommandState;
import app.bt.connect.state.InitDoneState;
import app.bt.connect.state.ScanState;
import app.bt.statemachine.ControlStateMachine;
import app.bt.statemachine.State;

import android.os.Looper;

public class BtcConnectionStateMachine extends ControlStateMachine {
    /**
     * Overwritten by each getInstance call; the states built in initialize are bound to whichever
     * machine it holds at that moment.
     */
    public static BtcConnectionStateMachine instance = null;

    /**
     * Kept for the identity check in isConnected; null until initialize runs.
     */
    State connectedState = null;

    private BtcConnectionStateMachine(Looper looper) {
        super("BTCConnectionStateMachine", looper);
    }
    
    public static BtcConnectionStateMachine getInstance(Looper looper) {
        log("BTCConnectionStateMachine get instance", 4);
        // No reuse: every call makes a new machine.
        instance = new BtcConnectionStateMachine(looper);

        return instance;
    }

    public void init(RemoteControl callbacks, EventCallback listener) {
        log("BTCConnection StateMachine init all settings");
        // initialize uses the static instance, so getInstance has to precede init.
        initialize();
        setListener(listener);
        this.callbacks = callbacks;
        instance.start();
    }

    @Override
    protected final void initialize() {
        // A null instance is only logged, and construction continues.
        if (null == instance) {
            log("[ERROR] the btcConnectionStateMachine is null", 0);
        } 

        // DisconnectState serves as the root, registered as id 1.
        State btcRootState = new DisconnectState(instance);

        connectedState = new BtcConnectedState(instance);
        State connectingState = new BtcConnectingState(instance);
        State deInitingState = new BtcDeinitingState(instance);
        State disConnectState = new BtcDisconnectingState(instance);
        State initializedState = new BtcInitializedState(instance);
        // Id 8 is served by InitDoneState and id 9 by InitCommandState.
        State initializingState = new InitDoneState(instance);
        State notInitState = new InitCommandState(instance);
        State scanningState = new ScanState(instance);

        // state ids are the targets the states pass to transitionTo
        instance.addState(1, btcRootState); 
        instance.addState(2, connectedState, btcRootState);  
        instance.addState(3, connectingState, btcRootState);
        instance.addState(4, deInitingState, btcRootState);
        instance.addState(5, disConnectState, btcRootState);
        instance.addState(7, initializedState, btcRootState);
        instance.addState(8, initializingState, btcRootState);
        instance.addState(9, notInitState, btcRootState);
        instance.addState(10, scanningState, btcRootState);

        // The initial state is id 9, served by InitCommandState.
        instance.setInitialState(notInitState);
    }

    public boolean isConnected() {
        boolean isConnectedMode = false;
        if (null == connectedState) {
            log("WARNING!! connectedState not initialized", 1);
        } else {
            // True only while the object registered as id 2 is the current state.
            if (instance.getCurrentState() == connectedState) {
                isConnectedMode = true;
            }
        }

        return isConnectedMode;
    }
}
