/*
 * Builds an outgoing request packet. Callers set the command and subcommand, append typed values
 * in the order they should be sent, then call toBytes. The wire layout is the two header bytes
 * 'A','b', a two-byte little-endian total length, one command byte, one subcommand byte, and then
 * each element in order. Numbers are written little-endian, strings as a length byte plus their
 * bytes, and byte arrays raw with no length. Each add method checks its input; a value out of
 * range is logged and not added. Values are kept in the private RequestElement class, tagged with
 * a type code that drives how they are serialized.
 */
package app.btc.transfer;

import android.util.Log;

import java.util.ArrayList;

public class RequestPacket extends PacketReader
{
    /**
     * Written as the first two bytes of every packet; it matches ResponsePacket.REQUEST_HEADER.
     */
    private static final byte[] HEADER = new byte[]{'A', 'b'};

    /**
     * Serialized in insertion order; toBytes gives no other ordering.
     */
    public ArrayList<RequestElement> elements = new ArrayList<RequestElement>();

    public RequestPacket()
    {
        // The payload starts at offset 6: two header bytes, two length bytes, then the command and
        // subcommand bytes.
        super(6, "[SBT_LITE_REQUEST]");
    }

    public void setCommand(short value)
    {
        this.command = value;
    }

    public void setSubCommand(short value)
    {
        this.subCommand = value;
    }

    //string length must not exceed 255
    public void addString(String value)
    {
        // The limit is 255 because the string is sent with a one-byte length prefix. It counts
        // encoded bytes in the default charset, not characters.
        if(value.getBytes().length > 255)
        {
            Log.e("[SBT_LITE_REQUEST]", "ERROR!! input string larger than 255");
            return;
        }

        RequestElement element = new RequestElement();
        element.setStringValue(value);

        this.elements.add(element);
    }

    public void addBytes(byte[] value)
    {
        // A null array is refused here, since toBytes would otherwise fail when it reads its
        // length.
        if(value == null)
        {
            Log.e("[SBT_LITE_REQUEST]", "ERROR!! input should not be null");
            return;
        }

        RequestElement element = new RequestElement();
        element.setBytesValue(value);

        this.elements.add(element);
    }

    //short value <= 0xff, mean unsigned
    public void addUint8(short value)
    {
        // Refuses any value with bits 8 to 15 set. 0x00FF passes, 0x0100 gives result 1 and is
        // refused, and -1 gives 0xFF and is refused.
        byte result = (byte)((value & 0xff00) >> 8);
        if(result != 0)
        {
            Log.e("[SBT_LITE_REQUEST]", "ERROR input " + value + " used for unsigned char");
            return;
        }

        RequestElement element = new RequestElement();
        element.setShortValue(value);

        this.elements.add(element);
    }

    //int value <= 0xffff, mean unsigned
    public void addUint16(int value)
    {
        // Refuses any value with bits 16 to 23 set. 0xFFFF passes and 0x10000 is refused.
        byte result = (byte)((value & 0xff0000) >> 16);
        if(result != 0)
        {
            Log.e("[SBT_LITE_REQUEST]", "ERROR input " + value + " used for unsigned short");
            return;
        }

        RequestElement element = new RequestElement();
        element.setIntValue(value);

        this.elements.add(element);
    }

    //long value <= 0xffffffff, mean unsigned
    public void addUint32(Long value)
    {
        // Refuses any value with bits 32 to 39 set, so 0xFFFFFFFFL passes and 0x100000000L is
        // refused.
        byte result = (byte)((value & 0xff00000000L) >> 32);
        if(result != 0)
        {
            Log.e("[SBT_LITE_REQUEST]", "ERROR input " + value + " used for unsigned int");
            return;
        }

        RequestElement element = new RequestElement();
        element.setLongValue(value);

        this.elements.add(element);
    }

    /**
     * Writes the command, subcommand and all elements into a 4096-byte scratch buffer. It then
     * copies them, behind the header and the length, into an array of the exact size needed. It
     * returns null if the content would not fit in the scratch buffer.
     */
    public byte[] toBytes()
    {
        // Positions 0 and 1 of the scratch buffer hold the command and subcommand, so elements
        // start at 2.
        int pos = 2;
        byte[] tmpBuffer = new byte[4096];
        byte[] tmpBytes = null;
        int i=0;
        byte[] buffer = null;

        // Only the low 8 bits of each code go on the wire.
        tmpBuffer[0] = (byte)(this.command&0xff);
        tmpBuffer[1] = (byte)(this.subCommand&0xff);


        for(RequestElement e : elements)
        {
            // The check runs before each element is written. With pos 4000 and a 100-byte string
            // of size 101, 4101 > 4096, so the whole packet is dropped and null is returned.
            if((pos + e.getSize()) > tmpBuffer.length)
            {
                Log.e("[SBT_LITE_REQUEST]", "ERROR!! req data size more than 4096");
                return null;
            }

            switch(e.getType())
            {
                case RequestElement.DEFAULT_TYPE_SHORT:
                {
                    tmpBuffer[pos++] = (byte)(e.getShortValue()&0xff);
                }
                break;

                case RequestElement.DEFAULT_TYPE_INT:
                {
                    for(i=0 ; i<2 ; i++)
                    {
                        // Low byte first, so 0x1234 is written as 0x34 and then 0x12.
                        tmpBuffer[pos++] = (byte)((e.getIntValue()>>(i*8))&0xff);
                    }
                }
                break;

                case RequestElement.DEFAULT_TYPE_LONG:
                {
                    for(i=0 ; i<4 ; i++)
                    {
                        tmpBuffer[pos++] = (byte)((e.getLongValue()>>(i*8))&0xff);
                    }
                }
                break;

                case RequestElement.DEFAULT_TYPE_STRING:
                {
                    tmpBytes = e.getStringValue().getBytes();
                    // One length byte is enough, because addString refuses strings longer than 255
                    // bytes.
                    tmpBuffer[pos++] = (byte)(tmpBytes.length&0xff);
                    for(i=0 ; i<(tmpBytes.length) ;i++)
                    {
                        tmpBuffer[pos++] = (byte)(tmpBytes[i]);
                    }
                }
                break;

                case RequestElement.DEFAULT_TYPE_BYTES:
                {
                    // Written without a length prefix, so a reader has to know the size in
                    // advance, as PacketReader.readBytes does.
                    tmpBytes = e.getBytesValue();
                    for(i=0 ; i<(tmpBytes.length) ;i++)
                    {
                        tmpBuffer[pos++] = (byte)(tmpBytes[i]);
                    }
                }
                break;

                default:
                {
                    Log.e("[SBT_LITE_REQUEST]", "Input wrong type" );
                }
                break;
            }
        }

        // header (2 bytes) + length (2 bytes) + payload
        buffer = new byte[pos + 4];

        // The encoded length is the whole packet, header and length field included, so a 7-byte
        // packet carries {0x07, 0x00}.
        byte[] lengthBytes = encodeLength(buffer.length);

        System.arraycopy(HEADER, 0, buffer, 0, HEADER.length);
        System.arraycopy(lengthBytes, 0, buffer, HEADER.length, lengthBytes.length);
        System.arraycopy(tmpBuffer, 0, buffer, HEADER.length + lengthBytes.length, pos);

        return buffer;
    }

