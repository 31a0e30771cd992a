package app.ble.scan;

/**
 * Plain holder: offset and length start at zero, data stays null until assigned.
 */
public class CharacteristicData {
    public int offset = 0;
    public int length = 0;
    public byte[] data = null;
}
