package app.remote.lite.ble.frame;

import app.btc.transfer.PacketReader;

/**
 * An event frame indicated by the device over BLE; its whole-frame length is the uint16 little
 * endian at offset 2, as in the other frames.
 */
public class EventFrame {
    public static int readSize(byte[] buf, int offset) {
        return PacketReader.bytesToUint16(buf, offset);
    }
}
