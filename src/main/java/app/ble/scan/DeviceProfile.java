package app.ble.scan;

/**
 * New profiles hold "Default" name and uuid, -1 device type and bit fields, all flags false.
 */
public class DeviceProfile {
    public String name = "Default";
    public String uuid = "Default";
    public byte[] manufacturerId = new byte[2];
    public byte[] productId = new byte[2];
    public byte deviceType = -1;
    public int lowBits = -1;
    public int highBits = -1;
    public boolean flag0 = false;
    public boolean flag1 = false;
    public boolean flag2 = false;
    public boolean flag3 = false;
}
