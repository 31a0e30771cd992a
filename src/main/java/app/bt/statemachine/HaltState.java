/*
 * A state whose only behavior is logging: enter and exit log at level 4, and processMessage logs
 * an error at level 0.
 */
package app.bt.statemachine;

import android.os.Message;
import app.util.sync.Logger;

/**
 * Halt state of the state machine. It rejects every message.
 */
public class HaltState implements State {

    protected void log(String text, int level) {
        Logger.log(text, level);
    }

    @Override
    public void enter() {
        log("enter but do nothing", 4);
    }

    @Override
    public boolean processMessage(Message msg) {
        log("[Error] State machine halt state is triggered", 0);
        // Returning false reports each message as unhandled to the caller.
        return false;
    }

    @Override
    public void exit() {
        log("exit", 4);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

}
