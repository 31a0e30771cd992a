/*
 * Decodes a BLE advertising payload, a run of length-type-value records, into a DeviceProfile.
 * parseAdvData walks the records through slice, so reads at or past the end yield zero-filled
 * bytes instead of throwing. Only UUID, name and manufacturer records fill the profile.
 */
package app.ble;

import app.remote.log.AppLogger;
import app.ble.scan.CharacteristicData;
import app.ble.scan.DeviceProfile;

import java.util.Arrays;

public class AdvParser {
    /**
     * Always returns size bytes, and any bytes not copied stay zero. For example, 5 bytes of data
     * with offset 3 and size 4 give two copied bytes, then two zeros.
     */
    private static byte[] slice(byte[] data, int offset, int size) {
        byte[] result = new byte[size];
        if (offset >= 0 && offset < data.length) {
            System.arraycopy(data, offset, result, 0, Math.min(size, data.length - offset));
        }
        return result;
    }

    public static DeviceProfile parseAdvData(byte[] data) {
        int index = 0;
        boolean end = false;
        DeviceProfile profile = new DeviceProfile();
        while(!end) {
            // The length byte counts the type byte plus the data but not itself. A zero length
            // ends the walk.
            int fieldLen = AppLogger.bytesToInt(slice(data, index, 1));
            if (fieldLen == 0) {
                end = true;
                break;
            }
            CharacteristicData entry = new CharacteristicData();
            entry.length = fieldLen;
            entry.type = AppLogger.bytesToInt(slice(data, index + 1, 1));
            entry.data = slice(data, index + 1 + 1, fieldLen - 1);
            if (entry.type == 0x7) {
                // uuid
                if (entry.data.length >= 16) {
                    String str = AppLogger.toHexReversed(entry.data, 0, entry.data.length);
                    String uuid = str.substring(0, 8) + "-" + str.substring(8, 12) + "-"
                        + str.substring(12, 16) + "-" + str.substring(16, 20) + "-"
                        + str.substring(20, 32);
                    profile.uuid = uuid;
                }
            } else if (entry.type == 0x9) {
                // device name
                profile.name = new String(entry.data);
            } else if (entry.type == 0xFF) {
                // Needs 7 bytes, with byte 5 split by countBits into widths 5 and 3 and byte 6
                // supplying four single-bit flags. Shorter data leaves these fields unset.
                if (entry.data.length >= 7) {
                    profile.manufacturerId = Arrays.copyOfRange(entry.data, 0, 2);
                    profile.productId = Arrays.copyOfRange(entry.data, 2, 4);
                    profile.deviceType = entry.data[4];
                    profile.lowBits = AppLogger.countBits(entry.data[5], 0, 5);
                    profile.highBits = AppLogger.countBits(entry.data[5], 5, 3);
                    profile.flag0 = AppLogger.countBits(entry.data[6], 0, 1) > 0;
                    profile.flag1 = AppLogger.countBits(entry.data[6], 1, 1) > 0;
                    profile.flag2 = AppLogger.countBits(entry.data[6], 2, 1) > 0;
                    profile.flag3 = AppLogger.countBits(entry.data[6], 3, 1) > 0;
                }
            }
            // Skips the length byte and the fieldLen bytes it covers, so record 02 01 06 at index
            // 0 moves index to 3.
            index += fieldLen + 1;
        }
        return profile;
    }
}
