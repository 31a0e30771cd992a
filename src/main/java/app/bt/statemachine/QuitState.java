/*
 * Logs only: level 4 on enter and exit, and a level 1 warning for any message it receives.
 */
package app.bt.statemachine;

import android.os.Message;
import app.util.sync.Logger;

/**
 * Quit state of the state machine. It handles no message.
 */
public class QuitState implements State {

    protected void log(String text, int level) {
        Logger.log(text, level);
    }

    @Override
    public void enter() {
        log("enter but do nothing", 4);
    }

    @Override
    public boolean processMessage(Message msg) {
        log("[WARNING] State machine QUIT state is triggered", 1);
        // Returning false leaves every message unhandled while this state is current.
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
