/*
 * Queues client requests onto one background HandlerThread and routes each by its masked code to
 * BleCore or BtcCoordinator, both built with the same event listener. start must run before any
 * message is sent, since the handler that sendDelayed posts to is created there. Each message
 * carries its ResultCallback in obj, which the routed core uses to answer.
 */
package app.remote;

import ability.event.BaseMessage;
import app.result.codes.ErrorMask;
import app.ble.BleCore;
import app.bluetooth.BtcCoordinator;
import app.util.sync.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class RemoteControl {
    // message groups as returned by ErrorMask.maskHighBits
    private static final int BLE_MSG_GROUP = 0x41000;
    private static final int BTC_MSG_GROUP = 0x43000;

    private BleCore bleCore = null;
    private BtcCoordinator clientCore = null;
    private Handler handler = null;

    public interface ResultCallback {
        public void onResult(BaseMessage.Header resp);
    }

    public RemoteControl(Context context, EventListener callback) {
        bleCore = new BleCore(context, callback);
        clientCore = new BtcCoordinator(context, callback);
    }

    private void log(String msg, int level, int stackDepth) {
        Logger.logAt(msg, level, stackDepth);
    }

    private void log(String msg, int level) {
        Logger.log(msg, level);
    }

    /**
     * Every request after this runs on this one looper thread, so requests are handled one at a
     * time in the order their delays expire.
     */
    public void start() {
        HandlerThread thread = new HandlerThread("RemoteControlServer");
        thread.start();
        handler = createHandler(thread);
    }

    public void setAutoConnect(boolean state) {
        clientCore.setAutoConnect(state);
    }


    public void dispatchMessage(Message msg) {
        sendDelayed(msg, 0);
    }

    /**
     * delay is in milliseconds. A null message is logged and dropped, but before start the handler
     * is null and posting throws NullPointerException.
     */
    public void sendDelayed(Message msg, long delay) {
        if (msg == null)
            log("ERROR: Null msg", 0);
        else
            handler.sendMessageDelayed(msg, delay);
    }

    private Handler createHandler(HandlerThread thread) {
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                log("Remote handleMessage: 0x" + Integer.toHexString(msg.what), 4, 5);
                // ErrorMask.maskHighBits picks the group; msg.obj is cast to ResultCallback, so
                // any other non-null object there throws ClassCastException.
                switch (ErrorMask.maskHighBits(msg.what)) {
                    case BLE_MSG_GROUP:
                            bleCore.dispatch(msg, (RemoteControl.ResultCallback) msg.obj);
                            break;
                    case BTC_MSG_GROUP:
                        clientCore.handleMessage(msg, (RemoteControl.ResultCallback) msg.obj);
                        break;
                    // Unrouted codes are only logged and get no reply.
                    default:
                        log("WARNING msg 0x:" + Integer.toHexString(msg.what) + " not be handled", 1);
                        break;
                }
            }
        };
    }
}
