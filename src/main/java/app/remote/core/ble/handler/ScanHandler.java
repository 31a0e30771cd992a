package app.remote.core.ble.handler;

import android.os.Message;
import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.ble.BleManager;
import app.remote.EventListener;
import app.remote.RemoteControl;
import app.result.codes.ConnectionErrors;

/**
 * BLE scan requests of the scan group: a scan-start payload turns scanning on, any other turns it
 * off; the reply carries 0 or -1.
 */
public class ScanHandler {
    private final BleManager bleDevice;

    public ScanHandler(BleManager bleDevice, EventListener eventCallback) {
        this.bleDevice = bleDevice;
    }

    public void handleRequest(Message msg) {
        boolean start = new MessageWrapper(msg).getRequest() instanceof ControlMessages.FlagControl22;
        int ret = bleDevice.setScanEnabled(start) == 0 ? 0 : -1;
        BaseMessage.Header resp = start ? new ConnectionErrors.ConnectionErrorCode34(ret)
                : new ConnectionErrors.ConnectionErrorCode35(ret);
        if (msg.obj != null) {
            ((RemoteControl.ResultCallback) msg.obj).onResult(resp);
        }
    }
}
