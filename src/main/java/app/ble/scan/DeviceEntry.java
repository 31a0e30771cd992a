/*
 * Holds a device name, address, profile and priority, and orders entries by priority.
 */
package app.ble.scan;

public class DeviceEntry implements Comparable {
    public String name = null;
    public String address = null;
    public DeviceProfile profile = null;
    public int priority = 0;

    @Override
    public int compareTo(Object i) {
        return compareRank((DeviceEntry) i);
    }

    // Higher priority sorts first
    public int compareRank(DeviceEntry other) {
        // Example: this 5, other 2 gives -3.
        return other.priority - priority;
    }
}
