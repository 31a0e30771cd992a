/*
 * Writes log lines to Android's Log with a level label and the caller's file, method and line
 * taken from the current stack trace. It also offers small byte helpers: little-endian integer
 * decoding, bit-field extraction and hex formatting. Only levels 0 to 2 reach the output.
 */
package app.remote.log;

import android.util.Log;

public class AppLogger {
    /**
     * Indexed by level, so entry i must carry level i.
     */
    private static LogLevel levels[] = {
            new LogLevel("[ERROR]", 0),
            new LogLevel("[WARN]", 1),
            new LogLevel("[INFO]", 2),
            new LogLevel("[DBG]", 3),
            new LogLevel("[MISC]", 4),
            new LogLevel("[NULL]", 5),
    };

    private static class LogLevel {
        public String label;
        public int level;

        public LogLevel(String label, int level) {
            this.label = label;
            this.level = level;
        }

        public String getLabel() {
            return label;
        }
    }

    public static void log(String text, int level) {
        log(text, level, 5);
    }

    /**
     * stackDepth selects which frame of the current stack names the caller, so the default of 5
     * assumes a fixed number of wrapper calls above this method; a level above 2 returns without
     * output.
     */
    public static void log(String text, int level, int stackDepth) {
        // only ERROR, WARN and INFO are written
        if (level <= 2) {
            StringBuilder msg = new StringBuilder();
            StackTraceElement currentStackTrace[] = Thread.currentThread().getStackTrace();
            msg.append(levels[level].getLabel()).append("[" + currentStackTrace[stackDepth].getFileName() + " , ")
                    .append(currentStackTrace[stackDepth].getMethodName() + " , "
                            + currentStackTrace[stackDepth].getLineNumber() + "] ::: ")
                    .append(text);
            switch (level) {
                case 0:
                    Log.e("[AB]", msg.toString());
                    break;
                case 1:
                    Log.w("[AB]", msg.toString());
                    break;
                case 2:
                    Log.i("[AB]", msg.toString());
                    break;
                case 3:
                    Log.d("[AB]", msg.toString());
                    break;
                case 4:
                    Log.v("[AB]", msg.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes up to four bytes little-endian: {0x01, 0x02} gives 0x0201 = 513, an empty array
     * gives 0, and a fourth byte of 0x80 or above makes the result negative.
     */
    public static int bytesToInt(byte[] bytes) {
        if ((bytes == null) || (bytes.length > 4))
            throw (new RuntimeException("invalid arg"));
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            ret += (bytes[i] & 0xFF) << (i * 8);
        }
        return ret;
    }

    /**
     * Returns the numeric value of the bitNumber-bit field starting at bitStart, since each set
     * bit adds its shifted weight. For example, with reg 0b0110, bitStart 1 and bitNumber 2, the
     * terms are 1 and 2, giving 3.
     */
    public static int countBits(byte reg, int bitStart, int bitNumber) {
        int count = 0;
        for (int j = 0; j < bitNumber; j++) {
            count += (((1 << (j + bitStart)) & reg) >> (bitStart));
        }
        return count;
    }

    /**
     * Reads indices from to-1 down to from, with to exclusive, and writes two lowercase hex digits
     * for each: bytes {0x0A, 0xFF} over 0..2 give "ff0a".
     */
    public static String toHexReversed(byte[] array, int from, int to) {
        String result = "";
        for (int i = to - 1; i >= from; i--) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero;
            // for example 0x05 becomes "105", then "05".
            result += Integer.toString(0x0100 + (int) (array[i] & 0xFF), 16).substring(1);
        }
        return result;
    }

    public static String toHexString(byte[] array, int from, int to) {
        String result = "";
        for (int i = from; i < to; i++) {
            result += Integer.toString(0x0100 + (int) (array[i] & 0xFF), 16).substring(1);
            result += " ";
            // The line break follows absolute indices 15, 31 and so on, so a range that does not
            // start at a multiple of 16 breaks early.
            if ((i % 16) == 15)
                result += "\r\n";
        }
        return result;
    }

}
