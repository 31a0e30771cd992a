package app.ble.scan;

/**
 * New profiles hold "Default" name and address, -1 status, bond state and rssi, all flags false.
 */
public class DeviceProfile {
    public String deviceName = "Default";
    public String deviceAddress = "Default";
    public byte[] key = new byte[2];
    public byte[] token = new byte[2];
    public byte status = -1;
    public int bondState = -1;
    public int rssi = -1;
    public boolean paired = false;
    public boolean connected = false;
    public boolean encrypted = false;
    public boolean trusted = false;
}