    /**
     * Holds one value together with a type tag. Each setter sets both, so each getter can check
     * that the tag matches before casting.
     */
    private class RequestElement
    {
        /**
         * Held boxed; each getter casts back to the wrapper type that its setter stored.
         */
        Object value = 0;
        private int type = 0;
        public static final int DEFAULT_TYPE_BYTES = 5;
        public static final int DEFAULT_TYPE_STRING = 4;
        public static final int DEFAULT_TYPE_SHORT = 1;
        public static final int DEFAULT_TYPE_INT = 2;
        public static final int DEFAULT_TYPE_LONG = 3;

        public void setShortValue(short value)
        {
            this.value = value;
            this.type = DEFAULT_TYPE_SHORT;
        }

        public void setIntValue(int value)
        {
            this.value = value;
            this.type = DEFAULT_TYPE_INT;
        }

        public void setLongValue(long value)
        {
            this.value = value;
            this.type = DEFAULT_TYPE_LONG;
        }

        public void setStringValue(String value)
        {
            this.value = value;
            this.type = DEFAULT_TYPE_STRING;
        }

        public void setBytesValue(byte[] value)
        {
            this.value = value;
            this.type = DEFAULT_TYPE_BYTES;
        }

        /**
         * Used only for the 4096 bound check in toBytes. For strings it counts the length byte and
         * the encoded bytes.
         */
        public int getSize()
        {
            int ret = 0;
            switch(this.type)
            {
                case DEFAULT_TYPE_SHORT:
                {
                    ret = 1;
                }
                break;

                case DEFAULT_TYPE_INT:
                {
                    ret = 2;
                }
                break;

                case DEFAULT_TYPE_LONG:
                {
                    ret = 4;
                }
                break;

                case DEFAULT_TYPE_STRING:
                {
                    ret = ((String)this.value).getBytes().length + 1;
                }
                break;

                case DEFAULT_TYPE_BYTES:
                {
                    // Raw byte elements count only their own bytes, since no length prefix is
                    // written for them.
                    ret = ((byte[])this.value).length;
                }
                break;

                default:
                {
                    Log.e("[SBT_LITE_ELEMENT]", "ERROR! getElementSize wrong type " + this.type);

                }
                break;

            }
            return ret;
        }

        public short getShortValue()
        {
            // The getters log a type mismatch and return -1 (or null for the reference types)
            // instead of casting.
            short ret = -1;
            if(this.type != DEFAULT_TYPE_SHORT)
            {
                Log.e("[SBT_LITE_ELEMENT]", "ERROR! element type not short " + this.type);
                return ret;
            }
            return (Short)this.value;
        }

        public int getIntValue()
        {
            int ret = -1;
            if(this.type != DEFAULT_TYPE_INT)
            {
                Log.e("[SBT_LITE_ELEMENT]", "ERROR! element type not int " + this.type);
                return ret;
            }
            return (Integer)this.value;
        }

        public long getLongValue()
        {
            long ret = -1;
            if(this.type != DEFAULT_TYPE_LONG)
            {
                Log.e("[SBT_LITE_ELEMENT]", "ERROR! element type not long " + this.type);
                return ret;
            }
            return (Long)this.value;
        }

        public String getStringValue()
        {
            String ret = null;
            if(this.type != DEFAULT_TYPE_STRING)
            {
                Log.e("[SBT_LITE_ELEMENT]", "ERROR! element type not string " + this.type);
                return ret;
            }
            return (String)this.value;
        }

        public byte[] getBytesValue()
        {
            byte[] ret = null;
            if(this.type != DEFAULT_TYPE_BYTES)
            {
                Log.e("[SBT_LITE_ELEMENT]", "ERROR! element type not string " + this.type);
                return ret;
            }
            return (byte[])this.value;
        }

        public int getType()
        {
            return this.type;
        }
    }

    /**
     * Little-endian, keeping only the low 16 bits: 300 (0x12C) becomes {0x2C, 0x01}.
     */
    private byte[] encodeLength(int length)
    {
        byte[] bytes = new byte[2];
        bytes[1] = (byte)((length>>8)&0xff);
        bytes[0] = (byte)(length&0xff);
        return bytes;
    }
}
