/*
 * Reads little-endian unsigned integers, signed bytes, length-prefixed strings and raw byte runs
 * from a packet buffer that a subclass supplies in data together with its usable length. A cursor
 * starts at the subclass's startOffset. Each plain read method reads there and, on success, moves
 * the cursor forward by the width it consumed. Each ...At method reads at a given absolute offset
 * and leaves the cursor alone. Every read is checked against length rather than the array size. A
 * read past it logs an error and returns -1 for numbers or null for strings and byte arrays, so
 * callers must test for these values.
 */
package app.btc.transfer;

import android.util.Log;

public class PacketReader
{
    /**
     * Packet bytes; this class never assigns it, so a subclass must set it, together with length,
     * before any read.
     */
    protected byte[] data;
    private String logTag = "[SBLUETOOTH_LITE_GENERAL]";
    /**
     * Offset where the payload begins in data; resetCursor moves the cursor back here, so a
     * payload can be read again from its start.
     */
    protected int startOffset = 0;
    protected int cursor = 0;

    protected short command = 0;
    protected short subCommand = 0;
    /**
     * Exclusive upper bound for every read. With length 7, a uint8 at offset 6 succeeds, but one
     * at offset 7 fails because 7 + 1 > 7.
     */
    protected int length = 0;
    protected int payloadLength = 0;

    protected PacketReader(int _offset, String _tag)
    {
        this.startOffset = _offset;
        this.logTag = _tag;
        resetCursor();
    }

    public short getCommand()
    {
        return this.command;
    }

    public short getSubCommand()
    {
        return this.subCommand;
    }

    public int resetCursor()
    {
        this.cursor = this.startOffset;
        return this.cursor;
    }

    public short readUint8()
    {
        // A valid uint8 is 0 to 255, so -1 cannot be mistaken for data. The cursor only moves when
        // the read succeeded.
        short ret = readUint8At(this.cursor);
        if(ret != -1)
        {
            this.cursor += 1;
        }
        return ret;
    }
    public short readUint8At(int offset)
    {
        short ret = -1;
        byte[] tmpByte = new byte[1];
        if(offset + tmpByte.length > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read uint8 , size more than " + this.length);
            return ret;
        }
        System.arraycopy(this.data, offset, tmpByte, 0, tmpByte.length);
        ret = toUnsigned(tmpByte[0]);
        return ret;
    }

    public short readInt8()
    {
        short ret = readInt8At(this.cursor);
        this.cursor += 1;
        return ret;
    }
    public short readInt8At(int offset)
    {
        short ret = -1;
        byte[] tmpByte = new byte[1];
        if(offset + tmpByte.length > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read int8 , size more than " + this.length);
            return ret;
        }
        System.arraycopy(this.data, offset, tmpByte, 0, tmpByte.length);
        ret = tmpByte[0];
        return ret;
    }

    public int readUint16()
    {
        int ret = readUint16At(this.cursor);
        if(ret != -1)
        {
            this.cursor += 2;
        }
        return ret;
    }
    public int readUint16At(int offset)
    {
        int ret = -1;
        byte[] tmpByte = new byte[2];
        if(offset + tmpByte.length > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read uint16 , size more than " + this.length);
            return ret;
        }
        System.arraycopy(this.data, offset, tmpByte, 0, tmpByte.length);
        ret = bytesToUint16(tmpByte, 0);
        return ret;
    }

    /**
     * The result is a long so that values up to 0xFFFFFFFF fit and -1 stays free as the error
     * value.
     */
    public long readUint32()
    {
        long ret = readUint32At(this.cursor);
        if(ret != -1)
        {
            this.cursor += 4;
        }
        return ret;
    }
    public long readUint32At(int offset)
    {
        long ret = -1;
        byte[] tmpByte = new byte[4];
        if(offset + tmpByte.length > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read uint32 , size more than " + this.length);
            return ret;
        }
        System.arraycopy(this.data, offset, tmpByte, 0, tmpByte.length);
        ret = bytesToUint32(tmpByte);
        return ret;
    }

    public String readString()
    {
        String ret = readStringAt(this.cursor);
        if(ret != null)
        {
            // bytesToString makes one char per byte, so the string length equals its byte count.
            // The extra 1 skips the length prefix, so reading "abc" with the cursor at 7 leaves it
            // at 11.
            this.cursor += (ret.length() + 1);
        }
        return ret;
    }
    public String readStringAt(int offset)
    {
        String ret = null;
        // cant read String size
        if((offset + 1) > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read String size, size more than " + this.length);
            return ret;
        }

        // The first byte is the string's length, 0 to 255, and its content follows straight after
        // it.
        short size = readUint8At(offset);
        // cant read String content
        if(offset + 1 + size > this.length)
        {
            Log.e(this.logTag, "ERROR size can't read String data,(" + size + ") size (" + offset + ") more than " + this.length);
            return ret;
        }

        byte[] tmpByte = new byte[size];
        System.arraycopy(this.data, offset+1, tmpByte, 0, tmpByte.length);
        ret = bytesToString(tmpByte);

        return ret;
    }

    /**
     * Copies size bytes from the cursor into a new array without moving the cursor.
     */
    public byte[] readBytes(int size)
    {
        byte[] data = null;
        //cant read bytes
        if(this.cursor + size > this.length)
        {
            Log.e(this.logTag, "ERROR size can't readByteArray,(" + size + ") size (" + this.cursor + ") more than " + this.length);
            return data;
        }
        data = new byte[size];
        System.arraycopy(this.data, this.cursor, data, 0, size);
        return data;
    }

    public static short toUnsigned(byte b)
    {
        // Masks off sign extension, so the byte 0xF0, which Java holds as -16, becomes 240.
        return (short) (0x0ff & b);
    }

    // little endian
    public static int bytesToUint16(byte[] bytes, int offset)
    {
        int value=0;
        for (int i = 0; i < 2; i++)
        {
            int shift = i * 8;
            // The first byte is the low one, so the bytes {0x34, 0x12} give 0x1234.
            value += (int) (bytes[i+offset] & 0x000000FF) << shift;
        }
        return value;
    }

    // little endian
    public static long bytesToUint32(byte[] bytes)
    {
        long value=0;
        for (int i = 0; i < 4; i++)
        {
            int shift = i * 8;
            // Each byte is widened to long before the shift, so a top byte of 0xFF gives
            // 4278190080 instead of a negative int.
            value += (long) (bytes[i] & 0x000000FF) << shift;
        }
        return value;
    }

    //convert bytes to String
    public static String bytesToString(byte[] bytes)
    {
        String tmp = new String();
        for(int i=0 ; i<bytes.length ; i++)
        {
            // Each byte maps to exactly one char. readString relies on this to advance the cursor
            // by the string's length.
            tmp+= (char)(bytes[i]);
        }
        return tmp;
    }


}
