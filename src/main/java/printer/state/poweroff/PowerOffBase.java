/*
 * Base for the power-off classes, giving them a static log helper that forwards to Logger.
 */
package printer.state.poweroff;

import app.remote.RemoteControl;
import app.util.sync.Logger;

public abstract class PowerOffBase
{
    private static RemoteControl handler = null;
    
    protected static void log(String message, int logLevel) {
        Logger.log(message, logLevel);
    }
}
