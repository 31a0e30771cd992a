package app.btc.transfer;

/**
 * Single callback that receives one device response packet as an event.
 */
public interface EventHandler {
    public void handleEvent(ResponsePacket response);
}
