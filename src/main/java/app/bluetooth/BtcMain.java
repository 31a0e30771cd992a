/*
 * Manages a classic Bluetooth serial (SPP) link to one remote device. It handles discovery through
 * a broadcast receiver with an 8-second rescan timer, lists and unbonds paired devices, connects
 * through BluetoothSppClient, and runs framed command/response exchanges over the link. Connection
 * state lives in connectState and changes only through setConnectState, which tells the
 * ConnectStatusListener and clears the cached device status when a connected link drops. Both
 * response readers split the buffered bytes into packets by their length field, pass 0xee event
 * packets to the EventHandler and return a non-event packet. Cached battery, charging, temperature
 * and paper values raise EventListener events only when they change, and handleErrorCode maps
 * device error codes to events; init must run before scanning, connecting or any I/O.
 */
package app.bluetooth;

import ability.event.Messages.StatusRequest3198;
import ability.event.Messages.StatusRequest3181;
import ability.event.Messages.StatusRequest3183;
import ability.event.Messages.StatusRequest3186;
import ability.event.Messages.StatusRequest3185;
import ability.event.Messages.StatusRequest3194;
import ability.event.Messages.StatusRequest319B;
import ability.event.Messages.FlagRequest;
import ability.event.Messages.FlaggedPair;
import ability.event.Messages.StatusRequest3190;
import ability.event.Messages.StatusRequest3196;
import ability.event.Messages.StatusRequest319A;
import ability.event.Messages.StatusRequest3199;
import ability.event.Messages.StatusRequest3197;
import ability.event.Messages.StatusRequest3193;
import ability.event.Messages.StatusRequest3195;
import ability.event.Messages.StatusRequest3182;
import ability.event.Messages.StatusRequest3184;
import ability.event.Messages.StatusRequest3191;
import ability.event.Messages.StatusRequest3192;
import ability.event.Messages.IndexedRequest31E5;
import ability.event.Messages.IndexedRequest31E1;
import app.remote.EventListener;
import app.remote.log.AppLogger;
import bluetooth.lite.entry.RankedEntry;
import app.btc.transfer.EventHandler;
import app.btc.transfer.RequestPacket;
import app.btc.transfer.ResponsePacket;
import app.util.sync.SemaphoreLock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * helper class to manage Bluetooth connection, send/receive commands
 */

public class BtcMain {
	// Variables
	private Context context 					= null;
	/**
	 * Status poller driven by startController, stopController and setControllerEnabled, which skip
	 * it when null; resetRemoteDevice calls it unchecked, so it must be set before a connected
	 * link goes down.
	 */
	private PrinterStatusPoller controller 		= null;
	private BroadcastReceiver receiver  		= null;
	private ScanResultListener scanListener 	= null;
	private ConnectStatusListener connectListener	= null;
	private BluetoothManager bluetoothManager 	= null;
	private BluetoothAdapter bluetoothAdapter 	= null;
	/**
	 * Holds a BluetoothGatt STATE_* value although the link is SPP; getBufferState treats only
	 * STATE_CONNECTED as usable.
	 */
	private int connectState 					= BluetoothGatt.STATE_DISCONNECTED;
	private BluetoothSppClient sppClient 		= null;
	/**
	 * The same lock object guards command exchanges, response reads and the rescan timer start and
	 * stop.
	 */
	private final SemaphoreLock lock 			= new SemaphoreLock();
	private AdapterStateListener adapterListener 	= null;
	/**
	 * One-shot timer that re-runs discovery 8 seconds after each scanDevices(true) while scanning
	 * is still true.
	 */
	private Timer rescanTimer 					= null;
	
	/**
	 * When false, exchangeCommand returns null at once for event-poll commands (238, 0xee); deinit
	 * and an ACL disconnect of the connected device set it back to true.
	 */
	private boolean eventPolling 				= true;
	/**
	 * Read by the rescan task; scanDevices sets it before touching discovery, so a pending task
	 * sees a stop request.
	 */
	private boolean scanning 					= false;
	
	/**
	 * BTC MCU version.
	 */
	private String mcuVersion = "0.00.00";
	
	/**
	 *  System general status
	 */
	private int lastStatus = -128;
	
	/**
	 * printing status
	 */
	private int lastSubStatus = -128;
	
	/**
	 * printer battery level
	 */
	private int batteryLevel = -1;
	
	/**
	 * printer charging state
	 */
	private int chargingState = 0;
	
	/**
	 * printer temperature
	 */
	private int temperature = 0;
	
	/**
	 * paper status ready
	 */
	private boolean paperReady = true;
	/**
	 * Address of the last connect attempt. It is cleared only when the connect result reports an
	 * error, and it is matched against ACL disconnect broadcasts so that other devices'
	 * disconnects are ignored.
	 */
	private String connectedAddress 	= null;
	
	/**
	 * listener for get BTC status
	 */
	EventListener statusListener 		= null;
	/**
	 * Receives each 0xee event packet found while reading responses; it is called without a null
	 * check, so it must be set before any exchange.
	 */
	EventHandler eventHandler 			= null;
	
