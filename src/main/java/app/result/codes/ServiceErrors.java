/*
 * Groups service result codes as header classes built on BaseMessage.Header. Each constructor
 * assigns its fixed code and passes the caller's flags to setFlags. ServiceErrorCode68 also
 * carries a list of RankedEntry items. maskCategory keeps bits 8 to 19, the same mask
 * ConnectionErrors uses, while maskHighBits comes from ErrorMask.
 */
package app.result.codes;

import ability.event.BaseMessage;
import bluetooth.lite.entry.RankedEntry;

import java.util.List;

public class ServiceErrors extends ErrorMask
{
    /**
     * Applies SERVICE_ERROR_MASK, so maskCategory(0x14321) returns 0x14300.
     */
    public static int maskCategory(int errorCode)
    {
        return SERVICE_ERROR_MASK & errorCode;
    }

    protected static final int SERVICE_ERROR_MASK = 0xFFF00;

    /**
     * This class and the ones below differ only in the number assigned to code. Each sets code
     * before calling setFlags with the flags exactly as passed in.
     */
    public static class ServiceErrorCode64 extends BaseMessage.Header
    {
        public ServiceErrorCode64(int errorFlags)
        {
            code = 64;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode65 extends BaseMessage.Header
    {
        public ServiceErrorCode65(int errorFlags)
        {
            code = 65;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode66 extends BaseMessage.Header
    {
        public ServiceErrorCode66(int errorFlags)
        {
            code = 66;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode67 extends BaseMessage.Header
    {
        public ServiceErrorCode67(int errorFlags)
        {
            code = 67;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode68 extends BaseMessage.Header
    {
        protected List<RankedEntry> items;

        public ServiceErrorCode68(List<RankedEntry> items, int errorFlags)
        {
            code = 68;
            // The list reference is stored as given, so changes the caller later makes to that
            // list show through getItems.
            this.items = items;
            setFlags(errorFlags);
        }

        public List<RankedEntry> getItems()
        {
            // Returns the same list object that the constructor received, not a copy.
            return items;
        }
    }

    public static class ServiceErrorCode69 extends BaseMessage.Header
    {
        public ServiceErrorCode69(int errorFlags)
        {
            code = 69;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode70 extends BaseMessage.Header
    {
        public ServiceErrorCode70(int errorFlags)
        {
            code = 70;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode71 extends BaseMessage.Header
    {
        public ServiceErrorCode71(int errorFlags)
        {
            code = 71;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode72 extends BaseMessage.Header
    {
        public ServiceErrorCode72(int errorFlags)
        {
            code = 72;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode326 extends BaseMessage.Header
    {
        public ServiceErrorCode326(int errorFlags)
        {
            code = 326;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode327 extends BaseMessage.Header
    {
        public ServiceErrorCode327(int errorFlags)
        {
            code = 327;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode328 extends BaseMessage.Header
    {
        public ServiceErrorCode328(int errorFlags)
        {
            code = 328;
            setFlags(errorFlags);
        }
    }

    public static class ServiceErrorCode330 extends BaseMessage.Header
    {
        public ServiceErrorCode330(int errorFlags)
        {
            code = 330;
            setFlags(errorFlags);
        }
    }
}
