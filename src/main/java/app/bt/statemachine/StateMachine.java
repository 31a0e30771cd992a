package app.bt.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.util.sync.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical state machine with int state ids. processMessage runs in the caller's thread: the
 * current state gets the message first, then its parents until one handles it. transitionTo takes
 * effect at once (exit up to the common parent, enter down to the target), so a result fed back
 * right after a transition meets the new state. sendMessage defers a message to the looper.
 */
public abstract class StateMachine {

    private final String name;
    private final Handler handler;
    private final Map<Integer, State> states = new HashMap<>();
    private final Map<State, State> parents = new HashMap<>();
    private final Map<State, Integer> ids = new HashMap<>();
    private State initialState = null;
    private State currentState = null;

    protected StateMachine(String name, Looper looper) {
        this.name = name;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    protected static void log(String text, int level) {
        Logger.log(text, level);
    }

    protected static void log(String text) {
        Logger.logVerbose(text);
    }

    public String getName() {
        return name;
    }

    public void addState(int id, State state) {
        addState(id, state, null);
    }

    public void addState(int id, State state, State parent) {
        states.put(id, state);
        ids.put(state, id);
        parents.put(state, parent);
    }

    public void setInitialState(State state) {
        initialState = state;
    }

    /** Enters the initial state and its parents, outermost first. */
    public synchronized void start() {
        enterDown(null, initialState);
        currentState = initialState;
    }

    /** Moves to the state added under this id. */
    public synchronized void transitionTo(int id) {
        State target = states.get(id);
        List<State> targetPath = pathOf(target);
        State state = currentState;
        while (state != null && !targetPath.contains(state)) {
            state.exit();
            state = parents.get(state);
        }
        log(name + " " + getCurrentStateName() + " -> " + target.getName(), 2);
        currentState = target;
        enterDown(state, target);
    }

    private void enterDown(State from, State target) {
        List<State> path = pathOf(target);
        int start = from == null ? path.size() - 1 : path.indexOf(from) - 1;
        for (int i = start; i >= 0; i--) {
            path.get(i).enter();
        }
    }

    private List<State> pathOf(State state) {
        List<State> path = new ArrayList<>();
        for (State s = state; s != null; s = parents.get(s)) {
            path.add(s);
        }
        return path;
    }

    public synchronized State getCurrentState() {
        return currentState;
    }

    public synchronized String getCurrentStateName() {
        return currentState == null ? "null" : currentState.getName();
    }

    /** Id of the current state, -1 before start. */
    public synchronized int getState() {
        Integer id = currentState == null ? null : ids.get(currentState);
        return id == null ? -1 : id;
    }

    public synchronized boolean processMessage(Message msg) {
        for (State state = currentState; state != null; state = parents.get(state)) {
            if (state.processMessage(msg)) {
                return true;
            }
        }
        log(name + " message 0x" + Integer.toHexString(msg.what) + " not handled in " + getCurrentStateName(), 1);
        return false;
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }
}
