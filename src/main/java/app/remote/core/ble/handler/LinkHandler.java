package app.remote.core.ble.handler;

import app.ble.BleManager;
import app.remote.EventListener;

/**
 * Holds the BLE link for the link group; the link requests themselves are carried out by BleCore.
 */
public class LinkHandler {
    private final BleManager bleDevice;
    private final EventListener eventCallback;

    public LinkHandler(BleManager bleDevice, EventListener eventCallback) {
        this.bleDevice = bleDevice;
        this.eventCallback = eventCallback;
    }
}
