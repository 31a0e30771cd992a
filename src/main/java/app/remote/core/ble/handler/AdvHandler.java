/*
 * Reads the request payload off the message and lets the BLE manager start or stop advertising. It
 * then hands a typed reply to the callback carried in msg.obj, when there is one.
 */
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
 * BLE advertising requests of the advertising group: an advertise-start payload advertises its
 * data (paired or unpaired), any other stops advertising.
 */
public class AdvHandler {
    private final BleManager bleDevice;

    public AdvHandler(BleManager bleDevice, EventListener eventCallback) {
        this.bleDevice = bleDevice;
    }

    public void handleRequest(Message msg) {
        BaseMessage.Payload payload = new MessageWrapper(msg).getRequest();
        BaseMessage.Header resp;
        if (payload instanceof ControlMessages.FlagPayload29) {
            ControlMessages.FlagPayload29 adv = (ControlMessages.FlagPayload29) payload;
            // The payload's flag picks paired or unpaired advertising. The manager's return value
            // becomes the code carried in the start reply.
            resp = new ConnectionErrors.ConnectionErrorCode41(adv.isFlag()
                    ? bleDevice.advertisePaired(adv.getData()) : bleDevice.advertiseUnpaired(adv.getData()));
        } else {
            bleDevice.stopAdvertising();
            // The stop reply always carries 0, whatever the stop did.
            resp = new ConnectionErrors.ConnectionErrorCode42(0);
        }
        // When msg.obj is set it must be a RemoteControl.ResultCallback, or the cast throws.
        if (msg.obj != null) {
            ((RemoteControl.ResultCallback) msg.obj).onResult(resp);
        }
    }
}
