/*
 * Builds and runs the BLE connection state machine. getInstance creates a new machine and stores
 * it in the static instance field. init then builds the state tree, sets the listener and remote
 * callbacks, and starts the machine. Every state is constructed with the static instance and
 * registered under the numeric id that the states pass to transitionTo, with the root state as
 * parent of the rest. The machine starts in not-initialized state 9, and isConnected compares the
 * current state with the connected state kept in a field.
 */
package app.statemachine;

import ability.EventCallback;
import app.remote.RemoteControl;
import app.ble.state.BleConnectedState;
import app.ble.state.BleConnectingState;
import app.ble.state.BleConnectingState2;
import app.ble.state.BleDeinitializingState;
import app.ble.state.BleDisconnectingState;
import app.ble.state.BleInitState;
import app.ble.state.BleInitializedState;
import app.ble.state.BleInitializingState;
import app.ble.state.BleRootState;
import app.ble.state.BleScanState;
import app.bt.statemachine.ControlStateMachine;
import app.bt.statemachine.State;

import android.os.Looper;

public class BleConnectionStateMachine extends ControlStateMachine {
    /**
     * Replaced on every getInstance call, so the states built by initialize refer to the most
     * recent machine.
     */
    public static BleConnectionStateMachine instance = null;

    /**
     * Kept so isConnected can compare by identity; null until initialize runs.
     */
    State connectedState = null;

    private BleConnectionStateMachine(Looper looper) {
        super("BLEConnectionStateMachine", looper);
    }
    
    public static BleConnectionStateMachine getInstance(Looper looper) {
        log("BLEConnectionStateMachine get instance", 4);
        // Each call constructs a new machine rather than returning an existing one.
        instance = new BleConnectionStateMachine(looper);

        return instance;
    }

    public void init(RemoteControl callbacks, EventCallback listener) {
        log("BLEConnection StateMachine init all settings");
        // initialize reads the static instance, so getInstance must come first; the listener and
        // callbacks are set after the states are built but before start.
        initialize();
        setListener(listener);
        this.callbacks = callbacks;
        instance.start();
    }

    @Override
    protected final void initialize() {
        // A null instance is only logged, and construction continues.
        if (null == instance) {
            log("[ERROR] the bleConnectionStateMachine is null", 0);
        } 

        State bleRootState = new BleRootState(instance);

        connectedState = new BleConnectedState(instance);
        State connectingState = new BleConnectingState(instance);
        State deinitializingState = new BleDeinitializingState(instance);
        State disconnectingState = new BleDisconnectingState(instance);
        State initializedState = new BleInitializedState(instance);
        State initializingState = new BleInitializingState(instance);
        State notInitState = new BleInitState(instance);
        State scanningState = new BleScanState(instance);
        // Id 11, the wake-up state, is served by BleConnectingState2.
        State wakeUpIngState = new BleConnectingState2(instance);

        // state ids are the targets the states pass to transitionTo
        instance.addState(1, bleRootState); 
        // These ids match the transition targets used in the state classes, for example 7 for
        // initialized and 9 for not initialized; id 6 is not registered.
        instance.addState(2, connectedState, bleRootState); 
        instance.addState(3, connectingState, bleRootState); 
        instance.addState(4, deinitializingState, bleRootState);
        instance.addState(5, disconnectingState, bleRootState);
        instance.addState(7, initializedState, bleRootState);
        instance.addState(8, initializingState, bleRootState);
        instance.addState(9, notInitState, bleRootState);
        instance.addState(10, scanningState, bleRootState);
        instance.addState(11, wakeUpIngState, bleRootState);

        // Starting in id 9 means the first messages are handled by BleInitState.
        instance.setInitialState(notInitState);
    }

    public boolean isConnected() {
        boolean isConnectedMode = false;
        if (null == connectedState) {
            log("WARNING!! connectedState not initialized", 1);
        } else {
            // Identity comparison: true only while the object registered as id 2 is current.
            if (instance.getCurrentState() == connectedState) {
                isConnectedMode = true;
            }
        }

        return isConnectedMode;
    }
}
