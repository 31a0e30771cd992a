/*
 * Gives subclasses a shared BtcMain link and event listener, which their constructors set, and a
 * log helper that adds a fixed prefix.
 */
package app.btc.transfer;

import app.remote.EventListener;
import app.remote.log.AppLogger;
import app.bluetooth.BtcMain;

public abstract class BaseCommandHandler {
    protected BtcMain btcMain = null;
    protected EventListener listener = null;

    protected void log(String msg, int level){
        AppLogger.log("[BluetoothLiteGeneralHandler] "+msg,level);
    }

}