	// Callback for SPP connection events.
	private BluetoothSppClient.ConnectionCallback sppCallback = new BluetoothSppClient.ConnectionCallback() {
		// Zero means the link is up; any other code drops the remembered address, so later ACL
		// broadcasts are ignored.
		@Override
		public void onConnectResult(int error) {
			if (error == 0) {
				setConnectState(BluetoothGatt.STATE_CONNECTED);
			} else {
				connectedAddress = null;
				setConnectState(BluetoothGatt.STATE_DISCONNECTED);
			}
		}

		@Override
		public void onDisconnect(final int error) {
			log ("Bluetooth onDisconnect: " + error, 0);
			setConnectState(BluetoothGatt.STATE_DISCONNECTED);
		}

		@Override
		public void onFailure(int error, int status) {
			log ("Bluetooth onError:" + error, 0);
			// Passes the current state back through setConnectState, so the state stays the same
			// but the connect listener is notified again.
			setConnectState(connectState);
		}
	};
	
	public BtcMain (Context context) {
		this.context = context;
	}
	
	private void log (String log, int logLevel)
	{
		AppLogger.log("[BTCMain] " + log, logLevel);
	}
	
	public void setEventPolling (boolean enable)
	{
		log ("setEventPollingState:" + enable, 2);
		eventPolling = enable;
	}
	
	/**
	 * Puts the cached device status back to its disconnected defaults: status words become 0 (not
	 * the initial -128), battery becomes unknown (-1), charging is off and paper is ready.
	 * Temperature and the MCU version keep their values; setConnectState calls this when a
	 * connected link goes down.
	 */
	public void resetRemoteDevice()
	{
		log ("reset remote device for BTC cold data", 1);
		
		lastStatus = 0;
		lastSubStatus = 0;
		batteryLevel = -1;
		chargingState = 0;
		// The poller is used unchecked here, so setController must have been called first.
		controller.setBusy(false);
		paperReady = true;
	}

	/**
	 * init bluetooth adapter and SPP client
	 * 
	 * @return int
	 */
	public int init() {
		// The manager is fetched once and kept across init calls, but the adapter is read again on
		// each call.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				log ("Unable to initialize BluetoothManager.", 1);
				return -1;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			log ("Unable to obtain a BluetoothAdapter.", 1);
			return -1;
		}

    	// Unregistering the earlier receiver first keeps a repeated init from leaving two
    	// receivers registered.
    	if (receiver != null) {
			unregisterReceiver();
		}
    	
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
        // Assigns the receiver field that the next line registers, so it must come first.
        createReceiver();
		context.registerReceiver(receiver, intentFilter);

		// Each init replaces the SPP client; its callback routes connect and disconnect results
		// into setConnectState.
		sppClient = new BluetoothSppClient(bluetoothAdapter, sppCallback);
		
