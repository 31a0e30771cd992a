package app.btc.transfer;

import android.util.Log;

/**
 * Parses a received packet. The fixed header is 7 bytes: 2 header bytes, a 2-byte little endian
 * length at 2, then command, subCommand and status at 4, 5 and 6. The payload starts at 7.
 */
public class ResponsePacket extends PacketReader
{
    public static final byte[] RESPONSE_HEADER = new byte[]{'a', 'B'};
    public static final byte[] REQUEST_HEADER = new byte[]{'A', 'b'};

    private int status;

    public ResponsePacket(byte[] buffer)
    {
        super(7, "[SBT_LITE_RESPONSE]");
        this.data = buffer;

        // With fewer than 7 bytes, length stays 0, so every read fails with -1 or null.
        if(buffer.length < 7)
        {
            Log.e("[SBT_LITE_RESPONSE]", "input buffer size " + buffer.length + " less than 7");
            return;
        }

        this.length = bytesToUint16(this.data, 2);
        // Clamping to the buffer size keeps reads inside the array even when the length field
        // claims more.
        if(this.length > buffer.length)
        {
            Log.e("[SBT_LITE_RESPONSE]", "packet length " + this.length + " more than buffer size " + buffer.length);
            this.length = buffer.length;
        }
        this.command = toUnsigned(this.data[4]);
        this.subCommand = toUnsigned(this.data[5]);
        this.status = new Integer(toUnsigned(this.data[6]));
        // For example, length 10 leaves 3 payload bytes.
        this.payloadLength = this.length - 7;
    }

    public int getStatus()
    {
        return this.status;
    }

    /**
     * The first payload byte: the device's readiness for a transfer start (0 ready, 1 busy, 10
     * direct share busy, other values an error code). -1 when the packet has no payload.
     */
    public short getSendStatus()
    {
        return readUint8At(this.startOffset);
    }
}
