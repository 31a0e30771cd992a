/*
 * Wraps the Android Bluetooth LE stack for one remote GATT peripheral at a time, covering
 * scanning, connecting, service discovery, characteristic reads and chunked writes, bonded-device
 * listing and advertising. Callers run initialize first and then use scan, connect,
 * discoverServices and the read and write methods. The outcome of each asynchronous step comes
 * back through the private scan, GATT and advertise callbacks, which update shared fields and
 * forward events to whichever listeners have been set. The connection state, the open
 * BluetoothGatt, the target characteristic chosen during discovery and the writeDone and
 * advertising flags are shared between the public methods and those callbacks. Writes and
 * advertising block the caller by polling flags that the callbacks set or clear.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import app.remote.log.AppLogger;
import app.ble.scan.DeviceEntry;
import bluetooth.lite.entry.RankedEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeClass {
    /**
     * Fixed at 4, so the check in onServicesDiscovered always passes and logServices always runs.
     * That call also chooses the target characteristic.
     */
    private final int LOG_LEVEL = 4;

    private Context context = null;
    private ScanListener scanListener = null;
    private ConnectListener connectListener = null;
    private DisconnectListener disconnectListener = null;
    private MtuChangedListener mtuListener = null;
    private ServiceDiscoverListener serviceDiscoverListener = null;
    private StartAdvListener startAdvListener = null;
    private CharacteristicListener characteristicListener = null;

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeAdvertiser bluetoothAdvertiser = null;

    /**
     * Holds a BluetoothProfile state constant, or 3 once services have been discovered (see
     * setConnectionState). Callbacks and public methods both change it.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * MTU requested in connect and sent to the peripheral once the link is up. A value of 0 means
     * no MTU request is made.
     */
    private int mtuSize = 0;
    /**
     * Address of the last device given to connect. connect compares against it to decide whether
     * to reuse the existing BluetoothGatt.
     */
    private String deviceAddress = "";
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Chosen by findTargetCharacteristic during discovery, and stays null until then. writeData,
     * writeTargetData and writeToTarget all act on it.
     */
    private BluetoothGattCharacteristic targetCharacteristic = null;
    /**
     * Cleared before each characteristic write and set by onCharacteristicWrite or by a timeout.
     * It is the signal that ends the wait loop in writeCharacteristic.
     */
    private boolean writeDone = false;
    /**
     * True while an advertising start is waiting for its AdvertiseCallback. waitForAdvertising
     * polls it.
     */
    private boolean advertising = false;
    /**
     * Compared exactly against UUID.toString() in enableIndication. UUID.toString() always returns
     * the dashed hex form, so the default "Default" never matches and no descriptor is written
     * until a real UUID string is set.
     */
    private String targetUuid = "Default";

    /**
     * Standard Client Characteristic Configuration descriptor. Writing it turns on notifications
     * on the peripheral side.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothLeClass(Context c) {
        this.context = c;
    }

    private void log(String str, int level) {
        AppLogger.log("[BluetoothLeClass] " + str, level);
    }

    public void setScanListener(ScanListener l) {
        scanListener = l;
    }

    public void setConnectListener(ConnectListener l) {
        connectListener = l;
    }

    public void setDisconnectListener(DisconnectListener l) {
        disconnectListener = l;
    }

    public void setMtuListener(MtuChangedListener l) {
        mtuListener = l;
    }

    public void setServiceDiscoverListener(ServiceDiscoverListener l) {
        serviceDiscoverListener = l;
    }

    public void setStartAdvListener(StartAdvListener l) {
        startAdvListener = l;
    }

    public void setCharacteristicListener(CharacteristicListener l) {
        characteristicListener = l;
    }

    public void setTargetUuid(String uuid) {
        targetUuid = uuid;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Returns false if either the BluetoothManager or the adapter cannot be obtained. Most other
     * methods check bluetoothAdapter and do nothing, or return false, until this succeeds.
     */
    public boolean initialize() {
        boolean result = true;
        // The manager is cached across calls, but the adapter is fetched again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                log("ERROR! Unable to initialize BluetoothManager.", 0);
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            log("ERROR! unable to obtain a BluetoothAdapter.", 0);
            result = false;
        }

        return result;
    }

    /**
     * Scan, advertising and connection are torn down before the adapter is cleared, because scan
     * and disconnect both depend on bluetoothAdapter being non-null. disconnect also reports
     * STATE_DISCONNECTED to the disconnect listener.
     */
    public void close() {
        log("Deinit BLE", 2);
        scan(false);
        stopAdvertising();
        disconnect();

        bluetoothManager = null;
        bluetoothAdapter = null;
        mtuSize = 0;
        deviceAddress = "";
        bluetoothGatt = null;
    }

    public boolean isBluetoothEnabled() {
        boolean isBtSwitchStatus = false;

        if (this.bluetoothAdapter == null) {
            log("ERROR! the mBluetoothAdapter is null for get BT status", 0);
        } else {
            int s = this.bluetoothAdapter.getState();
            log("isBtSwitchStatus in ble " + s, 1);
            // STATE_TURNING_OFF also counts as enabled. Only STATE_ON and STATE_TURNING_OFF return
            // true, and a null adapter returns false.
            if (s == BluetoothAdapter.STATE_ON || s == BluetoothAdapter.STATE_TURNING_OFF) {
                isBtSwitchStatus = true;
            }
        }

        return isBtSwitchStatus;
    }

    /**
     * Returns false only when the adapter or the LE scanner is unavailable. Results arrive later
     * through scanCallback, one DeviceEntry per advertisement.
     */
    public boolean scan(boolean enable) {
        boolean result = true;

        if (this.bluetoothAdapter == null) {
            log("ERROR!!! mBluetoothAdapter is null", 0);
            result = false;
        } else {
            final BluetoothLeScanner btScanner = this.bluetoothAdapter.getBluetoothLeScanner();
            if (btScanner == null) {
                log("ERROR!!! failed to get BLE scanner", 0);
                result = false;
            } else {
                if (enable) {
                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
                    // A single filter built with no criteria, so every advertising device is
                    // reported.
                    filters.add(new ScanFilter.Builder().build());
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    log("startScan with low SCAN_MODE_LOW_LATENCY====================", 4);
                    btScanner.startScan(filters, settings, scanCallback);
                } else {
                    log("scanLeDevice_Stop==========================================", 4);
                    // Stopping has to pass the same scanCallback instance that started the scan.
                    btScanner.stopScan(scanCallback);
                }
            }
        }

        return result;
    }

    /**
     * Returns true when a connection attempt has been started, not when the link is up. The
     * connected event arrives later through gattCallback. The mtu is stored here and requested
     * only after the connection succeeds.
     */
    public boolean connect(String address, int mtu) {
        boolean result = true;

        if (this.bluetoothAdapter == null || address == null) {
            log("ERROR: BluetoothAdapter not initialized or unspecified address.", 0);
            result = false;
        } else {
            // The mtu is stored before the attempt even if the attempt fails.
            // onConnectionStateChange reads it when the link comes up.
            this.mtuSize = mtu;
            // Previously connected device. Try to reconnect.
            if (this.deviceAddress != null && address.equals(this.deviceAddress) && this.bluetoothGatt != null) {
                log("Trying to use an existing mBluetoothGatt for connection.", 3);
                if (this.bluetoothGatt.connect()) {
                    log("BLE connected", 3);
                    setConnectionState(BluetoothProfile.STATE_CONNECTING);
                } else {
                    log("BLE connect fail", 0);
                    result = false;
                }
            } else {
                // Any earlier BluetoothGatt is disconnected and closed before a new one is
                // created, so only one client instance is ever held in bluetoothGatt.
                final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    log("Device not found.  Unable to connect.", 1);
                    result = false;
                } else {
                    if (this.bluetoothGatt != null) {
                        this.bluetoothGatt.disconnect();
                        this.bluetoothGatt.close();
                    }
                    // We want to directly connect to the device, so we are setting the autoConnect
                    // parameter to false.
                    this.bluetoothGatt = device.connectGatt(this.context, false, this.gattCallback);
                    log("Trying to create a new connection: " + this.bluetoothGatt, 3);
                    // The address is recorded only on this path. A later connect to the same
                    // address then takes the reuse branch above, as long as bluetoothGatt is still
                    // open.
                    this.deviceAddress = address;
                    setConnectionState(BluetoothProfile.STATE_CONNECTING);
                }
            }
        }

        return result;
    }

    /**
     * Both branches report STATE_DISCONNECTED through setConnectionState, which calls the
     * disconnect listener. The first branch does so even when nothing was connected.
     */
    public void disconnect() {
        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            log("BluetoothAdapter not initialized, change connection state directly", 1);
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        } else {
            // close() below unregisters the callback, so the state is reported here
            if (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            }
            log("Do BLE GATT disconnect() and close()", 1);
            this.bluetoothGatt.disconnect();
            if (this.bluetoothGatt != null) {
                this.bluetoothGatt.close();
                this.bluetoothGatt = null;
            }
        }
    }

    /**
     * Returns whether discovery was started. The results arrive in onServicesDiscovered, which
     * also selects the target characteristic.
     */
    public boolean discoverServices() {
        boolean result = false;
        if (this.bluetoothGatt == null) {
            log("Error mBluetoothGatt is null", 0);
        } else {
            result = this.bluetoothGatt.discoverServices();
        }
        return result;
    }

    /**
     * Returns null when no GATT client exists. Otherwise it returns the services cached by the
     * last discovery.
     */
    public List<BluetoothGattService> getServices() {
        List<BluetoothGattService> gattServices = null;

        if (this.bluetoothGatt == null) {
            log("ERROR!! mBluetoothGatt is null ", 0);
        } else {
            gattServices = this.bluetoothGatt.getServices();
        }

        return gattServices;
    }

    /**
     * Blocks until the start callback arrives or about 3 s pass. Returns true if the adapter is
     * disabled, because result is never cleared on that branch. Returns false when no advertiser
     * exists or the builder rejects the data. The final start outcome reaches startAdvListener as
     * 0, -121 or -1. bluetoothAdapter must be non-null before this is called.
     */
    public boolean startAdvertising(boolean includeDeviceName, UUID service, int manuId, byte[] manuData) {
        boolean result = true;
        // Waits for any earlier start callback still pending, so two starts do not overlap on the
        // shared callback.
        waitForAdvertising();

        if (this.bluetoothAdvertiser != null) {
            log("already advertising, stop it first", 1);
            stopAdvertising();
        }

        this.bluetoothAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        if (!this.bluetoothAdapter.isEnabled()) {
            log("Bluetooth disabled", 1);
        } else if (this.bluetoothAdvertiser == null) {
            log("BLE advertising not support!!!", 0);
            result = false;
        } else {
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .build();

            try {
                AdvertiseData advertiseData = new AdvertiseData.Builder()
                        .setIncludeDeviceName(includeDeviceName)
                        .addServiceUuid(new ParcelUuid(service))
                        .addManufacturerData(manuId, manuData)
                        .build();

                if (this.bluetoothAdvertiser != null) {
                    // The flag is raised before the start call, so the advertise callback clears
                    // it even if it fires straight away.
                    this.advertising = true;
                    this.bluetoothAdvertiser.startAdvertising(settings, advertiseData, this.advertiseCallback);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
            // Blocks the caller until onStartSuccess or onStartFailure clears the flag, or the
            // roughly 3 s limit in waitForAdvertising forces it.
            waitForAdvertising();
        }

        return result;
    }

    /**
     * Does nothing when no advertiser is held. Otherwise it stops advertising with the same
     * callback, pauses 10 ms and drops the advertiser, so the next startAdvertising fetches a new
     * one.
     */
    public void stopAdvertising() {
        if (this.bluetoothAdvertiser != null) {
            this.advertising = true;
            this.bluetoothAdvertiser.stopAdvertising(this.advertiseCallback);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                log("ERROR get InterruptedException", 1);
                e.printStackTrace();
            }
            this.bluetoothAdvertiser = null;
            this.advertising = false;
        }
    }

    /**
     * Splits data into 21-byte packets and writes them in order, each one waiting for its write
     * callback. For example, 50 bytes gives 50 / 21 = 2 full packets and 50 % 21 = 8 left over, so
     * three writes of 21, 21 and 8 bytes are made. 42 bytes gives exactly two writes. An empty
     * array makes no writes and returns true. The loop stops at the first failed packet.
     */
    public boolean writeData(byte[] data) {
        boolean result = true;
        int MAX_PACKET_SIZE = 21;
        int needTransByte = (data.length) / MAX_PACKET_SIZE;
        int lastFlieSize = (data.length) % MAX_PACKET_SIZE;
        int toalTransTime = 0;
        byte[] mInfoByteData;
        log("write total size " + data.length + " need trans " + needTransByte + " last file size " + lastFlieSize, 4);

        // if lastFileSize != 0 , add a new transaction for the last packet
        if (lastFlieSize != 0) {
            toalTransTime = needTransByte + 1;
            log("write add 1 times for last file size", 4);
        } else {
            toalTransTime = needTransByte;
        }

        for (int index = 0; index < toalTransTime; index++) {
            log("start " + index + " toalTransTime " + toalTransTime, 4);
            // Only the final pass copies the shorter remainder. Every other pass copies a full 21
            // bytes starting at index * 21.
            if ((lastFlieSize != 0) && (index == (toalTransTime - 1))) {
                mInfoByteData = new byte[lastFlieSize];
                System.arraycopy(data, (index * MAX_PACKET_SIZE), mInfoByteData, 0, lastFlieSize);
            } else {
                // normal case.
                mInfoByteData = new byte[MAX_PACKET_SIZE];
                System.arraycopy(data, (index * MAX_PACKET_SIZE), mInfoByteData, 0, MAX_PACKET_SIZE);
            }

            result = writeTargetData(mInfoByteData);
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * Writes one packet to the characteristic chosen during discovery, with a 30000 ms limit.
     * Discovery must have run first so that targetCharacteristic is set.
     */
    public boolean writeTargetData(byte[] oneByteData) {
        boolean result = true;
        result = writeCharacteristic(oneByteData, this.targetCharacteristic, 30000);
        return result;
    }

    /**
     * Synchronous wrapper over the asynchronous GATT write. It queues the write, then polls
     * writeDone every 30 ms until onCharacteristicWrite sets it, or until timeout milliseconds
     * pass. It returns true only when the callback arrives in time, and false when not
     * initialized, when the value or write request is rejected, or on timeout.
     */
    public boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic characteristic, int timeout) {
        boolean result = false;

        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            log("BluetoothAdapter not initialized", 1);
        } else {
            if (!characteristic.setValue(data)) {
                log("Set characteristic value failed!!", 0);
            } else {
                long startTime = System.currentTimeMillis();
                // Cleared before the request is queued, so a callback from this write is not
                // missed, and a flag left over from an earlier write does not end this wait early.
                this.writeDone = false;
                log("Write GATT characteristic: " + characteristic.getUuid().toString(), 4);
                if (!this.bluetoothGatt.writeCharacteristic(characteristic)) {
                    log("GATT write characteristic failed!!", 0);
                    this.writeDone = true;
                } else {
                    do {
                        if (this.writeDone) {
                            result = true;
                            log("Send write GATT characteristic done", 4);
                            break;
                        }
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            log("ERROR get InterruptedException", 0);
                            e.printStackTrace();
                        }

                        // Checked after each sleep, so the actual wait can run up to about 30 ms
                        // past timeout.
                        if ((System.currentTimeMillis() - startTime) > timeout) {
                            log("ERROR!! write characteristic timeout: " + timeout, 0);
                            this.writeDone = true;
                            break;
                        }
                    } while (true);
                }
            }
        }

        return result;
    }

    /**
     * Starts an asynchronous read of the characteristic chosen during discovery. Its value arrives
     * through onCharacteristicRead on the characteristic listener.
     */
    public boolean writeToTarget() {
        return readCharacteristic(this.targetCharacteristic);
    }

    /**
     * Does not wait. The result comes later through onCharacteristicRead on the listener.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result = false;

        if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            log("BluetoothAdapter not initialized", 1);
        } else {
            log("Read GATT characteristic: " + characteristic.getUuid().toString(), 4);
            if (!this.bluetoothGatt.readCharacteristic(characteristic)) {
                log("GATT read characteristic failed!!", 0);
            } else {
                log("Send read GATT characteristic done", 4);
                result = true;
            }
        }

        return result;
    }

    /**
     * Every notify helper logs a warning and drops the event when its listener is unset, so events
     * are never queued for a listener set later.
     */
    private void notifyScanResult(DeviceEntry entry) {
        if (this.scanListener == null) {
            log("WARNING: OnScanListener is NULL", 0);
        } else {
            this.scanListener.onScanResult(entry);
        }

    }

    private void notifyConnected() {
        if (this.connectListener == null) {
            log("WARNING: OnConnectListener is NULL", 0);
        } else {
            this.connectListener.onConnected();
        }

    }

    private void notifyDisconnected() {
        if (this.disconnectListener == null) {
            log("WARNING: OnDisconnectListener is NULL", 0);
        } else {
            this.disconnectListener.onDisconnected();
        }

    }

    private void notifyMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (this.mtuListener == null) {
            log("WARNING: OnMtuChangedListener is NULL", 0);
        } else {
            this.mtuListener.onMtuChanged(gatt, mtu, status);
        }
    }

    private void notifyServicesDiscovered() {
        if (this.serviceDiscoverListener == null) {
            log("WARNING: OnServiceDiscoverListener is NULL", 0);
        } else {
            this.serviceDiscoverListener.onServicesDiscovered();
        }
    }

    /**
     * Stores the new state and then calls the matching listener. Connecting states only update the
     * field. The value 3 is used to mean services discovered, so getConnectionState returns 3
     * after a successful discovery.
     */
    private void setConnectionState(int connectivity) {
        this.connectionState = connectivity;
        switch (connectivity) {
            case BluetoothProfile.STATE_CONNECTED:
                notifyConnected();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                notifyDisconnected();
                break;
            case 3: // services discovered
                notifyServicesDiscovered();
                break;
            default:
                break;
        }
    }

    private void notifyAdvStarted(int result) {
        if (this.startAdvListener == null) {
            log("WARNING: OnStartAdvListener is NULL", 0);
        } else {
            this.startAdvListener.onStartAdvResult(result);
        }
    }

    /**
     * Only MTUs from 23 to 517 are sent. Anything outside that range, or an SDK below 21, returns
     * false without a request. A false return is only logged by the caller.
     */
    @TargetApi(21)
    private boolean requestMtu(int mtu) {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= 21) {
            if (mtu >= 23 && mtu <= 517) {
                ret = this.bluetoothGatt.requestMtu(mtu);
            } else {
                log("Invalid MTU value: " + mtu, 0);
            }
        }

        return ret;
    }

    /**
     * A characteristic that has both WRITE and READ becomes the target. Because this runs for
     * every characteristic in discovery order, the last matching one wins. Any characteristic with
     * NOTIFY or INDICATE gets local notifications turned on, and enableIndication may also write
     * its descriptor.
     */
    private void findTargetCharacteristic(int property, BluetoothGattCharacteristic characteristic) {

        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 &&
                (property & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            log("Find Target Characteristic: " + characteristic.getUuid().toString(), 1);
            this.targetCharacteristic = characteristic;
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0 ||
                (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            boolean ret = this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
            log("setCharacteristicNotification result: " + ret, 4);

            enableIndication(characteristic);
        }
    }

    /**
     * Logs every service, characteristic and descriptor. It also calls findTargetCharacteristic
     * for each characteristic, so the target selection and notification setup happen only when
     * this method runs.
     */
    private void logServices(List<BluetoothGattService> gattServices) {

        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                log("-->service type: " + GattFormatter.formatServiceType(gattService.getType()), 4);
                log("-->includedServices size: " + gattService.getIncludedServices().size(), 4);
                log("-->service uuid: " + gattService.getUuid().toString(), 4);

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    log("---->char uuid: " + gattCharacteristic.getUuid().toString(), 4);

                    log("---->char permission: " + GattFormatter.formatPermissions(gattCharacteristic.getPermissions()), 4);

                    int property = gattCharacteristic.getProperties();
                    log("---->char property: " + GattFormatter.formatProperties(property), 4);

                    findTargetCharacteristic(property, gattCharacteristic);

                    byte[] data = gattCharacteristic.getValue();
                    if (data != null && data.length > 0) {
                        // Values are logged by decoding the raw bytes with the platform default
                        // charset, so binary values may print as unreadable text.
                        log("---->char value: " + new String(data), 4);
                    }

                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                    log("---->gattDescriptors size: " + descriptors.size(), 4);

                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        log("-------->desc uuid: " + descriptor.getUuid().toString(), 4);
                        log("-------->desc permission: " + GattFormatter.formatDescriptorPermissions(descriptor.getPermissions()), 4);
                        data = descriptor.getValue();
                        if (data != null && data.length > 0) {
                            log("-------->desc value: " + new String(data), 4);
                        }
                    }
                }
            }
        }

    }

    /**
     * Writes the enable-notification value into the client configuration descriptor, but only for
     * the characteristic whose UUID string equals targetUuid. Characteristics without that
     * descriptor are skipped.
     */
    private void enableIndication(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);

        if (descriptor != null) {
            if (characteristic.getUuid().toString().equals(targetUuid)) {
                log("write indicate config to descriptor: " + descriptor, 3);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean ret = this.bluetoothGatt.writeDescriptor(descriptor);
                log("write descriptor result: " + ret, 2);
            }
        }

    }

    /**
     * Returns null when the adapter is not initialized. Otherwise it returns a list, possibly
     * empty, of devices whose bond state is BOND_BONDED, each with its name and address.
     */
    public List<RankedEntry> getBondedDevices() {
        List<RankedEntry> list = null;
        if (this.bluetoothAdapter == null) {
            list = null;
        } else {
            list = new ArrayList<RankedEntry>();
            Set<BluetoothDevice> devices = this.bluetoothAdapter.getBondedDevices();
            log("bonded device number: " + devices.size(), 2);

            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    log("check bonded device: " + device.getName() + " [" + device.getAddress() + "]" + ", bond state = " + device.getBondState(), 2);
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        list.add(new RankedEntry(device.getName(), device.getAddress()));
                    }
                }
            }
        }

        return (list);
    }

    /**
     * Polls every 10 ms. After 301 polls, about 3 s, it logs a warning and clears the flag itself,
     * and the loop ends on the next check.
     */
    private void waitForAdvertising() {
        int waitAdv = 0;
        while (this.advertising) {
            try {
                Thread.sleep(10);
                waitAdv++;
                if (waitAdv > 300) {
                    log("WARNING: Cannot get advertising done callback", 0);
                    this.advertising = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each scan hit into a DeviceEntry and passes it to the scan listener. RSSI goes into
     * priority, and the parsed advertisement goes into profile only when a scan record is present.
     */
    private ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    log("onScanResult get device: " + btDevice.getName() + " mac address : " + btDevice.getAddress(), 4);
                    DeviceEntry entry = new DeviceEntry();
                    entry.name = btDevice.getName();
                    entry.address = btDevice.getAddress();
                    entry.priority = result.getRssi();
                    if (result.getScanRecord() != null) {
                        entry.profile = AdvParser.parseAdvData(result.getScanRecord().getBytes());
                    }
                    notifyScanResult(entry);
                }
            };

    /**
     * Receives every event for the GATT client created in connect. It updates bluetoothGatt,
     * connectionState and writeDone and forwards events to the listeners.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        log("Connected to GATT server.", 1);
                        // The client reported by the stack replaces the stored one before
                        // listeners are told about the connection.
                        bluetoothGatt = gatt;
                        setConnectionState(BluetoothProfile.STATE_CONNECTED);

                        // After connect, request the MTU (Android 5.0 and above)
                        if (mtuSize > 0) {
                            boolean ret = requestMtu(mtuSize);
                            log("Set MTU size to " + mtuSize + " result: " + ret, 1);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        log("Disconnected from GATT server.", 1);
                        // Listeners are told first, then the client is closed and cleared, so the
                        // next connect builds a new one instead of reusing it.
                        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        if (bluetoothGatt != null) {
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                        }
                    } else {
                        log("Warning!! onConnectionStateChange not handled state: " + newState, 1);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    log("onServicesDiscovered status: " + status, 3);
                    if (status == gatt.GATT_SUCCESS) {
                        // Reads the discovered services through getServices, which uses the stored
                        // bluetoothGatt rather than the gatt argument.
                        List<BluetoothGattService> gattServices = getServices();

                        if (LOG_LEVEL == 4) {
                            logServices(gattServices);    // for debug only
                        }

                        // Marks discovery complete, which calls the service discover listener. By
                        // this point logServices has already chosen the target characteristic.
                        setConnectionState(3);
                    } else {
                        // A failed discovery drops the connection entirely. disconnect reports
                        // STATE_DISCONNECTED and closes the client.
                        disconnect();
                        log("WARNING!!! onServicesDiscovered received: " + status + ", close connection", 1);
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    log("onMtuChanged: MTU " + mtu + ", status: " + status, 1);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Set MTU failed.", 0);
                    }
                    if (mtu != mtuSize) {
                        log("Warning: Target MTU is " + mtuSize + ", not " + mtu, 1);
                    }
                    // The listener is called whether or not the request succeeded, and receives
                    // the MTU and status exactly as reported.
                    notifyMtuChanged(gatt, mtu, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] data = characteristic.getValue();
                        log("onCharRead " + gatt.getDevice().getName()
                                + " - "
                                + characteristic.getUuid().toString()
                                + ", status: \n"
                                + status + " -> " + "\r\n"
                                + new String(data), 4);
                    }

                    // Forwarded for every status, so the listener must check status itself. Only
                    // successful reads are logged.
                    characteristicListener.onCharacteristicRead(gatt, characteristic, status);
                }


                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    byte[] data = characteristic.getValue();
                    log("onCharWrite " + gatt.getDevice().getName()
                            + " - "
                            + characteristic.getUuid().toString()
                            + ", status: \n"
                            + status + " -> " + "\r\n"
                            + new String(data), 4);

                    // Setting this ends the wait in writeCharacteristic. The status is not checked
                    // here and is passed to the listener along with the characteristic.
                    writeDone = true;
                    characteristicListener.onCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Delivers notifications and indications enabled during discovery.
                    characteristicListener.onCharacteristicChanged(gatt, characteristic);
                }
            };

    /**
     * Clears the advertising flag that startAdvertising waits on, then reports the outcome.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            log("AdvertiseCallback onStartSuccess!", 0);
            advertising = false;
            notifyAdvStarted(0);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            log("AdvertiseCallback onStartFailure: " + errorCode, 0);
            advertising = false;
            // Maps start results to listener codes. Success and ADVERTISE_FAILED_ALREADY_STARTED
            // both give 0, too many advertisers and internal errors give -121, and any other code
            // gives -1.
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    notifyAdvStarted(-121);
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    notifyAdvStarted(0);
                    break;
                default:
                    notifyAdvStarted(-1);
                    break;
            }
        }
    };

    /**
     * Called when the GATT link reaches STATE_CONNECTED.
     */
    public interface ConnectListener {
        void onConnected();
    }

    /**
     * Receives 0 when advertising is running, or a negative code when it failed.
     */
    public interface StartAdvListener {
        void onStartAdvResult(int result);
    }

    /**
     * Receives one entry for each scan result.
     */
    public interface ScanListener {
        void onScanResult(DeviceEntry scanRecord);
    }

    /**
     * Called on every STATE_DISCONNECTED update, including one made by disconnect or close when
     * nothing was connected.
     */
    public interface DisconnectListener {
        void onDisconnected();
    }

    /**
     * Receives the MTU and GATT status from the stack, including failures.
     */
    public interface MtuChangedListener {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    /**
     * Called after a successful discovery, once the target characteristic has been chosen.
     */
    public interface ServiceDiscoverListener {
        void onServicesDiscovered();
    }

    /**
     * Must be set before any read, write or notification arrives, because the GATT callbacks call
     * it without a null check.
     */
    public interface CharacteristicListener {
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

}
