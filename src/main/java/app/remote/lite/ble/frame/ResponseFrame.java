package app.remote.lite.ble.frame;

import app.btc.transfer.ResponsePacket;

/**
 * A response frame from the device over BLE, laid out as an SPP response packet: signature "aB",
 * a uint16 little endian whole-frame length at offset 2, command, sub-command, status, payload.
 */
public class ResponseFrame extends ResponsePacket {
    public static final byte[] SIGNATURE = ResponsePacket.RESPONSE_HEADER;

    public ResponseFrame(byte[] data) {
        super(data);
    }

    public static int readSize(byte[] buf, int offset) {
        return bytesToUint16(buf, offset);
    }
}
