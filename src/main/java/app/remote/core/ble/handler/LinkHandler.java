package app.remote.core.ble.handler;

import app.ble.BleManager;
import app.remote.EventListener;

/**
 * The handler of the link group; the link requests themselves are carried out by BleCore.
 */
public class LinkHandler {

    public LinkHandler(BleManager bleDevice, EventListener eventCallback) {
    }
}
