/*
 * Turns device event responses with command 0xee into listener events and BtcMain state updates,
 * and runs two timers. startPolling starts a Timer that sends a bare 0xee request every 100 ms,
 * with the logger paused around each send. It also registers a receiver so that a system time
 * change restarts polling and any running power-off countdown. A power-off event starts a
 * one-second countdown from 10 that reports each remaining value until the countdown falls below
 * zero, the connection state is no longer 2, or a cancel event arrives. handleEvent and the timer
 * thread share powerOffTimer and powerOffCountdown, and the power-off timer methods are
 * synchronized on the instance.
 */
package app.btc.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ability.event.CoreEvents.IntEvent;
import ability.event.CoreEvents.StatusEvent;
import ability.event.Messages.CountMessage;
import ability.event.Messages.Request3113;
import ability.event.Messages.PairRequest;
import ability.event.Messages.SimpleRequest31E4;
import ability.event.Messages.IndexedRequest3101;
import app.remote.EventListener;
import app.bluetooth.BtcMain;
import app.btc.bluetooth.LogController;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceMessageHandler extends BaseCommandHandler{
    private Context context = null;

    private Timer pollingTimer = null;
    private Timer powerOffTimer =null;
    private LogController logger = null;
    /**
     * Status from the last power-off event, repeated in every countdown event.
     */
    private int powerOffStatus  = 0;
    /**
     * Seconds left before power-off: 10 when the event arrives, one less on each tick, and -1
     * after a cancel.
     */
    private int powerOffCountdown = 0;

    /**
     * Only ACTION_TIME_CHANGED is acted on. The receiver is registered only while the polling
     * timer exists. java.util.Timer schedules by wall-clock time, so a clock change can shift its
     * fixed-rate runs; restarting reschedules them from the new time.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_TIME_CHANGED:
                    log("ACTION_TIME_CHANGED",0);
                    restartPolling();
                    break;
                default:
                    break;
            }
        }
    };

    public DeviceMessageHandler(BtcMain btc, EventListener defaultListener, Context context, LogController logger) {
        super();
        this.btcMain = btc;
        this.listener = defaultListener;
        this.context = context;
        this.logger = logger;
    }

    /**
     * Picks the event kind from the subcommand. Responses whose command is not 0xee are logged and
     * dropped, and unknown subcommands are ignored without an event.
     */
    public void handleEvent(ResponsePacket response) {
        if(response.getCommand() != 0xee){
            log("ERROR!! the mode 0x"+Integer.toHexString(response.getCommand())+" not 238",0);
            return;
        }
        switch (response.getSubCommand()) {
            case 0:
                int verify_status = response.getStatus();
                int verify_index = response.readUint16();
                log("BTC Event VERIFY_IMAGE_DATA_DONE: " + verify_status +", index: "+verify_index, 2);
                // A nonzero status is also passed to btcMain.handleErrorCode before the listener
                // sees the event; the print-done case does the same.
                if (verify_status != 0) {
                    this.btcMain.handleErrorCode(verify_status, true);
                }
                StatusEvent verify = new StatusEvent(verify_status,verify_index);
                listener.onEvent(verify);
                break;
            case 1:
                int print_status = response.getStatus();
                int print_picIndex = response.readUint16();
                log("BTC Event PRINT_IMAGE_DONE: " + print_status+", index: "+print_picIndex, 2);
                if (print_status != 0) {
                    btcMain.handleErrorCode(print_status, true);
                }
                IndexedRequest3101 print = new IndexedRequest3101(print_status, print_picIndex);
                listener.onEvent(print);
                break;
            case 48:
                int iRemoveChase = response.getStatus();
                short iRemovePrintDone = response.readUint8At(1);
                CountMessage ar = new CountMessage(iRemoveChase,iRemovePrintDone);
                listener.onEvent(ar);
                break;
            case 16:
                int verify_fw_status = response.getStatus();
                log("BTC Event VERIFY_FIRMWARE_DATA_DONE: " + verify_fw_status, 2);
                IntEvent fetch = new IntEvent(verify_fw_status);
                listener.onEvent(fetch);
                break;
            case 17:
                int upgrade_fw_status = response.getStatus();
                log("BTC Event FIRMWARE_UPGRADE_DONE: " + upgrade_fw_status, 2);
                Request3113 upgradeEvent = new Request3113(upgrade_fw_status);
                listener.onEvent(upgradeEvent);
                break;
            case 18:
                int poweroff_status = response.getStatus();
                log("BTC Event get EVENT_TYPE_POWER_OFF: " + poweroff_status, 1);
                powerOffStatus = poweroff_status;
                // The value 10 is reported at once; the timer then reports 9 down to 0 at
                // one-second steps and stops when the count reaches -1.
                powerOffCountdown = 10;
                startPowerOffTimer();
                PairRequest offEvent = new PairRequest(poweroff_status, powerOffCountdown);
                listener.onEvent(offEvent);
                break;
            case 19:
                log("Remote BTC Event get EVENT_TYPE_POWER_OFF_CANCEL: ", 1);
                powerOffCountdown = -1;
                stopPowerOffTimer();
                SimpleRequest31E4 cancelEvent = new SimpleRequest31E4();
                listener.onEvent(cancelEvent);
                break;
            case 20:
                int battery_charging = response.getStatus();
                // Battery and temperature events update only BtcMain's cached values and send no
                // listener event.
                short batteryLevel = response.readUint8();
                log("EVENT_TYPE_BATTERY_CHANGE: "+battery_charging+"/"+batteryLevel, 1);
                btcMain.setBatteryLevel(batteryLevel);
                btcMain.setChargingStatus(battery_charging);
                break;
            case 21:
                log("EVENT_TYPE_TEMPERATURE_CHANGE", 1);
                int temperature = response.getStatus();
                btcMain.setTemperature(temperature);
                break;
            case 22:
                log("EVENT_TYPE_TOTAL_PRINTED_NUM_CHANGE", 1);
                // readUint32 cast to int turns values of 2^31 and above negative, and those are
                // not forwarded.
                int totalPrintedNum =(int)response.readUint32();
                log("TotalPrintedNum: " + totalPrintedNum, 1);
                if (totalPrintedNum >= 0) {
                    btcMain.notifyRawStatus(totalPrintedNum);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts rather than stacks: an existing polling timer is stopped and its receiver
     * unregistered before the new one starts.
     */
    public void startPolling(){
        log("StartPollingPrinterEvent", 2);
        if (pollingTimer != null){
            log("Warning! status polling timer already exist. Would restart it",1);
            stopPollingTimer();
        }
        startPollingTimer();
    }

    public void stopPolling(){
        log("StopPollingPrinterEvent", 2);
        stopPollingTimer();
    }


    /**
     * Registers the time-change receiver, then schedules the poll to start after 100 ms and repeat
     * every 100 ms, which is ten requests a second.
     */
    private void startPollingTimer() {
        IntentFilter timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(timeChangeReceiver,timeIntentFilter);

        pollingTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RequestPacket packet = new RequestPacket();
                packet.setCommand((short)0xee);
                logger.pause();
                btcMain.sendCommand(packet);
                logger.resume();
            }
        };
        pollingTimer.scheduleAtFixedRate(timerTask, 100, 100);
    }


    /**
     * Acts only when a polling timer exists, so it unregisters once for each registration. Android
     * throws IllegalArgumentException for a receiver that is not registered, and that case is only
     * logged.
     */
    private void stopPollingTimer() {
        if(pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
            try{
                context.unregisterReceiver(timeChangeReceiver);
            }catch (IllegalArgumentException iae){
                log("IllegalArgumentException unregisterReceiver event BroadcastReceiver",1);
            }
        }
    }

    /**
     * Rebuilds only what is running; the power-off timer restarts with the current countdown, not
     * from 10.
     */
    private void restartPolling(){
        if(pollingTimer != null) {
            stopPollingTimer();
            startPollingTimer();
        }

        if(powerOffTimer != null){
            startPowerOffTimer();
        }
    }

    /**
     * Each task checks that its own timer is still the current powerOffTimer, so a run of a
     * replaced timer that was already pending does nothing.
     */
    private synchronized void startPowerOffTimer() {
        if(powerOffTimer != null){
            stopPowerOffTimer();
        }
        log("start PowerOffTimer", 1);

        final Timer timer = new Timer();
        powerOffTimer = timer;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (powerOffTimer != timer) {
                    return;
                }
                // A connection state other than 2 stops the countdown silently, without a final
                // event.
                if (btcMain.getConnectState() != 2) {
                    stopPowerOffTimerIf(timer);
                    return;
                }
                powerOffCountdown --;
                if(powerOffCountdown < 0) {
                    stopPowerOffTimerIf(timer);
                }else{
                    PairRequest offEvent = new PairRequest(powerOffStatus, powerOffCountdown);
                    listener.onEvent(offEvent);
                }
            }
        };
        powerOffTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    /**
     * Stops only if timer is still current, so a stale task cannot cancel the timer that replaced
     * it.
     */
    private synchronized void stopPowerOffTimerIf(Timer timer) {
        if (powerOffTimer == timer) {
            stopPowerOffTimer();
        }
    }

    private synchronized void stopPowerOffTimer() {
        log("destroy PowerOffTimer", 1);
        if(powerOffTimer != null) {
            powerOffTimer.cancel();
            powerOffTimer = null;
        }
    }
}
