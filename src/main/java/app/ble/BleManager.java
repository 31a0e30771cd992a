/*
 * Wraps a BluetoothLeClass instance to scan, connect, advertise and exchange framed data with one
 * GATT peer. The constructor registers internal callbacks on that instance, and those callbacks
 * forward results to whichever public listeners are set later. sendCommand writes a command,
 * triggers characteristic reads and polls readDataReady while the read callback appends chunks to
 * commandBuffer. Indications are appended to eventBuffer and cut into frames for the
 * EventListener, and each buffer keeps partial frames between callbacks under its own
 * SemaphoreLock. While advertising, a one-shot timer restarts advertising after 4200 ms and
 * re-arms itself, driven by advMode.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.remote.log.AppLogger;
import app.remote.lite.ble.frame.CommandFrame;
import app.remote.lite.ble.frame.EventFrame;
import app.remote.lite.ble.frame.ResponseFrame;
import app.ble.scan.DeviceEntry;
import bluetooth.lite.entry.RankedEntry;
import app.util.sync.SemaphoreLock;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Two entry points: this one uses the fixed service UUID and delegates to the two-argument form,
 * which registers every internal gatt callback.
 */
public class BleManager {
    public BleManager(Context context) {
        this(context, "0000200b-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Listeners are registered before the UUID is settled. A null serviceUuid falls back to the
     * fixed default, and the final value goes to setTargetUuid and is later matched by
     * handleIndicate.
     */
    public BleManager(Context context, String serviceUuid) {
        this.context = context;
        gatt = new BluetoothLeClass(this.context);
        gatt.setConnectListener(connectCallback);
        gatt.setDisconnectListener(disconnectCallback);
        gatt.setMtuListener(mtuCallback);
        gatt.setServiceDiscoverListener(serviceCallback);
        gatt.setCharacteristicListener(charCallback);
        if (serviceUuid == null) {
            this.serviceUuid = "0000200b-0000-1000-8000-00805f9b34fb";
            log("Null UUID input, use default setting: " + this.serviceUuid, 0);
        } else {
            this.serviceUuid = serviceUuid;
        }
        this.gatt.setTargetUuid(this.serviceUuid);
    }

    public interface ScanListener {
        public abstract void onScanResult(DeviceEntry device);
    }

    public interface ConnectListener {
        public abstract void onConnectStatus(int status);
    }

    public interface AdvListener {
        public abstract void onAdvResult(int status);
    }

    public interface EventListener {
        public abstract void onEvent(byte[] data);
    }

    public interface DeviceFilter {

    }

    public interface StateListener {

    }

    private static final UUID unpairedUuid = UUID.fromString("00000000-0000-1000-1bf2-430ea194e6cf");
    private static final UUID pairedUuid = UUID.fromString("00000000-0000-1000-1bf3-430ea194e6cf");

    /**
     * Count of buffered indication bytes not yet cut into an event frame. It is changed only while
     * eventLock is held.
     */
    private int eventBufferLen = 0;
    /**
     * Holds 8192 bytes, the limit handleIndicate checks before each append.
     */
    private byte[] eventBuffer = new byte[8 * 1024];
    private final SemaphoreLock eventLock = new SemaphoreLock();
    /**
     * Response bytes gathered from characteristic reads. sendCommand takes frames off the front
     * and shifts any remainder down.
     */
    private byte[] commandBuffer = new byte[2048];
    private final SemaphoreLock commandLock = new SemaphoreLock();
    private int commandBufferLen = 0;
    /**
     * Set by handleReadData after a chunk is appended, and cleared by sendCommand around each read
     * it waits on.
     */
    private boolean readDataReady = false;

    private Context context = null;
    private BluetoothLeClass gatt = null;
    private ScanListener scanListener = null;
    private ConnectListener connectListener = null;
    private AdvListener advListener = null;
    private DeviceFilter deviceFilter = null;
    private String serviceUuid = "0000200b-0000-1000-8000-00805f9b34fb";
    /**
     * Stored by connectInternal before connecting so that connectCallback sees the value for this
     * attempt.
     */
    private boolean discoverOnConnect = false;
    /**
     * While true, read callbacks only record the length and set readDone for measureReadThroughput
     * instead of feeding commandBuffer.
     */
    private boolean isReading = false;
    private int readLength = 0;
    private boolean readDone = false;
    private BroadcastReceiver receiver = null;
    private Timer reAdvTimer = null;
    // 0: not advertising, 1: non-paired, 2: paired
    private int advMode = 0;
    /**
     * Copy of the advertised manufacturer data, which the re-advertise task passes back in.
     */
    private byte[] lastAdvData = null;
    /**
     * Set when a connect request is accepted and used only to log elapsed times.
     */
    private long connectStartTime = 0;

    private StateListener stateListener = null;
    app.remote.EventListener dataListener = null;
    private EventListener eventListener = null;

    private void log(String info, int level) {
        AppLogger.log("[BLEMain] " + info, level);
    }

    /**
     * Returns -1 when BluetoothLeClass.initialize fails and 0 otherwise.
     */
    public int init() {
         /* init BLE component */
        if (!this.gatt.initialize()) {
            log("ERROR!!! failed to inital BLE", 0);
            return -1;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return 0;
    }

    public void close() {
        stopReAdvTimer();
        this.gatt.close();
    }

    void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public boolean isEnabled() {
        return gatt.isBluetoothEnabled();
    }

    public int setScanEnabled(boolean enable) {
        return gatt.scan(enable) ? 0 : -1;
    }

    public int connect(String mac) {
        return connectInternal(mac, false, 0);
    }

    public int connectWithMtu(String mac, int mtu) {
        return connectInternal(mac, false, mtu);
    }

    public int connectWithDiscovery(String mac) {
        return connectInternal(mac, true, 0);
    }

    public int cancelConnect() {
        // Returns -1 without acting unless the link is connecting or connected. Otherwise it
        // delegates to disconnect, which always returns 0.
        if (this.gatt.getConnectionState() == BluetoothProfile.STATE_CONNECTING ||
                this.gatt.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            /* cancel connection */
            log("cancelConnect", 3);
            return disconnect();
        } else {
            return -1;
        }
    }

    public int disconnect() {
        this.gatt.disconnect();

        return 0;
    }

    /**
     * A null payload is replaced by a one-byte array so advertising can still start. On success
     * advMode becomes 2 and the re-advertise timer is armed with this data. On failure, or with no
     * gatt, the method returns -1 and leaves advMode and the timer as they were.
     */
    public int advertisePaired(byte[] data) {
        int result = 0;
        if (data == null) {
            log("Warning: null manufacturer data for advertising", 0);
            data = new byte[1];
        }
        if (null != gatt && gatt.startAdvertising(
                false, pairedUuid, 637, data)) {
            this.advMode = 2;
            startReAdvTimer(data);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Same as advertisePaired, but with unpairedUuid and advMode 1.
     */
    public int advertiseUnpaired(byte[] data) {
        int result = 0;
        if (data == null) {
            log("Warning: null manufacturer data for advertising", 0);
            data = new byte[1];
        }
        if (null != gatt && gatt.startAdvertising(
                false, unpairedUuid, 637, data)) {
            this.advMode = 1;
            startReAdvTimer(data);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Setting advMode to 0 makes any pending re-advertise task do nothing when it fires, and the
     * re-advertise timer is cancelled.
     */
    public void stopAdvertising() {
        if (null != gatt) {
            this.advMode = 0;
            gatt.stopAdvertising();
        }
        stopReAdvTimer();
    }

    public boolean writeData(byte[] data) {
        return gatt.writeTargetData(data);
    }

    public boolean isWriteReady() {
        return gatt.writeToTarget();
    }

    // read `loop` times and return the total time in ms, 0 on failure or timeout
    public long measureReadThroughput(int length, int loop) {
        long responsetime = 0;

        // The 30-second limit covers all rounds together, since startTime is taken only once.
        long timeoutMs = 30000;
        long startTime = System.currentTimeMillis();
        int retry = 0;
        int sleepInterval = 10;  // 10ms

        // Routes read callbacks to the throughput path, and every exit below resets it.
        isReading = true;
        while (retry < loop) {
            readDone = false;
            // isWriteReady triggers one read through gatt.writeToTarget. A false return ends the
            // test with 0.
            if (false == isWriteReady()) {
                log("Read throughput test data fail", 1);
                readDone = true;
                isReading = false;
                return responsetime;
            }

            // Polls every 10 ms until onCharacteristicRead sets readDone.
            while (readDone == false) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    log("ERROR get InterruptedException", 0);
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    readDone = true;
                    isReading = false;
                    return responsetime;
                }

                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    log("ERROR!! read characteristic timeout: " + timeoutMs, 0);
                    readDone = true;
                    isReading = false;
                    return responsetime;
                }
            }

            // A length mismatch is only logged, and the round still counts.
            if (readLength != length) {
                log("Warning: read throughput length not as expected: " + readLength + "/" + length, 1);
            }

            retry++;
        }
        isReading = false;
        // The result is the wall time for all rounds, so five rounds of about 40 ms each return
        // about 200.
        responsetime = System.currentTimeMillis() - startTime;

        return responsetime;
    }

    public void setScanListener(ScanListener listener) {
        this.scanListener = listener;
        // gatt calls the internal scanCallback, which reaches this listener through
        // notifyScanResult.
        gatt.setScanListener(scanCallback);
    }

    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
        // Re-registers the same internal callbacks the constructor set. The new listener is
        // reached through notifyConnectStatus.
        gatt.setConnectListener(connectCallback);
        gatt.setDisconnectListener(disconnectCallback);
        gatt.setServiceDiscoverListener(serviceCallback);
    }

    public void setAdvListener(AdvListener listener) {
        this.advListener = listener;
        // Advertising results reach the listener only after this call, because the constructor
        // does not register advCallback.
        gatt.setStartAdvListener(advCallback);
    }

    public void setDataListener(app.remote.EventListener listener) {
        this.dataListener = listener;
        gatt.setCharacteristicListener(charCallback);
    }

    /* ************************************************************************
     *                           BLE callback impl                            *
     ************************************************************************ */
    private BluetoothLeClass.ScanListener scanCallback = new BluetoothLeClass.ScanListener() {
        @Override
        public void onScanResult(DeviceEntry dev) {
            log("BLE onScan", 4);
            notifyScanResult(dev);
        }
    };

    /* Connect GATT result callback */
    private BluetoothLeClass.ConnectListener connectCallback = new BluetoothLeClass.ConnectListener() {
        @Override
        public void onConnected() {
            // Reads the state from gatt at callback time, and that same state is reported through
            // notifyConnectStatus whichever branch runs.
            int newState = gatt.getConnectionState();
            log("BLE onConnect: " + newState, 2);

            // A connect callback that finds the link disconnected is followed by an explicit
            // disconnect.
            if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                log("WARNING!!! BLE GATT Connect failed for mBLE.getConnectionState()", 1);
                disconnect();
            } else if (BluetoothProfile.STATE_CONNECTED == newState) {
                log("BLE connect GATT Done cost " + (System.currentTimeMillis() - connectStartTime)
                        + " ms.", 2);
                // Discovery starts here only when discoverOnConnect is false, so connect and
                // connectWithMtu get it and connectWithDiscovery does not.
                if (!discoverOnConnect) {
                    /* -> do "discoverService" after connected */
                    log("-> do service discovery", 3);
                    gatt.discoverServices();
                }
            }
            notifyConnectStatus();
        }
    };

    private BluetoothLeClass.DisconnectListener disconnectCallback = new BluetoothLeClass.DisconnectListener() {
        @Override
        public void onDisconnected() {
            log("BLE onDisconnect", 1);
            notifyConnectStatus();
        }
    };

    private BluetoothLeClass.MtuChangedListener mtuCallback = new BluetoothLeClass.MtuChangedListener() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            log("BLE onMtuChanged", 3);
        }
    };

