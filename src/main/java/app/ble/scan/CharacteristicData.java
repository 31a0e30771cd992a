package app.ble.scan;

/**
 * Plain holder: type and length start at zero, data stays null until assigned.
 */
public class CharacteristicData {
    public int type = 0;
    public int length = 0;
    public byte[] data = null;
}
