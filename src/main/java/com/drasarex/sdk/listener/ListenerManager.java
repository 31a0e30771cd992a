/*
 * Holds one shared registry, reached through Instance, with a single frame listener and an ordered
 * list of process listeners. Each set replaces the frame listener. The add methods skip a listener
 * already in the list, so none appears twice. getProcessListeners returns the live list itself, so
 * changes made through it affect the registry.
 */
package com.drasarex.sdk.listener;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {
    private static ListenerManager _instance = new ListenerManager();

    public static ListenerManager Instance() {
        return _instance;
    }

    NewFrameListener newFrameListener;
    List<ProcessListener> processListeners = new ArrayList<>();

    ListenerManager() {

    }

    public void setNewFrameListener(NewFrameListener frameListener) {
        this.newFrameListener = frameListener;
    }

    public NewFrameListener getNewFrameListeners() {
        return newFrameListener;
    }

    public void addProcessListener(ProcessListener hiARResultListener) {
        if (!processListeners.contains(hiARResultListener))
            processListeners.add(hiARResultListener);
    }

    /**
     * The index must lie between 0 and the current size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void addProcessListener(int i, ProcessListener hiARResultListener) {
        if (!processListeners.contains(hiARResultListener))
            processListeners.add(i, hiARResultListener);
    }

    public void removeProcessListener(ProcessListener hiARResultListener) {
        if (processListeners.contains(hiARResultListener)) {
            processListeners.remove(hiARResultListener);
        }
    }

    public List<ProcessListener> getProcessListeners() {
        return processListeners;
    }
}
