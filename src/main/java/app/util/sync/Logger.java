/*
 * Writes messages to Android's Log under the tag "[ABC]". Each message is prefixed with a level
 * label and the file, method and line of one stack frame. A message is written only if its type is
 * at most maxLevel, which is INFO and is not changed anywhere shown. As a result, only ERROR,
 * WARNING and INFO messages reach Log; DEBUG, VERBOSE, NULL_TYPE and LIVE_RECORDER messages are
 * dropped.
 */
package app.util.sync;

import android.util.Log;

public class Logger
{
    public static final int ERROR = 0 ;
    public static final int WARNING = 1 ;
    public static final int INFO = 2 ;
    public static final int DEBUG= 3 ;
    public static final int VERBOSE= 4 ;
    public static final int NULL_TYPE = 5;
    public static final int LIVE_RECORDER = 6 ;
    
    private static class LogLevel
    {
        public String label ;
        public int level ;
    
        public LogLevel(String label, int level)
        {
            this.label = label ;
            this.level = level ;
        }
        
        public String getLabel()
        {
            return label;
        }
    }
    
    /**
     * The array is indexed by the type value, so its order must match the constants 0 to 6.
     */
    private static LogLevel[] levels = new LogLevel[]
    {
        new LogLevel("[ERROR]",ERROR),
        new LogLevel("[WARN]",WARNING),
        new LogLevel("[INFO]", INFO),
        new LogLevel("[DBG]", DEBUG),
        new LogLevel("[MISC]",VERBOSE),
        new LogLevel("[NULL]",NULL_TYPE),
        new LogLevel("[LIVE]",LIVE_RECORDER)
    };
    
    
    private static int maxLevel = INFO ;
    public static void log(String message, int type)
    {
        // Depth 5 counts frames from the top of getStackTrace(). The frame it lands on depends on
        // how many wrapper methods sit between the caller and logAt, so a direct call and a call
        // through a helper such as PowerOffBase.log report different frames.
        logAt(message, type,5) ;
    }
    
    public static void logVerbose(String message)
    {
        // VERBOSE (4) is above maxLevel INFO (2), so as the code stands this call writes nothing.
        logAt(message, VERBOSE,5);
    }
    
    public static void logAt(String message, int type, int stackLevel)
    {
        if(type <= maxLevel) {
            StringBuilder builder = new StringBuilder();
            StackTraceElement[] stackTraceElements = java.lang.Thread.currentThread().getStackTrace();
            // The stack trace is fetched only after the level check passes, which spares filtered
            // calls that cost.
            builder.append(levels[type].getLabel())
                    .append("[").append(stackTraceElements[stackLevel].getFileName())
                    .append(" , ")
                    .append(stackTraceElements[stackLevel].getMethodName())
                    .append(" , ")
                    .append(stackTraceElements[stackLevel].getLineNumber())
                    .append("] ::: ")
                    .append(message);
            
            switch (type)
            {
                case ERROR:
                    Log.e("[ABC]", builder.toString());
                    break;
                case WARNING:
                    Log.w("[ABC]", builder.toString());
                    break;
                case INFO:
                    Log.i("[ABC]", builder.toString());
                    break;
                case DEBUG:
                    Log.d("[ABC]", builder.toString());
                    break;
                case VERBOSE:
                    Log.v("[ABC]", builder.toString());
                    break;
                // NULL_TYPE gets a label but no output.
                case NULL_TYPE:
                    break ;
                case LIVE_RECORDER:
                    Log.v("[ABC]", builder.toString());
            }
        }
    }
}
