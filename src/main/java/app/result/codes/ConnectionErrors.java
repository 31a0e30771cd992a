/*
 * Groups connection result codes as header classes, each of which passes a fixed numeric code and
 * the caller's flags on to BaseMessage.Header. Each class only sets code and calls setFlags with
 * its constructor argument. maskCode keeps bits 8 to 19 of an error code, and maskHighBits is
 * inherited from ErrorMask.
 */
package app.result.codes;

import ability.event.BaseMessage;

public class ConnectionErrors extends ErrorMask
{
    /**
     * Applies CONNECTION_ERROR_MASK, so maskCode(0x12345) returns 0x12300.
     */
    public static int maskCode(int errorCode)
    {
        return CONNECTION_ERROR_MASK & errorCode;
    }

    /**
     * Keeps bits 8 to 19 and clears the low byte and everything above bit 19.
     */
    protected static final int CONNECTION_ERROR_MASK = 0xFFF00;

    /**
     * This class and the ones below differ only in the number assigned to code. Each sets code
     * before calling setFlags with the flags exactly as passed in.
     */
    public static class ConnectionErrorCode32 extends BaseMessage.Header
    {
        public ConnectionErrorCode32(int errorFlags)
        {
            code = 32;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode33 extends BaseMessage.Header
    {
        public ConnectionErrorCode33(int errorFlags)
        {
            code = 33;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode34 extends BaseMessage.Header
    {
        public ConnectionErrorCode34(int errorFlags)
        {
            code = 34;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode35 extends BaseMessage.Header
    {
        public ConnectionErrorCode35(int errorFlags)
        {
            code = 35;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode36 extends BaseMessage.Header
    {
        public ConnectionErrorCode36(int errorFlags)
        {
            code = 36;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode37 extends BaseMessage.Header
    {
        public ConnectionErrorCode37(int errorFlags)
        {
            code = 37;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode38 extends BaseMessage.Header
    {
        public ConnectionErrorCode38(int errorFlags)
        {
            code = 38;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode39 extends BaseMessage.Header
    {
        public ConnectionErrorCode39(int errorFlags)
        {
            code = 39;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode41 extends BaseMessage.Header
    {
        public ConnectionErrorCode41(int errorFlags)
        {
            code = 41;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode42 extends BaseMessage.Header
    {
        public ConnectionErrorCode42(int errorFlags)
        {
            code = 42;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode293 extends BaseMessage.Header
    {
        public ConnectionErrorCode293(int errorFlags)
        {
            code = 293;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode294 extends BaseMessage.Header
    {
        public ConnectionErrorCode294(int errorFlags)
        {
            code = 294;
            setFlags(errorFlags);
        }
    }

    public static class ConnectionErrorCode296 extends BaseMessage.Header
    {
        public ConnectionErrorCode296(int errorFlags)
        {
            code = 296;
            setFlags(errorFlags);
        }
    }

}
