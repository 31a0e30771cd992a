/*
 * Concrete Header events and Payload requests. Each event constructor fixes its own message code
 * and stores the caller's request code through setFlags, so getCode identifies the event type and
 * the flags carry the request it answers.
 */
package ability.event;

public class CoreEvents extends BaseMessage {

    public static class FlagEvent extends Header {
        boolean enabled = false;
        private int level = 0;

        /**
         * Whatever requestCode is passed, the code stays 4352 and requestCode goes only into the
         * flags.
         */
        public FlagEvent(int requestCode, boolean enable, int arg) {

            super.setCode(4352);
            super.setFlags(requestCode);

            enabled = enable;
            level = arg;
        }
    }

    /**
     * TimedEvent and LongEvent have the same shape and differ only in their fixed codes, 4337 and
     * 4336.
     */
    public static class TimedEvent extends Header {

        private long timestamp = 0;

        public TimedEvent(int requestCode, long arg) {

            super.setFlags(requestCode);
            super.setCode(4337);

            timestamp = arg;
        }
    }

    public static class LongEvent extends Header {

        private long timestamp = 0;

        public LongEvent(int requestCode, long arg) {

            super.setFlags(requestCode);
            super.setCode(4336);

            timestamp = arg;
        }
    }

    /**
     * Carries no data beyond its fixed code 4513 and the request code held in the flags.
     */
    public static class IntEvent extends Header {

        public IntEvent(int requestCode) {

            super.setCode(4513);
            super.setFlags(requestCode);
        }
    }

    public static class BleEvent extends Header {

        public BleEvent(int requestCode) {

            super.setFlags(requestCode);
            super.setCode(4096);
        }
    }

    /**
     * The only event here that exposes its stored value through a getter.
     */
    public static class StatusEvent extends Header {
        private int status = 0;

        public StatusEvent(int requestCode, int arg) {

            super.setCode(4512);
            super.setFlags(requestCode);

            status = arg;
        }

        public int getStatus() {
            return status;
        }
    }


    /**
     * IntPairRequest and ValuePairRequest have the same shape: two int fields that start at 0,
     * with only getters declared.
     */
    public static class IntPairRequest extends Payload {

        private int first;
        private int second;

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    public static class ValuePairRequest extends Payload {

        private int first;
        private int second;

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Until assigned, label is null and flag is false.
     */
    public static class NamedFlagRequest extends Payload {

        private boolean flag;
        private String label;

        public String getLabel() {
            return label;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
