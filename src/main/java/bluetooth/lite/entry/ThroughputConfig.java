package bluetooth.lite.entry;

/**
 * Throughput test setting as the printer reports it in its text reply, and the debug ids and
 * reply keys of that text exchange ("debugID:<id> param:<a> <b>\r\n").
 */
public class ThroughputConfig {
    public static final int SETTING_COMMAND = 3;
    public static final int READ_TEST_COMMAND = 4;
    public static final String DIRECTION_KEY = "direction:";
    public static final String DATA_LENGTH_KEY = "length:";
    public static final int RESULT_PASS = 0;

    public int direction = 0;
    public int dataLength = 0;
    public int testLoop = 0;
}
