/*
 * Three public mask formatters each pass two parallel arrays, platform flag constants and their
 * labels in the same order, to one shared helper. The helper tests the mask against every constant
 * and joins the labels of the matches. The service type is not a mask, so it gets its own two-way
 * mapping.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * Names the GATT service type and the permission and property bits of characteristics and
 * descriptors, for log lines.
 */
public class GattFormatter {

    public static String formatServiceType(int type) {
        // Any value other than the primary constant, unknown values included, prints as SECONDARY.
        return type == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
    }

    public static String formatPermissions(int permissions) {
        return names(permissions, new int[]{BluetoothGattCharacteristic.PERMISSION_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED},
                new String[]{"READ", "READ_ENCRYPTED", "WRITE", "WRITE_ENCRYPTED"});
    }

    public static String formatProperties(int properties) {
        return names(properties, new int[]{BluetoothGattCharacteristic.PROPERTY_BROADCAST,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_INDICATE},
                new String[]{"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE"});
    }

    public static String formatDescriptorPermissions(int permissions) {
        return names(permissions, new int[]{BluetoothGattDescriptor.PERMISSION_READ,
                BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED,
                BluetoothGattDescriptor.PERMISSION_WRITE,
                BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED},
                new String[]{"READ", "READ_ENCRYPTED", "WRITE", "WRITE_ENCRYPTED"});
    }

    /**
     * flags and labels must have the same length and matching order, since labels[i] names
     * flags[i]. Bits that appear in no entry of flags are ignored.
     */
    private static String names(int bits, int[] flags, String[] labels) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            if ((bits & flags[i]) != 0) {
                // The separator goes before every label but the first, and labels come in table
                // order, not bit order. For example, a property mask with the notify and read bits
                // set yields READ|NOTIFY.
                text.append(text.length() == 0 ? "" : "|").append(labels[i]);
            }
        }
        // A mask with none of the listed bits, including 0, gives NONE rather than an empty
        // string.
        return text.length() == 0 ? "NONE" : text.toString();
    }
}
