/*
 * Builds and runs the printer system state machine. getInstance stores a new machine in a private
 * static field, and init sets the listener and remote callbacks before building the states and
 * starting the machine. The states form a two-level tree with MainState as root and idle,
 * printing, firmware-upgrade, canceling and pausing states as children, starting in idle.
 * interceptMessage and resetPowerOffReason delegate to the PowerOffState singleton, which sits
 * outside the state tree.
 */
package app.statemachine;

import ability.EventCallback;
import ability.event.BaseMessage;
import app.remote.RemoteControl;
import app.bt.statemachine.ControlStateMachine;
import app.bt.statemachine.State;
import app.state.FwUpgradingState;
import app.state.IdleState;
import app.state.MainState;
import app.state.PrintingState;
import app.state.PrintingState2;
import printer.state.poweroff.PowerOffState;

import android.os.Looper;

public class SystemStateMachine extends ControlStateMachine {
    
    private static SystemStateMachine instance = null;

    private SystemStateMachine(Looper looper) {
        super("systemStateMachine", looper);
    }

    public static SystemStateMachine getInstance(Looper looper) {
        // Each call replaces the stored machine with a new one.
        instance = new SystemStateMachine(looper);
        
        return instance;
    }

    /**
     * Unlike the connection machines, this sets the listener and callbacks before initialize, and
     * it always returns true.
     */
    public boolean init(RemoteControl callbacks, EventCallback listener) {
        log("SystemStateMachine  init all settings");

        this.setListener(listener);
        this.callbacks = callbacks;

        this.initialize();
        instance.start();

        return true;
    }
    
    public boolean interceptMessage(BaseMessage.Header hdr, EventCallback listener) {
        // When PowerOffState consumes the header, this logs the code and returns true; otherwise
        // it returns false.
        if (PowerOffState.getInstance().handleMessage(hdr, listener)) {
            log("[CP]!! message 0x"+Integer.toHexString(hdr.getCode())+" has been intercept by Remote System Info", 2);
            return true;
        }
        return false;
    }

    @Override
    protected final void initialize() {
        // A null instance skips building any states, so the machine is started with none.
        if (null == instance) {
            log("[ERROR] systemStateMachine is null", 0);

        } else {
            State mainRootState = new MainState(instance);
            State idleState = new IdleState(instance);
            State printingState = new PrintingState2(instance);
            State fwUpgradingState = new FwUpgradingState(instance);
            // Ids 5 and 6 each get their own PrintingState object, while id 3 uses PrintingState2.
            State cancelingState = new PrintingState(instance);
            State pausingState = new PrintingState(instance);
            
            instance.addState(1, mainRootState);
            instance.addState(2, idleState, mainRootState); 
            instance.addState(3, printingState, mainRootState);
            instance.addState(4, fwUpgradingState, mainRootState);
            instance.addState(5, cancelingState, mainRootState);
            instance.addState(6, pausingState, mainRootState);

            // Idle, id 2, is the initial state.
            instance.setInitialState(idleState);
        }
    }

    public void resetPowerOffReason() {
        PowerOffState.getInstance().resetPowerOffReason();
    }
}
