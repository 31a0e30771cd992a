/*
 * Polls a printer through BtcMain every 2 seconds using a Timer, reading its device and print
 * status and storing them on the printer object. A poll runs only while AbilityInterface reports
 * BTC state 2 and a system state other than 4, and timer polls are also skipped while busy is set.
 * Calling pollStatus(true) bypasses busy and additionally fetches charging state, battery level
 * and temperature. A receiver for ACTION_TIME_CHANGED is registered together with the timer and
 * restarts polling when the system clock is changed.
 */
package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ability.AbilityInterface;
import ability.event.Messages;
import app.remote.EventListener;
import app.remote.log.AppLogger;
import app.btc.transfer.RequestPacket;
import app.btc.transfer.ResponsePacket;

import java.util.Timer;
import java.util.TimerTask;

public class PrinterStatusPoller {
    private Context context = null;
    private BtcMain printer = null;
    private EventListener listener = null;
    private Timer timer = null;
    /**
     * While true, timer polls are skipped, but calls to pollStatus(true) still run.
     */
    boolean busy = false;

    public PrinterStatusPoller(Context context, BtcMain printer, EventListener eventListener) {
        this.context = context;
        this.printer = printer;
        this.listener = eventListener;
    }

    public void startPolling() {
        log("StartPollingPrinterStatus", 2);
        if (timer != null) {
            log("Warning! status polling timer already exist. Would restart it", 1);
            cancelPolling();
        }
        scheduleTimer();
    }

    public void stopPolling() {
        log("STOP PollingPrinterStatus", 2);
        cancelPolling();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * The timer passes false. A failed status poll is retried once immediately; battery and
     * temperature polls are not retried, and they run only when isTimerRun is true.
     */
    protected void pollStatus(boolean isTimerRun) {
        if ((AbilityInterface.getBtcState() == 2)
                && (AbilityInterface.getSystemState() != 4)
                && (!busy || isTimerRun)) {
            if (!pollDeviceStatus(isTimerRun)) {
                log("Update Printer Status Failed, retry", 0);
                pollDeviceStatus(isTimerRun);
            }

            // battery level and temperature only on request
            if (isTimerRun) {
                pollBattery();
                pollTemperature();
            }
        }
    }

    /**
     * Sends command 6/0 and reads three 8-bit fields: status, sub-status and charging state. A
     * value that differs from the last stored one and lies outside its accepted set (status 0–3 or
     * 10, sub-status 0–1) goes to handleErrorCode. If that returns false, nothing is stored and
     * false is returned. Example: last status 2, new status 7, handleErrorCode returns false, so
     * updateStatus is skipped and the caller retries.
     */
    private boolean pollDeviceStatus(boolean isTimeRun) {
        boolean result = true;
        boolean success = false;
        RequestPacket packet = new RequestPacket();
        packet.setCommand((short) 6);
        packet.setSubCommand((short) 0);

        log("[CP] polling get product state", 1);
        ResponsePacket rsp = printer.sendCommand(packet);
        if (rsp != null) {
            int ret = rsp.getStatus();
            if (ret == 0) {
                short status = rsp.readInt8();
                short subStatus = rsp.readInt8();
                short chargingState = rsp.readInt8();

                // when error occurs, try to handle it once
                if (printer.getLastStatus() != status) {
                    switch (status) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 10:
                            break;
                        default:
                            if (!printer.handleErrorCode(status, false)) {
                                result = false;
                            }
                            break;
                    }
                }

                if (printer.getLastSubStatus() != subStatus) {
                    switch (subStatus) {
                        case 0:
                        case 1:
                            break;
                        default:
                            if (!printer.handleErrorCode(subStatus, false)) {
                                result = false;
                            }
                            break;
                    }
                }

                if (isTimeRun) {
                    printer.setChargingStatus(chargingState);
                }

                if (result) {
                    printer.updateStatus(status, subStatus);
                } else {
                    log("Get invalid status: [device] " + status + ", [print] " + subStatus, 0);
                }
                success = result;
            } else {
                log("Warning: polling printer status get error: " + ret, 1);
            }
        } else {
            log("Warning: polling printer status failed", 0);
        }

        return success;
    }

    /**
     * Command 6/2. An event goes to the listener only when the reading differs from the stored
     * temperature, and the reading is stored in both cases.
     */
    private void pollTemperature() {
        RequestPacket packet = new RequestPacket();
        packet.setCommand((short) 6);
        packet.setSubCommand((short) 2);

        log("[CP] polling get STATE_TYPE_TEMPERATURE", 1);
        ResponsePacket rsp = printer.sendCommand(packet);
        if (rsp != null) {
            int ret = rsp.getStatus();
            if (ret == 0) {
                short value = rsp.readInt8();
                if (value != printer.getTemperature()) {
                    Messages.IndexedRequest31E1 msg = new Messages.IndexedRequest31E1(value);
                    listener.onEvent(msg);
                }
                printer.setTemperatureValue(value);
            } else {
                log("Warning: polling temperature get error: " + ret, 1);
            }
        } else {
            log("Warning: polling temperature failed", 0);
        }
    }

    /**
     * Command 6/1. The level is read as unsigned, unlike the other polls, so bytes 128–255 stay
     * positive.
     */
    private void pollBattery() {
        // battery state
        RequestPacket packet = new RequestPacket();
        packet.setCommand((short) 6);
        packet.setSubCommand((short) 1);

        log("[CP] polling get STATE_TYPE_BATTERY", 4);
        ResponsePacket rsp = printer.sendCommand(packet);
        if (rsp != null) {
            int ret = rsp.getStatus();
            if (ret == 0) {
                short value = rsp.readUint8();
                printer.setBatteryLevel(value);
            } else {
                log("Warning: polling battery get error: " + ret, 1);
            }
        } else {
            log("Warning: polling battery status failed", 0);
        }
    }

    private static void log(String msg, int level) {
        AppLogger.log("[PrinterStatus] " + msg, level);
    }

    /**
     * Listens only for ACTION_TIME_CHANGED; any other action is ignored.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_TIME_CHANGED:
                        log("ACTION_TIME_CHANGED", 0);
                        restartPolling();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Each call registers the receiver and creates a new Timer. The first poll runs 2000 ms after
     * scheduling and then every 2000 ms at a fixed rate, so runs delayed by a slow poll are caught
     * up in quick succession.
     */
    private void scheduleTimer() {
        log("[CP] the polling feature is initializing", 1);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(timeChangeReceiver, filter);

        timer = new Timer();
        TimerTask taskPolling = new TimerTask() {
            @Override
            public void run() {
                pollStatus(false);
            }
        };

        timer.scheduleAtFixedRate(taskPolling, 2000, 2000);

        log("[CP] the polling feature has been started", 1);
    }

    /**
     * Does nothing but log when no timer exists. The receiver is unregistered only together with
     * the timer, and an IllegalArgumentException from a receiver that is not registered is logged
     * and ignored.
     */
    private void cancelPolling() {
        log("[CP] the polling feature is destroying", 1);
        if (timer != null) {
            timer.cancel();
            timer = null;
            try {
                context.unregisterReceiver(timeChangeReceiver);
            } catch (IllegalArgumentException e) {
                log("IllegalArgumentException unregisterReceiver polling BroadcastReceiver", 1);
            }
        }
        log("[CP] the polling feature is destroyed", 1);
    }

    /**
     * Restarts only while a timer exists, so a clock change after stopPolling does not start
     * polling again.
     */
    private void restartPolling() {
        if (timer != null) {
            cancelPolling();
            scheduleTimer();
        }
    }
}
