package app.bt.statemachine;

import android.os.Message;

/**
 * Interface definition for a state that is processed by a StateMachine.
 */
public interface State {
    /**
     * Used in log output. Every implementation shown returns the simple class name.
     */
    String getName();

    /**
     * Called when a state is entered.
     */
    void enter();

    /**
     * Called when a state is exited.
     */
    void exit();

    /**
     * Called when a message is to be processed by the
     * state machine.
     *
     * @param msg to process
     * @return true if the message was handled, false otherwise.
     */
    boolean processMessage(Message msg);

}
