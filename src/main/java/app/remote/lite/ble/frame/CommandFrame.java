package app.remote.lite.ble.frame;

import app.btc.transfer.RequestPacket;

/**
 * A command frame to the device over BLE, laid out as an SPP request packet: signature "Ab", a
 * uint16 little endian whole-frame length at offset 2, then command, sub-command and payload.
 */
public class CommandFrame extends RequestPacket {
    public static final byte[] SIGNATURE = new byte[]{'A', 'b'};

    public static int readSize(byte[] buf, int offset) {
        return bytesToUint16(buf, offset);
    }
}