		return 0;
	}

	/**
	 * Order matters here. Scanning, the rescan timer and the link are stopped while the adapter
	 * and client are still set, because scanDevices and disconnect check them; only then are the
	 * references dropped and the receiver removed.
	 */
	public void deinit() {
		log ("Deinit BTC", 2);
		scanDevices(false);
		stopRescanTimer();
		disconnect();

		bluetoothManager 	= null;
		bluetoothAdapter 	= null;
		sppClient 			= null;
		
		unregisterReceiver();

		// Leaves event polling enabled for the next session.
		setEventPolling(true);
	}
	
	/**
	 * controller setter for auto polling
	 * @param controller
	 * @return void
	 */
	public void setController (PrinterStatusPoller controller)
	{
		this.controller = controller;
	}
	
	/**
	 * Each controller call below is skipped when no poller has been set.
	 */
	public void startController ()
	{
		if (controller != null)
		{
			controller.startPolling();
		}
	}
	
	public void stopController ()
	{
		if (controller != null)
		{
			controller.stopPolling();
		}
	}
	
	public void setControllerEnabled (boolean enable)
	{
		if (controller != null)
		{
			controller.pollStatus(enable);
		}
	}
	
	/**
	 * scan bluetooth devices
	 * @param enable
	 * @return boolean
	 */
	public boolean scanDevices(final boolean enable) {
		// Returns false only when init has produced no adapter; otherwise it returns true whatever
		// discovery reports, and the discovery result is only logged.
		if (bluetoothAdapter == null) {
			log ("Unable to obtain a BluetoothAdapter.", 1);
			return false;
		}
		
		scanning = enable;
		
		boolean result = true;
		// Any discovery in progress is cancelled first, so enabling restarts discovery and
		// disabling just stops it.
		if (bluetoothAdapter.isDiscovering()) {
   		 	result = bluetoothAdapter.cancelDiscovery();
   	 	}
		
		if (enable) {
			// Arms the rescan before discovery starts. When the timer fires with scanning still
			// true it calls back here, which arms it again, so discovery restarts every 8 seconds
			// until scanning is turned off or deinit runs.
			startRescanTimer();
			result = bluetoothAdapter.startDiscovery();
		}
		
		log ("scanBluetoothDevice enable? " + enable + " - result: " + result, 1);
		return true;
	}
	
	/**
	 * get parings devices
	 * @return List<RankedEntry>
	 */
	public List<RankedEntry> getBondedDevices() {
		// Returns null without an adapter and an empty list when nothing is paired.
		if (bluetoothAdapter == null) {
			return null;
		}

		List<RankedEntry> result = new ArrayList<RankedEntry>();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		log ("bonded device number: " + pairedDevices.size(), 2);
		
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice d : pairedDevices) {
				log("check bonded device: " + d.getName() + " [" + d.getAddress() + "], bond state = " + d.getBondState(), 2);
				// Only fully bonded devices are listed, each as its name and MAC address.
				if (d.getBondState()== BluetoothDevice.BOND_BONDED) {
					result.add(new RankedEntry(d.getName(), d.getAddress()));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * unbond device
	 */
	public boolean unbondDevice(String deviceName) {
		
		if (bluetoothAdapter == null) {
			return false;
		}
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
		    for (BluetoothDevice d : pairedDevices) {
		    	// Matches the first paired device whose name equals deviceName exactly; devices
		    	// without a name are skipped.
		    	if (d.getName() != null && d.getName().compareTo(deviceName) == 0) {
		    		
		    		if (d.getBondState()== BluetoothDevice.BOND_BONDED) {
		        		try {
				    		// removeBond is not public on BluetoothDevice, so it is looked up and
				    		// invoked by reflection; any exception here makes the method return
				    		// false.
				    		Method m = d.getClass().getMethod("removeBond", (Class[]) null);
				    		m.invoke(d, (Object[]) null);
		        		} catch (Exception e) { 
		        			log ("unbond failed: " + e.getMessage(), 0); 
		        			return false;
		        		}
		    			log ("Unbond device: " + deviceName, 1);
		    		} else {
		    			log ("Target device already non-bonded: " + deviceName, 1);
		    		}
		    		
		    		// Returns true both after a removal and when the matching device was already
		    		// not bonded.
		    		return true;
		    	}
		    }
		}
		
		log ("Can't find target device to unbond: " + deviceName, 1);
		return false;
	}
	
	/**
	 * connect device
	 * @param address
	 * 			the device's mac address
	 * @return int
	 */
	public int connectDevice(String address) {
		int rtnCode = -1;
		if (sppClient == null) {
			log ("ERROR: NULL SPP Client", 0);
			return rtnCode;
		}
		// The client is started before each connect.
		sppClient.start();

        rtnCode = sppClient.connect(address);

		// Any code other than -1 counts as an attempt in progress: the address is kept for ACL
		// filtering and the state becomes CONNECTING. CONNECTED or DISCONNECTED then arrives
		// through onConnectResult.
		if (rtnCode != -1)
		{
			connectedAddress = address;
			setConnectState(BluetoothGatt.STATE_CONNECTING);
		}
		
		return rtnCode;
	}

	/**
	 * stop the SPP connection
	 * @return int
	 */
	public int readSppNonBlocking() {
		// Calls sppClient.disconnect(false) and returns its code, or -1 when init has not created
		// a client.
		if (sppClient == null) {
			log ("ERROR: NULL SPP Client", 0);
			return -1;
		}
		
		return sppClient.disconnect(false);
	}

	/**
	 * Same as readSppNonBlocking, but passes true to sppClient.disconnect.
	 */
	public int readSppBlocking() {
		if (sppClient == null) {
			log ("ERROR: NULL SPP Client", 0);
			return -1;
		}
		
		return sppClient.disconnect(true);
	}
	
	/**
	 * write data
	 * @param data
	 * @return int
	 */
	public int writeData (byte[] data)
	{
		// Passes 600 * 1000 = 600000 as the write timeout, far more than the 3 * 1000 used for
		// reads.
		return writeDataWithTimeout(data, 600 * 1000);
	}
	
	/**
	 * Returns -1 without a client, otherwise the client's write code; exchangeCommand treats
	 * anything but 0 as a failed write.
	 */
	public int writeDataWithTimeout(byte[] data, int timeout) {
	    if (sppClient == null) {
	        log ("ERROR: NULL SPP Client", 0);
	        return -1;
	    }
	    return sppClient.write(data, timeout);
	}

	/**
	 * Returns whatever sppClient.flush() reports; unlike the other I/O methods it does not check
	 * for a missing client, so init must have run.
	 */
	public int getInputSize() {
		return sppClient.flush();
	}

	/**
	 * read data
	 * @param data
	 * @return int
	 */
	public int readData (byte[] data)
	{
		// Uses a 3 * 1000 timeout; readRest uses this method to fetch the rest of a split packet.
		return readDataWithTimeout(data, 3 * 1000);
	}

	/**
	 * read data
	 * @param data
	 * @return int
	 */
	public int readDataWithTimeout(byte[] data, int timeout) {
		if (sppClient == null) {
			log ("ERROR: NULL SPP Client", 0);
			return -1;
		}
		
		// Returns the byte count read. exchangeCommand and readResponse treat a negative value as
		// failure, and readRest also treats zero as failure.
		return sppClient.read(data, timeout);
	}
	
	/**
	 * Waits for a reply with the default 3 * 1000 timeout.
	 */
	public ResponsePacket sendCommand (RequestPacket cmd)
	{
		return sendCommandOptional (cmd, false);
	}
	
	/**
	 * With optional true the command is only written, and null is returned without reading a
	 * reply.
	 */
	public ResponsePacket sendCommandOptional (RequestPacket cmd, boolean optional)
	{
		return sendCommandWithTimeout (cmd, optional, 3 * 1000);
	}
	
	public ResponsePacket sendCommandWithTimeout(RequestPacket cmd, boolean optional, int timeout) {
		return exchangeCommand(cmd, optional, timeout);
	}
	
	/**
	 * check if block can send or read
	 * @return int
	 */
	public int getBufferState() {
		// Returns 0 when not connected or when there is no client, 1 when the client reports bytes
		// waiting, and 2 when connected with nothing waiting; an event poll only reads on 1.
		if (connectState == BluetoothGatt.STATE_CONNECTED && sppClient != null) {
			int availePacket = sppClient.available();
			return (availePacket > 0) ? 1 : 2;
		}
		return 0;
	}

	/**
	 * send a command and read its response, handling events received meanwhile
	 * @param cmd
	 * @return
	 */
	public ResponsePacket exchangeCommand(RequestPacket cmd, boolean optional, int timeout) {
		// Command 238 (0xee) is an event poll. With polling off it returns null before taking the
		// lock; otherwise it writes nothing and only reads what the device has already sent.
		if (!eventPolling && cmd.getCommand() == 238) {
			return null;
		}
		
		// Every return path below releases this lock, and any new early return must do the same.
		lock.acquire();
		
		if (cmd.getCommand() != 238) {
			if (writeData(cmd.toBytes()) != 0) {
				log("Warning Failed to write BT Lite data", 0);
				lock.release();
				return null;
			}
			// Optional commands expect no reply, so the lock is released and null is returned
			// without reading.
			if (optional)
			{
				lock.release();
				return null;
			}
		} else {
			if (getBufferState() != 1) { // has none data to read
				lock.release();
				return null;
			}
			// A poll only reads bytes already waiting, so it uses a short timeout of 20 instead of
			// the caller's.
			timeout = 20;
		}
		
		ResponsePacket result = null;
		
		boolean found = false;
		// The outer loop reads again until a packet ends the wait. For a real command, reads that
		// bring only events keep it looping, and a negative read ends it with null.
		while (!found) {
			// Each read gets a fresh 990-byte buffer. A single packet must fit in it, because
			// isResponseComplete rejects a length field larger than the buffer.
			byte[] readBuffer = new byte[990];
			int read = readDataWithTimeout(readBuffer, timeout);
			if (read < 0) {
				log("ERROR!! Read response failed", 0);
				lock.release();
				return null;
			}
			
			// The inner loop consumes packets while the buffer starts with a known header. A count
			// of exactly 1 is let through because one byte cannot show both header bytes;
			// isResponseComplete then fails it and readRest appends more. After the last packet
			// the buffer is zero-filled, which ends the loop.
			for (int count = read; count == 1 || hasValidSignature(readBuffer); ) {
				if (!isResponseComplete(readBuffer, count)) {
					count = readRest(readBuffer, count);
					if (count < 0) {
						lock.release();
						return null;
					}
					continue;
				}
				
				// The uint16 at offset 2 is the whole packet length including its 4-byte header.
				// For example, packets of 12 and 20 bytes: the first takes bytes 0..11, count
				// drops from 32 to 20, and the second then starts at offset 0.
				int dataSize = ResponsePacket.bytesToUint16(readBuffer, 2);
				byte[] responseaData = new byte[dataSize];
				
				log("BT Lite get response data size:" + dataSize, 4);
				System.arraycopy(readBuffer, 0, responseaData, 0, responseaData.length);
				
				ResponsePacket tempResponse = new ResponsePacket(responseaData) ;
				// Event packets go to the handler, and any event satisfies a poll, while a real
				// command needs a non-event packet. Later packets in the same buffer are still
				// processed, so if two non-event packets arrive together, result holds the second.
				if(tempResponse.getCommand() == 0xee){
					eventHandler.handleEvent(tempResponse);
					if (cmd.getCommand() == 0xee){
						found = true;
					}
				}else{
					found = true;
					result = new ResponsePacket(responseaData);
				}
				
				// Shifts the unread tail to the front and zeroes the rest; when count reaches 0
				// the buffer is all zeros and hasValidSignature ends the loop.
				count -= dataSize;
				System.arraycopy(readBuffer, dataSize, readBuffer, 0, count);
				Arrays.fill(readBuffer, count, readBuffer.length, (byte) 0);
			}
		}

		lock.release();
		return result;
	}

	/**
	 * Reads like exchangeCommand but writes nothing and ignores eventPolling. It waits for the
	 * next non-event packet, passes any 0xee events to the handler, and shifts the buffer before
	 * parsing the packet rather than after.
	 */
	public ResponsePacket readResponse (int timeout)
	{
		lock.acquire();
		
		boolean found = false;
		ResponsePacket result = null;
		while (!found) {
			byte[] readBuffer = new byte[990];
			int read = readDataWithTimeout(readBuffer, timeout);
			if (read < 0) {
				log("ERROR!! Read response failed", 0);
				lock.release();
				return null;
			}
			
			for (int count = read; count == 1 || hasValidSignature(readBuffer); ) {
				if (!isResponseComplete(readBuffer, count)) {
					count = readRest(readBuffer, count);
					if (count < 0) {
						lock.release();
						return null;
					}
					continue;
				}
				
				int dataSize = ResponsePacket.bytesToUint16(readBuffer, 2);
				byte[] responseaData = new byte[dataSize];
				
				log("BT Lite get response data size:" + dataSize, 2);
				System.arraycopy(readBuffer, 0, responseaData, 0, responseaData.length);
				count -= dataSize;
				System.arraycopy(readBuffer, dataSize, readBuffer, 0, count);
				Arrays.fill(readBuffer, count, readBuffer.length, (byte) 0);

				ResponsePacket tempResponse = new ResponsePacket(responseaData) ;
				if(tempResponse.getCommand() == 0xee){
					eventHandler.handleEvent(tempResponse);
				}else{
					result = new ResponsePacket(responseaData);
					found = true;
				}
			}
		}
		
		lock.release();
		return result;
	}
	
	public void setScanResultListener(ScanResultListener listener) {
		scanListener = listener;
	}
	
	public void setConnectStatusListener(ConnectStatusListener listener) {
		connectListener = listener;
	}
	
	/**
	 * Sets the same field as the package-private setAdapterListener. The receiver calls this
	 * listener unchecked on adapter state changes, so one of the two setters must be called before
	 * Bluetooth is switched on or off.
	 */
	public void setAdapterStateListener(AdapterStateListener listener) {
		adapterListener = listener;
	}

	public void setStatusListener(EventListener status) {
		statusListener = status;
	}
	
	public void setEventHandler(EventHandler evtHandler) {
		eventHandler = evtHandler;
	}
	
	/**
	 * disconnect the SPP connection
	 */
	public void disconnect() {
		// Without an adapter there is no client to stop, so the state is only reported as
		// disconnected.
		if (bluetoothAdapter == null) {
			log ("BluetoothAdapter not initialized, change connection state directly", 1);

			setConnectState(BluetoothGatt.STATE_DISCONNECTED);
		} else {
			// A link that is not fully connected, for example still CONNECTING, is marked
			// disconnected here. A connected link keeps its state here; onDisconnect and the ACL
			// broadcast are what move it to disconnected.
			if (connectState != BluetoothGatt.STATE_CONNECTED) {  
				setConnectState(BluetoothGatt.STATE_DISCONNECTED);
			}

			if (sppClient != null) {
				sppClient.stop();
			}
		}
	}
	
	public int getConnectState() {
		return connectState;
	}
		
	public void setMcuVersion(String version) {
		// Stored upper-cased, so "1.02.0a" is kept as "1.02.0A".
		mcuVersion = version.toUpperCase();
		log ("BT MCU VER: " + mcuVersion, 0);
	}
	
	/**
	 * Stores both status values and passes the sub status to handlePaperStatus, which may raise a
	 * paper event.
	 */
	protected void updateStatus (int status, int sub) {
		lastStatus = status;
		lastSubStatus = sub;

		handlePaperStatus(lastSubStatus);
	}
	
	public void setChargingStatus(int status) {
		// Only a change from the cached state raises an event. States 0 and 1 resend the battery
		// level with isCharging, which is true only for 1; states 2 and 3 send their own status
		// events; any other value is stored and logged only.
		if(status != chargingState){
			log("[CP] Charging status change " + status, 1);
			chargingState = status;
			switch(chargingState)
			{
				case 0:
				case 1:
	    			statusListener.onEvent(new FlaggedPair(batteryLevel,isCharging()));
					break;
				case 2:
					log("Stop charging warning - Overheat", 1);
	    			statusListener.onEvent(new StatusRequest3185());
					break;
				case 3:
					statusListener.onEvent(new StatusRequest3186());
					break;
				default:
					log("Unknown charging state: " + status, 1);
					break;
			}
		}
	}
	
	/**
	 * Fires only on a change. Because the cache starts at -1 and resets to -1, the first real
	 * level after a connect always fires.
	 */
	public void setBatteryLevel(int level) {
		if(batteryLevel != level)
		{
			log("[CP] battery status change " + level, 4);
			batteryLevel = level;
			statusListener.onEvent(new FlaggedPair(batteryLevel, isCharging()));
		}
	}
	
	/**
	 * Edge-triggered: -20 marks paper not ready, and -28, -27, -26, -24 and 0 mark it ready. A
	 * FlagRequest goes out only when the flag flips, and any other status leaves the flag as is;
	 * for example, -20 twice sends one event and a following 0 sends one more.
	 */
	public void handlePaperStatus(int status)
	{
		switch(status)
		{
		case -20:
			if(paperReady)
			{
				paperReady = false;
				log("WARNING!! SDK notify paper status change " + paperReady + " " + status, 1);
				FlagRequest pl = new FlagRequest(paperReady);
				statusListener.onEvent(pl);
			}
			break;
		case -28:
		case -27:
		case -26:
		case -24:
		case 0:
			if(!paperReady)
			{
				paperReady = true;
				log("WARNING!! SDK notify paper status change " + paperReady + " " + status, 1);
				FlagRequest pl = new FlagRequest(paperReady);
				statusListener.onEvent(pl);
			}
			break;
		}
	}
	
	/**
	 * Sends IndexedRequest31E1 only when the temperature differs from the cache;
	 * setTemperatureValue updates the cache without an event, so a later equal reading raises
	 * nothing.
	 */
	public void setTemperature(int temp)
	{
		if(temperature != temp)
		{
			log("[CP] temperature change " + temp, 4);
			temperature = temp;
	    	IndexedRequest31E1 i = new IndexedRequest31E1(temperature);
			statusListener.onEvent(i);
		}
	}
	
	/**
	 * @param adValue
	 */
	public void notifyRawStatus (int adValue)
	{
		// No change check: every call sends an event.
		IndexedRequest31E5 n = new IndexedRequest31E5(adValue);
    	statusListener.onEvent(n);
	}
	
	protected void setTemperatureValue (int temp)
	{
		temperature = temp;
	}
	
	public String getMcuVersion() {
		return mcuVersion;
	}
	
	public int getLastStatus() {
		return lastStatus;
	}
	
	public int getLastSubStatus() {
		return lastSubStatus;
	}
	
	public int getBatteryLevel ()
	{
		return batteryLevel;
	}
	
	/**
	 * Only charging state 1 counts as charging; 0, 2 and 3 do not.
	 */
	public boolean isCharging ()
	{
		return chargingState == 1;
	}
	
	public int getTemperature() {
		return temperature;
	}
	
	/**
	 * Returns true for any of the mapped error codes and false for anything else, including 0.
	 */
	public boolean handleErrorCode (int errorCode, boolean isNotBusy) {
		boolean result = true;
		// Positive codes are read as unsigned bytes and turned into their signed value, so 236
		// becomes -20 (no paper) and 255 becomes -1; negative codes are used as given.
		if(errorCode > 0){
			errorCode = errorCode - 256;
		}
		
		switch (errorCode) {
			case -1:
				log("Error - General Error: " + errorCode + ", isPrinting: " + isNotBusy, 1);
	    		// A general error raises an event only when isNotBusy is true; it is logged either
	    		// way and the method still returns true.
	    		if (isNotBusy)
	    		{
	    			StatusRequest3190 generalError = new StatusRequest3190();
	        		statusListener.onEvent(generalError);
	    		}
				break;
			case -101:
				log("Error - Low battery power off", 1);
				StatusRequest3182 power = new StatusRequest3182();
				statusListener.onEvent(power);
				break;
			case -100:
				log("Error - Battery overheat power off", 1);
				StatusRequest3181 overheat = new StatusRequest3181();
				statusListener.onEvent(overheat);
				break;
			case -27:
				log("Error - Battery low for printing", 1);
				StatusRequest3198 battery = new StatusRequest3198();
				statusListener.onEvent(battery);
				break;
			case -102:
				log("Error - Battery overheat warning", 1);
				StatusRequest3183 heat = new StatusRequest3183();
				statusListener.onEvent(heat);
				break;

			case -20:
				log("Error - No paper", 1);
				StatusRequest3191 noPaper = new StatusRequest3191();
				statusListener.onEvent(noPaper);
				break;
			case -21:
				log("Error - Jammed", 1);
				StatusRequest3192 jammed = new StatusRequest3192();
				statusListener.onEvent(jammed);
				break;
			case -22:
				log("Error - Image Error", 1);
				StatusRequest3193 imageError = new StatusRequest3193();
				statusListener.onEvent(imageError);
				break;
			case -23:
				log("Error - Cover opened", 1);
				StatusRequest3194 coverOpened = new StatusRequest3194();
				statusListener.onEvent(coverOpened);
				break;
			case -25:
				log("Error - Get paper error", 1);
				StatusRequest3196 paperError = new StatusRequest3196();
				statusListener.onEvent(paperError);
				break;
			case -24:
				log("Error - Invalid paper", 1);
				StatusRequest3195 invalidPaper = new StatusRequest3195();
				statusListener.onEvent(invalidPaper);
				break;
			case -26:
				log("Error - Printer head overheat", 1);
				StatusRequest3197 headOverheat = new StatusRequest3197();
				statusListener.onEvent(headOverheat);
				break;

			case -103:
				log("Error - Low temperature", 1);
				StatusRequest3184 lowTemp = new StatusRequest3184();
				statusListener.onEvent(lowTemp);
				break;

			case -30:
				log("Error - Ejecting Paper", 1);
				StatusRequest319B ejecting = new StatusRequest319B();
				statusListener.onEvent(ejecting);
				break;
			case -29:
				log("Error - Hardware error", 1);
				StatusRequest319A hardware = new StatusRequest319A();
				statusListener.onEvent(hardware);
				break;
			case -28:
				log("Error - Printer head low temperature", 1);
				StatusRequest3199 headLowTemp = new StatusRequest3199();
				statusListener.onEvent(headLowTemp);
				break;
			default:
				log("Unknown Error Status: " + errorCode, 1);
				result = false;
				break;
		}

		return result;
	}

	private void notifyScanResult (RankedEntry result) {
		// A missing scan listener only drops the result with a warning.
		if (scanListener == null) {
			log ("WARNING: OnScanResultListener is NULL", 0);
		} else {
			scanListener.onDeviceFound(result);
		}
	}

	private void notifyConnectStatus (int status) {
		if (connectListener == null) {
			log ("WARNING: OnConnectStatusChangeListener is NULL", 0);
		} else {
			connectListener.onConnectStatusChanged(status);
		}
	}

	/**
	 * Every call notifies the listener, even when the state does not change. Only a move from
	 * CONNECTED to DISCONNECTED clears the cached device status, and that happens before the new
	 * state is stored and announced.
	 */
	private void setConnectState(int newState) {
		if (connectState == BluetoothGatt.STATE_CONNECTED && newState == BluetoothGatt.STATE_DISCONNECTED) {
			resetRemoteDevice();
		}
		
		connectState = newState;
		notifyConnectStatus(connectState);
	}
	
    private void unregisterReceiver() {
    	if (receiver != null) {
    		try {
    			// Android throws IllegalArgumentException for a receiver that is not registered;
    			// it is logged and the field is still cleared.
    			context.unregisterReceiver(receiver);
    		} catch (IllegalArgumentException e) {
    			log ("IllegalArgumentException unregisterReceiver BTC BluetoothReceiver", 1);
    		}
    		receiver = null;
    	}
    }
    
    private void createReceiver() {
    	receiver = new BroadcastReceiver() {
    		@Override
			public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
			    
			    if (action == null) {
			    	return;
			    }
			    
			    switch (action) {
			    	case BluetoothDevice.ACTION_FOUND:
			    		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    		short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
			    		if (device != null) {
			    			// Only classic or dual-mode devices are reported, with the RSSI as
			    			// rank (0 when the broadcast carries none).
			    			if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
			    				log ("onBluetoothScanResult: " + device.getName() + " mac address : " + device.getAddress(), 4);
				    			RankedEntry result = new RankedEntry();
				    			result.key = device.getName();
				    			result.value = device.getAddress();
				    			result.rank = rssi;
				    			notifyScanResult(result);
			    			}
			    		}
			    		break;
			    	case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                        log("Bluetooth ACTION_ACL_DISCONNECTED", 0);

                        BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (d != null) {
                            log("BTC disconnect with " + d.getName() + " (" + d.getAddress() + ")", 1);
                            // The disconnect is acted on only for a named device whose address
                            // equals the last connect attempt; all others are logged and ignored.
                            if (d.getName() != null) {
                                if (connectedAddress == null) {
                                    log("BTC connected device is null, ignore this disconnect event", 1);
                                } else if (d.getAddress().compareTo(connectedAddress) != 0) {
                                    log("BTC connected device is " + connectedAddress + ", not the disconnected addr " + d.getAddress(), 1);
                                } else {
                                    setEventPolling(true);
                                    // Only a connected link is torn down here. setConnectState
                                    // already clears the cached status on that transition, and
                                    // resetRemoteDevice then runs once more.
                                    if (connectState == BluetoothGatt.STATE_CONNECTED) {
                                        if (sppClient != null) {
                                            sppClient.disconnect(false);
                                        }
                                        setConnectState(BluetoothGatt.STATE_DISCONNECTED);
                                        resetRemoteDevice();
                                    }
                                    // If discovery was running, scanDevices(true) cancels and
                                    // restarts it and re-arms the rescan timer.
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isDiscovering()) {
                                            log("Bluetooth is discovering, restart scan", 1);
                                            scanDevices(true);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
			    	case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
			    		BluetoothDevice bondState = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    		if (bondState != null) {
			    			switch (bondState.getBondState()) {
			    				case BluetoothDevice.BOND_NONE:
			    					log("ACTION_BOND_STATE_CHANGED bond none", 1);
			    					log("ACTION_BOND_STATE_CHANGED unknown case: " + bondState.getBondState(), 1);
			    					break;
			    				case BluetoothDevice.BOND_BONDING:
			    					log("ACTION_BOND_STATE_CHANGED bonding...", 1);
			    					// Bonding in progress is reported to the connect listener as
			    					// status 3, outside the BluetoothGatt states used elsewhere,
			    					// and is not stored in connectState.
			    					notifyConnectStatus(3);
			    					break;
			    				case BluetoothDevice.BOND_BONDED:
			    					log("ACTION_BOND_STATE_CHANGED bonded!", 1);
			    					break;
			    				default:
			    					log("ACTION_BOND_STATE_CHANGED unknown case: " + bondState.getBondState(), 1);
			    			}
			    		}
			    		break;
			    	case BluetoothAdapter.ACTION_STATE_CHANGED:
			    		final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			    		log("Bluetooth ACTION_STATE_CHANGED: " + state, 1);
				        // The adapter listener gets 0 for on, 1 for turning on, 2 for off and 3
				        // for turning off, and it is called unchecked. Off also marks the link
				        // disconnected and disconnects the SPP client before notifying.
				        switch(state) {
				        	case BluetoothAdapter.STATE_OFF:
								setConnectState(BluetoothGatt.STATE_DISCONNECTED);
								if (sppClient != null) {
									sppClient.disconnect(false);
								}
				        		log("BTCMain Bluetooth ACTION_STATE_CHANGED: OFF " + state, 1);
				        		adapterListener.onStateChanged(2);

				        		break;
				        	case BluetoothAdapter.STATE_TURNING_ON:
				        		adapterListener.onStateChanged(1);
				        		break;
				        	case BluetoothAdapter.STATE_ON:
				        		log("BTCMain Bluetooth ACTION_STATE_CHANGED: ON " + state, 1);
				        		adapterListener.onStateChanged(0);
				        		break;
				        	case BluetoothAdapter.STATE_TURNING_OFF:
				        		adapterListener.onStateChanged(3);
				    			break;
				        }
			    		break;
			    	case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
			    		break;
			    	default:
			    		log ("Unknown action " + action, 1);
			    		break;
			    }
    		}
    	};
    }
    
    // a listener for extend application handle Bluetooth adapter's turning in or off event
    void setAdapterListener (AdapterStateListener adapterStateListener) {
    	adapterListener = adapterStateListener;
    }
    
    public interface ScanResultListener {
    	public void onDeviceFound (RankedEntry deviceInfo);
    }
    
    /**
     * Receives the BluetoothGatt STATE_* values from setConnectState, plus 3 while bonding.
     */
    public interface ConnectStatusListener {
    	public void onConnectStatusChanged (int status);
    }
    
    public interface AdapterStateListener {
    	public void onStateChanged (int status);
    }
	/**
	 * check bluetooth status
	 * @return boolean
	 */
	public boolean isBluetoothEnabled() {
		if (bluetoothAdapter == null) {
			log ("ERROR! the mBluetoothAdapter is null for get BT status", 0);
			return false;
		} 
		
		int state = bluetoothAdapter.getState();
		log ("isBtSwitchStatus in btc " + state, 1);
		// TURNING_OFF still counts as enabled; TURNING_ON does not.
		return (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_OFF);
	}

    /**
     * Accepts a buffer that starts with the response header, or with the request header, which is
     * logged as a device event. Two zero bytes mean an empty or fully consumed buffer and fail
     * silently; any other start is logged in hex and fails, which ends packet parsing for that
     * read.
     */
    private boolean hasValidSignature (byte[] bytes) {
    	if (bytes == null || bytes.length < 2) {
    		return false;
    	}

        if (bytes[0] != ResponsePacket.RESPONSE_HEADER[0] || bytes[1] != ResponsePacket.RESPONSE_HEADER[1]) {
            if(bytes[0] == ResponsePacket.REQUEST_HEADER[0] && bytes[1] == ResponsePacket.REQUEST_HEADER[1]) {
            	log ("Receive BTC event", 2);
                return true;
            }
            if(bytes[0] == 0 && bytes[1] == 0) return false;
            
            log ("WARNING: Invalid signature!! Data: " + AppLogger.toHexString(bytes, 0, bytes.length), 1);
            return false;
        }
        
        return true;
    }
    
    /**
     * The packet goes on in the next read, which is put after the count bytes already in buffer.
     * Returns the new count, or -1 when that read fails.
     */
    private int readRest (byte[] buffer, int count) {
        byte[] rest = new byte[buffer.length - count];
        int more = readData(rest);
        if (more <= 0) {
            log("ERROR!! Read response not complete", 0);
            return -1;
        }
        System.arraycopy(rest, 0, buffer, count, more);
        return count + more;
    }

    /**
     * Complete means the 4-byte header is present, its uint16 length at offset 2 is at least 4,
     * and both the bytes read and the buffer hold that many. With a length field of 12, 8 bytes
     * read fail and 12 or more pass; with fewer than 4 bytes read, the length stays 0 and the
     * check fails.
     */
    private boolean isResponseComplete (byte[] bytes, int length) {
        int dataSize = 0;
        if (length >= 4) {
            dataSize = ResponsePacket.bytesToUint16(bytes, 2);
            log("response data size is " + dataSize, 4);
        }
        if (dataSize == 0) {
        	log ("received but data is 0", 1);
        	return false;
        } else if (dataSize < 4) {
        	return false;
        } else if (length < dataSize || bytes.length < dataSize) {
	        return false;
	    }
        
        log("dataSize: " + length + ", len: " + dataSize + "Data >> " + AppLogger.toHexString(bytes, 0, dataSize), 2);
        return true;
    }
    
	/**
	 * Replaces any pending timer with a new one-shot task 8 * 1000 ms later, since java.util.Timer
	 * delays are in milliseconds. The task does nothing once the adapter is gone or scanning is
	 * off. stopRescanTimer takes and releases the lock itself, so it runs before this method takes
	 * the lock.
	 */
	private void startRescanTimer () {
		if (rescanTimer != null) {
			stopRescanTimer();
		}
		
		lock.acquire();
		log ("start ReScanTimer", 1);
		
		rescanTimer = new Timer();
		TimerTask retry = new TimerTask() {
			@Override
			public void run() {
				if (bluetoothAdapter == null) {
					return;
				}
				
				if (scanning) {
					log ("Rescan BTC", 1);
					scanDevices(true);
				}
			}
		};
		
		rescanTimer.schedule(retry, 8 * 1000);
		lock.release();
	}
	
	/**
	 * With no timer pending, this only logs.
	 */
	private void stopRescanTimer () {
		lock.acquire();
		log ("destroy ReScanTimer", 1);
		
		if (rescanTimer != null) {
			rescanTimer.cancel();
			rescanTimer = null;
		}
		lock.release();
	}
}
