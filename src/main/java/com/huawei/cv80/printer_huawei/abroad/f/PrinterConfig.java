/*
 * Singleton holding the printer's details and status, with the field initial values in force until
 * setters replace them. savePairedDevice and clearPairedDevice keep three places in step: the
 * current deviceName and deviceAddress here, the sets in PairedDevices, and the bleDeviceName and
 * bleDeviceAddr string sets in the SharedPreferences file named by the caller.
 * sendDisconnectCommands and unbond only build request objects and pass them to the shared
 * AbilityInterface; they change no field here.
 */
package com.huawei.cv80.printer_huawei.abroad.f;

import ability.AbilityInterface;
import ability.event.ControlMessages;
import ability.event.Messages;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

public class PrinterConfig {
    private String productName = "Example Printer";
    private String softwareVersion = "1.0.0.120";
    private String hardwareVersion = "00.0800";
    private String serialNumber = "";
    private String protocolVersion = "00.0800";
    private String alias = "";

    /**
     * clearPairedDevice resets deviceName and deviceAddress to empty strings, not back to these
     * initial values.
     */
    private String deviceName = "Printer-XXXXXX";
    private String deviceAddress = "";
    private int totalPrinted = 0;
    private int batteryLevel = 5;
    private int temperature = 0;
    private boolean charging = false;

    private static PrinterConfig instance = null;

    private PrinterConfig(){}

    /**
     * Created lazily on first call; every caller, including savePairedDevice on its own instance,
     * reaches this same object.
     */
    public static PrinterConfig getInstance() {
        if (instance == null) {
            instance = new PrinterConfig();
        }

        return instance;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getTotalPrinted() {
        return totalPrinted;
    }

    public void setTotalPrinted(int totalPrinted) {
        this.totalPrinted = totalPrinted;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * ABLE_PREF names the SharedPreferences file, opened in private mode. The new device becomes
     * the current one and joins PairedDevices before anything is written, so the stored sets
     * include it.
     */
    public void savePairedDevice(Application application, String ABLE_PREF, String name, String address){
        AppLogger.logWarn("SavePairedDevice", ""+name);

        PrinterConfig.getInstance().setDeviceAddress(address);
        PrinterConfig.getInstance().setDeviceName(name);

        PairedDevices.getInstance().addDevice(name, address); // save new device to set of devices

        SharedPreferences app_settings = application.getSharedPreferences(ABLE_PREF,Context.MODE_PRIVATE); // save to preference
        SharedPreferences.Editor saveDeviceName = app_settings.edit();
        // The key is removed and then rewritten with the whole current set, so afterwards it
        // matches PairedDevices.getNames(); e.g. with {P1} stored and P2 saved, the key holds {P1,
        // P2}, and saving P1 again leaves it {P1, P2}.
        saveDeviceName.remove("bleDeviceName").apply();
        saveDeviceName.putStringSet("bleDeviceName", PairedDevices.getInstance().getNames()).apply();

        SharedPreferences.Editor saveDeviceAddr = app_settings.edit();
        // The addresses key is handled the same way through a second editor.
        saveDeviceAddr.remove("bleDeviceAddr").apply();
        saveDeviceAddr.putStringSet("bleDeviceAddr", PairedDevices.getInstance().getAddresses()).apply();
    }

    public void clearPairedDevice(Application application, String ABLE_PREF){
        AppLogger.logWarn("ClearPairedDevice", "");
        // The current name and address are removed from PairedDevices before being blanked;
        // swapping these steps would make removeDevice look for empty strings and leave the real
        // entries in place.
        PairedDevices.getInstance().removeDevice(getDeviceName(),
                getDeviceAddress());
        setDeviceAddress("");
        setDeviceName("");

        SharedPreferences app_settings = application.getSharedPreferences(ABLE_PREF,Context.MODE_PRIVATE);
        SharedPreferences.Editor saveDeviceName = app_settings.edit();
        // The preferences are rewritten from the remaining sets, so clearing the only device
        // leaves both keys holding empty sets.
        saveDeviceName.remove("bleDeviceName").apply();
        saveDeviceName.putStringSet("bleDeviceName", PairedDevices.getInstance().getNames()).apply();
        SharedPreferences.Editor saveDeviceAddr = app_settings.edit();
        saveDeviceAddr.remove("bleDeviceAddr").apply();
        saveDeviceAddr.putStringSet("bleDeviceAddr", PairedDevices.getInstance().getAddresses()).apply();
    }

    /**
     * Sends the BLE disconnect request first, then the BTC disconnect request, both through the
     * shared AbilityInterface, which returns both links to their initial state.
     */
    public void sendDisconnectCommands(){
        ControlMessages.EmptyControl27 bleDisconnect = new ControlMessages.EmptyControl27();
        AbilityInterface.getInstance().sendRequest(bleDisconnect);
        ControlMessages.EmptyControl47 btcDisconnect = new ControlMessages.EmptyControl47();
        AbilityInterface.getInstance().sendRequest(btcDisconnect);
    }

    /**
     * The second request is built with the current device name; after clearPairedDevice that name
     * is an empty string, so calling unbond first is what keeps the real name in the request.
     */
    public void unbond(){
        AppLogger.logError("Printer", "Unbond: " + getDeviceName());
        // Built with no arguments, so this request carries no device name.
        Messages.EmptyPayload3021 unbondCommand = new Messages.EmptyPayload3021();
        AbilityInterface.getInstance().sendRequest(unbondCommand);
        ControlMessages.LabelControl48 unbondCommandAN = new ControlMessages.LabelControl48(getDeviceName());
        AbilityInterface.getInstance().sendRequest(unbondCommandAN);
    }
}
