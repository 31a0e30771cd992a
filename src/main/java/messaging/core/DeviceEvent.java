package messaging.core;

import ability.event.BaseMessage;

/**
 * An event of the printer core as the UI's subscribers see it: its code and the core's message
 * bound to it.
 */
public class DeviceEvent {

    private final int code;
    private BaseMessage.Header payload = null;

    public DeviceEvent(int code) {
        this.code = code;
    }

    public void bind(BaseMessage.Header payload) {
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public BaseMessage.Header getPayload() {
        return payload;
    }
}
