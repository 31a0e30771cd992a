/*
 * Base class for presenters that turns device events from the default EventBus into calls to
 * overridable hooks. Each instance subscribes in its constructor, and onEvent routes every known
 * event code to one hook, most of which are empty so a subclass overrides only what it needs.
 * Before the temperature, printed-count and battery hooks run, the new values are written to the
 * shared PrinterConfig singleton. Bluetooth-classic connection state is read from the
 * AbilityInterface singleton to decide whether the connect and disconnect hooks fire.
 * unregisterEvents and init stop and resume delivery.
 */
package com.huawei.cv80.printer_huawei.abroad.base;

import ability.AbilityInterface;
import ability.event.ControlMessages;
import ability.event.Messages;

import messaging.core.DeviceEvent;

import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BasePresenter {
    protected boolean active = true;
    /**
     * Taken once from the singleton at construction; the connect-success and disconnect-done
     * branches ask it whether the classic Bluetooth link is up.
     */
    protected AbilityInterface connectionManager = AbilityInterface.getInstance();

    public BasePresenter() {
        // Every instance subscribes as soon as it is built and keeps receiving events until
        // unregisterEvents is called.
        EventBus.getDefault().register(this);
    }

    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers again after unregisterEvents().
     */
    public void init() {
        // Call only after unregisterEvents, because EventBus refuses to register a subscriber that
        // is already registered.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN thread mode delivers on the Android main thread, so hooks may touch views directly.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Codes not matched below reach the empty default and are ignored.
        switch (event.getCode()) {
            case 335:
                // The payload type depends on the code, so a payload of any other class here
                // throws ClassCastException.
                ControlMessages.IndexedControl14F switchState = (ControlMessages.IndexedControl14F) event.getPayload();
                AppLogger.logError("BasePresenter", "EVENT_BTC_NOTIFY_BT_SWITCH_CHANGE: " + switchState.getIndex());
                // Only index 0 (switched off) and index 3 (switched on) reach a hook; any other
                // index, for example 1, is logged and dropped.
                if (switchState.getIndex() == 0) {
                    onBtSwitchOff();
                    return;
                } else if (switchState.getIndex() == 3) {
                    onBtSwitchOn();
                    return;
                } else {
                    return;
                }
            case 40960:
                onEnterForeground();
                return;
            case 61440:
                AppLogger.logError("BasePresenter", "ConnectionService.EVENT_FOUND_PAIRED_DEVICE");
                onPairedDeviceFound();
                return;
            case 61441:
                AppLogger.logError("BasePresenter", "ConnectionService.EVENT_CONNECT_SUCCESS");
                // onBtcConnected runs first and only when the classic link reports connected;
                // onConnectSuccess runs in every case.
                if (connectionManager.isBtcConnected()) {
                    onBtcConnected();
                }
                onConnectSuccess();
                return;
            case 61442:
                AppLogger.logError("BasePresenter", "ConnectionService.EVENT_CONNECT_FAIL");
                onConnectFail();
                return;
            case 12672:
                Messages.FlaggedPair batteryStatus = (Messages.FlaggedPair) event.getPayload();
                AppLogger.logError("BasePresenter", "EVENT_BATTERY_STATUS_CHANGE: " + batteryStatus.isFlag() + " " + batteryStatus.getNumber());
                // The pair's flag is passed as isCharging and its number as level, so a payload of
                // (true, 80) calls onBatteryStatusChanged(true, 80).
                onBatteryStatusChanged(batteryStatus.isFlag(), batteryStatus.getNumber());
                return;
            case 328:
                AppLogger.logError("BasePresenter", "EVENT_BTC_DISCONNECT_DONE");
                AppLogger.logError("BasePresenter", "BLE: " + connectionManager.isBleConnected());
                AppLogger.logError("BasePresenter", "BTC: " + connectionManager.isBtcConnected());
                AppLogger.logError("BasePresenter", "BLE State: " + AbilityInterface.getBleState());
                AppLogger.logError("BasePresenter", "BTC State: " + AbilityInterface.getBtcState());
                // The hook fires only if the classic link no longer reports connected; otherwise
                // the event ends after the state logging.
                if (!connectionManager.isBtcConnected()) {
                    onBtcDisconnected();
                    return;
                }
                return;
            case 12769:
                Messages.IndexedRequest31E1 temperature = (Messages.IndexedRequest31E1) event.getPayload();
                AppLogger.logError("BasePresenter", "EVENT_TEMPERATURE_CHANGE: " + temperature.getIndex());
                // The value is stored before the hook runs, so an override can read the new
                // temperature from PrinterConfig.
                PrinterConfig.getInstance().setTemperature(temperature.getIndex());
                onTemperatureChanged();
                return;
            case 12773:
                Messages.IndexedRequest31E5 printedCount = (Messages.IndexedRequest31E5) event.getPayload();
                AppLogger.logError("BasePresenter", "EVENT_TOTAL_PRINTED_NUMBER_CHANGE: " + printedCount.getIndex());
                // As with temperature, PrinterConfig holds the new total before
                // onTotalPrintedChanged is called.
                PrinterConfig.getInstance().setTotalPrinted(printedCount.getIndex());
                onTotalPrintedChanged();
                return;
            default:
        }
    }

    /**
     * Empty by default; subclasses override the hooks they care about.
     */
    protected void onEnterForeground() {
    }

    protected void onPairedDeviceFound() {
    }

    protected void onConnectSuccess() {
    }

    protected void onConnectFail() {
    }

    /**
     * level goes to setBatteryLevel and isCharging to setCharging. An override that skips super
     * loses these PrinterConfig updates.
     */
    protected void onBatteryStatusChanged(boolean isCharging, int level) {
        AppLogger.logError("BasePresenter", "onBatteryStatusChange: " + isCharging + " " + level);
        PrinterConfig.getInstance().setBatteryLevel(level);
        PrinterConfig.getInstance().setCharging(isCharging);
    }

    protected void onTemperatureChanged() {
    }

    protected void onTotalPrintedChanged() {
    }

    protected void onBtcConnected() {
    }

    protected void onBtSwitchOff() {
    }

    protected void onBtSwitchOn() {
    }

    protected void onBtcDisconnected() {
    }
}