    /* Discover GATT service callback */
    private BluetoothLeClass.ServiceDiscoverListener serviceCallback = new BluetoothLeClass.ServiceDiscoverListener() {
        @Override
        public void onServicesDiscovered() {
            // Listeners hear of discovery only when gatt reports state 3. Any other state is only
            // logged.
            int newConnectState = gatt.getConnectionState();
            log("BLE onServiceDiscover: " + newConnectState, 1);

            // state 3: services discovered
            if (newConnectState == 3) {
                log("[Connect E] BLE services discover -> total connection cost "
                        + (System.currentTimeMillis() - connectStartTime) + " ms.", 1);
                notifyConnectStatus();
            }
        }
    };

    /* Start advertisement result callback */
    private BluetoothLeClass.StartAdvListener advCallback = new BluetoothLeClass.StartAdvListener() {
        @Override
        public void onStartAdvResult(int status) {
            notifyAdvResult(status);
        }
    };

    /* Read/write characteristic callback */
    private BluetoothLeClass.CharacteristicListener charCallback = new BluetoothLeClass.CharacteristicListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("Read callback notification !!!!,", 4);
            // While isReading is true the chunk only feeds the throughput test. Otherwise it goes
            // to the command buffer that sendCommand polls.
            if (isReading) {
                readLength = characteristic.getValue().length;
                log("Read BLE throughput: " + characteristic.getStringValue(0), 1);
                readDone = true;
            } else {
                handleReadData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("Read some write some data, callback !!!!,", 4);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            log("onCharIndicate " + gatt.getDevice().getName() +
                    " Indicate " + characteristic.getUuid().toString() +
                    " -> " + new String(characteristic.getValue()), 4);
            // Null values are logged and dropped, and non-null ones go to handleIndicate.
            if (characteristic.getValue() != null) {
                handleIndicate(characteristic);
            } else {
                log("Warning: Null indicate", 0);
            }
        }
    };

    /**
     * Buffers only indications from characteristics whose UUID string contains serviceUuid, and
     * logs the rest. Each call appends one chunk under eventLock and releases the lock on every
     * return path.
     */
    private void handleIndicate(BluetoothGattCharacteristic characteristic) {
        log("received length = " + characteristic.getValue().length, 4);

        if (characteristic.getUuid().toString().contains(serviceUuid)) {
            eventLock.acquire();

            byte[] data = characteristic.getValue();
            int size = data.length;
            // A chunk that would push the buffer past 8192 bytes is dropped whole, and the bytes
            // already buffered are kept.
            if (eventBufferLen + size > 8192) {
                log("ERROR!! event buffer" + eventBufferLen + size + " size more than 8192", 0);
                eventLock.release();
                return;
            }

            System.arraycopy(data, 0, eventBuffer, eventBufferLen, size);
            eventBufferLen += size;
            log("lIndicateDataLen = " + eventBufferLen, 4);

            // At most one frame is taken per call, even when more bytes are buffered.
            if (isEventComplete(eventBuffer, eventBufferLen)) {
                int eventDataSize = EventFrame.readSize(eventBuffer, 2);
                log("get ble lite event data size " + eventDataSize, 4);
                // A header size of zero, or one larger than the buffered bytes, clears the whole
                // buffer so the next chunk starts fresh.
                if (eventDataSize <= 0 || eventDataSize > eventBufferLen) {
                    log("ERROR!! invalid event data size " + eventDataSize + "/" + eventBufferLen, 0);
                    eventBufferLen = 0;
                    eventLock.release();
                    return;
                }
                byte[] frameData = new byte[eventDataSize];
                System.arraycopy(eventBuffer, 0, frameData, 0, eventDataSize);
                // The remainder shifts to the front so the next frame starts at offset 0. For
                // example, 30 buffered bytes with a 20-byte frame deliver 20 and leave 10 at the
                // front.
                eventBufferLen -= eventDataSize;
                // memcpy
                System.arraycopy(eventBuffer, eventDataSize, eventBuffer, 0, eventBufferLen);

                // The listener runs while eventLock is still held.
                if (null != eventListener) {
                    eventListener.onEvent(frameData);
                } else {
                    log("Warning: Event follow but no listener assigned", 1);
                }
            }
            eventLock.release();
        } else {
            log("Receive unknown notify from char: " + characteristic.getUuid().toString(), 2);
        }
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    private void handleReadData(byte[] data) {
        if (data == null) {
            log("WARNING! read callback notification but input data is null", 1);
        } else {
            String strValue = new String(data);
            // Reads whose text contains this marker are logged and not buffered, so they never set
            // readDataReady.
            if (strValue.contains("Ability_BLE_Wait")) {
                log("ERROR!!! ReadCharacteristic_data " + strValue + "camera timing issue, check issue VSF-1270", 0);
            } else {
                commandLock.acquire();
                // An oversized chunk is dropped whole, and readDataReady keeps its previous value.
                if (commandBufferLen + data.length > commandBuffer.length) {
                    log("ERROR!! command buffer" + commandBufferLen + data.length + " size more than " + commandBuffer.length, 0);
                    commandLock.release();
                } else {
                    System.arraycopy(data, 0, commandBuffer, commandBufferLen, data.length);
                    commandBufferLen += data.length;
                    log(readDataReady + "read ble data size = " + commandBufferLen, 4);
                    commandLock.release();
                    // Set only after the lock is released, so a poller that sees it can take the
                    // lock and find the new bytes.
                    readDataReady = true;
                }
            }
        }
    }

    /**
     * Writes the command, then triggers reads and waits up to 30 s, polling every 20 ms, until
     * commandBuffer holds a full response. Returns null when the write fails or the wait times
     * out.
     */
    public ResponseFrame sendCommand(CommandFrame cmd) {
        ResponseFrame rsp = null;
        if (gatt.writeData(cmd.toBytes())) {
            long timeoutMs = 30000;
            long startTime = System.currentTimeMillis();
            int sleepInterval = 20;		// 20ms
            log("Wait Write done -> try to  read response", 4);
            // Cleared before the first read is triggered, so a flag left over from earlier reads
            // does not count.
            readDataReady = false;
            gatt.writeToTarget(); // try read
            while (System.currentTimeMillis() - startTime <= timeoutMs) {
                log("isReadDataDone " + readDataReady, 4);
                if (readDataReady) {
                    log("before get mutex", 4);
                    commandLock.acquire();
                    log("before check response data", 4);
                    boolean isResponseDone = isResponseComplete(commandBuffer, commandBufferLen);
                    commandLock.release();
                    // Cleared after each check so that the loop waits for the next read callback.
                    readDataReady = false;
                    if (isResponseDone) {
                        // check response buffer
                        commandLock.acquire();
                        // memcpy
                        int rspDataSize = ResponseFrame.readSize(commandBuffer, 2);
                        // An invalid header size empties the buffer, and the loop keeps waiting
                        // for new data within the same timeout.
                        if (rspDataSize <= 0 || rspDataSize > commandBufferLen) {
                            log("ERROR!! invalid response data size " + rspDataSize + "/" + commandBufferLen, 0);
                            commandBufferLen = 0;
                            commandLock.release();
                            continue;
                        }
                        byte[] data = new byte[rspDataSize];
                        System.arraycopy(commandBuffer, 0, data, 0, rspDataSize);
                        // Bytes after the frame move to the front and stay there for the next
                        // call.
                        commandBufferLen -= rspDataSize;
                        System.arraycopy(commandBuffer, rspDataSize, commandBuffer, 0, commandBufferLen);
                        rsp = new ResponseFrame(data);
                        commandLock.release();
                        return rsp;
                    } else {
                        // A partial frame needs another read, and the next callback appends the
                        // rest.
                        gatt.writeToTarget(); // try read again, don't miss data
                    }
                } else {
                    // nothing read yet, wait and check again
                    try {
                        Thread.sleep(sleepInterval);
                        log("sleeping" + sleepInterval + "ms", 4);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged, and polling continues.
                        log("ERROR!! sleep but exception...", 0);
                        e.printStackTrace();
                    }
                }
            } // while
            log("ERROR!! timeout for no ble read done notification more than " + timeoutMs, 0);
        } else {
            log("Warning Failed to write BLE Lite data", 1);
        }
        return rsp;
    }

    // true when the buffer holds a complete event frame; a wrong signature is only logged
    private boolean isEventComplete(byte[] buf, int len) {
        boolean isEvent = false;

        int dataSize = 0;
        // The size field at offset 2 is read only once at least 4 bytes are buffered. With fewer,
        // dataSize stays 0 and the result is false.
        if (len >= (4)) {
            if (buf[0] != CommandFrame.SIGNATURE[0] || buf[1] != CommandFrame.SIGNATURE[1]) {
                log("WARNING: Invalid signature!! Data: " + AppLogger.toHexString(buf, 0, buf.length), 1);
            }
            dataSize = CommandFrame.readSize(buf, 2);
            log("event data size is " + dataSize, 4);
        }

        // dataSize counts the whole frame from offset 0, because handleIndicate copies exactly
        // that many bytes from the start. For example, len 12 with size 10 returns true, and len 8
        // with size 10 returns false.
        if (0 == dataSize) {
            log("event but data is 0", 1);
        } else if (len >= dataSize) {
            // we get the events data done
            log("[BTLiteDBG] eventDataSize: " + len + ", length: " + dataSize, 0);
            log("Data >> " + AppLogger.toHexString(buf, 0, dataSize), 1);
            isEvent = true;
        }

        return isEvent;
    }

    // true when the buffer holds a complete response frame; a wrong signature is only logged
    private boolean isResponseComplete(byte[] buf, int len) {
        boolean isResponseDone = false;

        int dataSize = 0;
        if (len >= (4)) {
            if (buf[0] != ResponseFrame.SIGNATURE[0] || buf[1] != ResponseFrame.SIGNATURE[1]) {
                log("WARNING: Invalid signature!! Data: " + AppLogger.toHexString(buf, 0, buf.length), 1);
            }
            dataSize = ResponseFrame.readSize(buf, 2);
            log("response data size is " + dataSize, 4);
        }

        // Same rule as isEventComplete. sendCommand copies dataSize bytes from offset 0, so
        // buffered bytes beyond that are left for later.
        if (0 == dataSize) {
            log("received but data is 0", 1);
        } else if (len >= dataSize) {
            // we get the data done
            log(len + " , len: " + dataSize + " Data >> " + AppLogger.toHexString(buf, 0, dataSize), 1);
            isResponseDone = true;
        }

        return isResponseDone;
    }

    private void notifyScanResult(DeviceEntry entry) {
        // Without a listener the result is only logged and dropped.
        if (scanListener == null) {
            log("mOnScanResultListener not initial", 0);
        } else {
            scanListener.onScanResult(entry);
        }
    }

    private void notifyConnectStatus() {
        if (connectListener == null) {
            log("mOnConnectStatusChangeListener not initial", 0);
        } else {
            // Reports the state read from gatt at call time, not a value passed in by the
            // callback.
            connectListener.onConnectStatus(gatt.getConnectionState());
        }
    }

    private void notifyAdvResult(int state) {
        if (advListener == null) {
            log("mOnStartAdvResultListener not initial", 0);
        } else {
            advListener.onAdvResult(state);
        }
    }

    private int connectInternal(String mac, boolean discovery, int mtu) {
        int ret = 0;
        // Set before the request so connectCallback reads it for this attempt. connectStartTime
        // changes only when gatt accepts the request, and connect and connectWithDiscovery pass
        // mtu 0.
        discoverOnConnect = discovery;
        // connect server
        if (gatt.connect(mac, mtu)) {
            connectStartTime = System.currentTimeMillis();
            log("[Connect S] addr: " + mac + ", mtu: " + mtu + ", begin at: " + connectStartTime, 2);
        } else {
            log("ERROR!!! Send BLE Connect failed!", 1);
            ret = -1;
        }
        return ret;
    }

    public List<RankedEntry> getScannedDevices() {
        // Returns the bonded device list from gatt, not the results delivered to the ScanListener.
        return gatt.getBondedDevices();
    }

    /**
     * Arms a one-shot task 4200 ms out. The task stops advertising, which clears advMode and
     * cancels this timer, then advertises again, which sets advMode and arms a fresh timer. The
     * cycle repeats until stopAdvertising is called from outside or a restart fails.
     */
    private void startReAdvTimer(byte[] manufactureData) {
        // The previous timer is stopped before commandLock is taken here, since stopReAdvTimer
        // acquires the same lock itself.
        if (null != reAdvTimer) {
            stopReAdvTimer();
        }
        // backup manufactureData
        commandLock.acquire();
        // A copy is kept so later changes to the caller's array do not alter the re-advertised
        // data.
        lastAdvData = new byte[manufactureData.length];
        System.arraycopy(manufactureData, 0, lastAdvData, 0, manufactureData.length);
        log("start ReAdvTimer", 1);
        reAdvTimer = new Timer();
        TimerTask reAdvTask = new TimerTask() {
            @Override
            public void run() {
                // advMode is read when the task fires, so a stopAdvertising call in between turns
                // the task into a no-op.
                switch (advMode) {
                    case 0:
                        break;
                    case 1:
                        stopAdvertising();
                        log("Re-advertising Non-paired BLE", 1);
                        advertiseUnpaired(lastAdvData);
                        break;
                    case 2:
                        stopAdvertising();
                        log("Re-advertising paired BLE", 1);
                        advertisePaired(lastAdvData);
                        break;
                    default:
                        break;
                }
			}
        };
        reAdvTimer.schedule(reAdvTask, 4200);
        commandLock.release();
    }

    /**
     * Only logs when no timer is set. Clearing the field lets startReAdvTimer tell whether a timer
     * is active.
     */
    private void stopReAdvTimer() {
        commandLock.acquire();
        log("destroy ReAdvTimer", 1);
        if (null != reAdvTimer) {
            reAdvTimer.cancel();
            reAdvTimer = null;
        }
        commandLock.release();
    }
}
