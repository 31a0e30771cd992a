/*
 * Wraps an RFCOMM serial-port link to one remote Bluetooth device and offers blocking read and
 * write calls that each give up after a timeout. start creates a HandlerThread. Its handler
 * carries out the connect and graceful disconnect requests that connect and disconnect post to it,
 * so socket setup runs off the caller's thread and reports its outcome through ConnectionCallback.
 * Once connected, write and read each hand their stream I/O to a short-lived worker thread and
 * join it for at most the given timeout, staging bytes in fixed 990-byte arrays under writeLock.
 * start must come before connect, since connect returns ERROR while no handler exists; stop closes
 * the socket and ends the thread.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import ability.MessageWrapper;
import app.remote.log.AppLogger;
import app.util.sync.SemaphoreLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This class implements Bluetooth Client abstracts for the other side
 *
 */
public class BluetoothSppClient {
    /**
     * Service record UUID used by the first connect attempt and by the quick retry; the reflective
     * fallback opens a fixed channel instead.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Return codes of the public methods and the errorCode handed to the callbacks; ERROR also
     * marks "no bytes yet" in lastReadCount.
     */
    private static final short SUCCESS = 0;
    private static final short ERROR = -1;

    /**
     * The `what` codes handled by the handler from createHandler; any other value is only logged.
     */
    private static final short WHAT_CONNECT = 0;
    private static final short WHAT_DISCONNECT = 1;

    /**
     * Created by start and cleared by quitThread. connect and the graceful path of disconnect post
     * to it only while it is non-null, checked under stateLock.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    private BluetoothAdapter adapter = null;
    private BluetoothDevice device = null;
    /**
     * Assigned on the handler thread by a connect request. flush, write, available and read fetch
     * its streams lazily if inputStream or outputStream is still null.
     */
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * closeSocket calls onDisconnect on whichever thread closes the socket, so it can run on a
     * caller's thread (stop, forced disconnect) or on the handler thread.
     */
    private ConnectionCallback listener = null;

    // only use for raw write and read
    private int dataLength = 0;
    /**
     * Set by the write worker on an IOException, or by write itself on a timeout; write then posts
     * a graceful disconnect.
     */
    private boolean failed = false;
    /**
     * Byte count the read worker placed in readBuffer, or ERROR until it finishes. After a partial
     * hand-out, read lowers it to the bytes still held.
     */
    private int lastReadCount = -1;
    /**
     * Staging areas of write and of read. A single call moves at most 990 bytes; a longer array
     * makes the copy or the read throw IndexOutOfBoundsException.
     */
    private byte[] buffer = new byte[990];
    private final byte[] readBuffer = new byte[990];
    /**
     * The read worker whose bytes no read has taken yet: one still reading after its wait timed out
     * is waited on again by the next read rather than started anew, so its bytes are not lost.
     */
    private Thread reader = null;
    /**
     * The write worker of the last write; while it is still sending, a new write is refused.
     */
    private Thread writer = null;
    /**
     * Guards buffer, readBuffer, reader, writer, dataLength, failed and lastReadCount. Read and
     * write share these fields with their worker threads, so only one read or write runs at a
     * time; a read worker left reading by a timeout touches only readBuffer and lastReadCount.
     */
    private final SemaphoreLock writeLock = new SemaphoreLock();

    /**
     * Serialises start, stop, the message post in connect, and disconnect, so handler and
     * handlerThread are not replaced while a request is being posted.
     */
    private final SemaphoreLock stateLock = new SemaphoreLock();

    public interface ConnectionCallback {
        void onConnectResult(int errorCode);
        void onDisconnect(int errorCode);
        void onFailure(int code, int errorCode);
    }

    /**
     * Nothing runs until start. The adapter resolves the device address and cancels discovery
     * during a connect request.
     */
    public BluetoothSppClient(BluetoothAdapter adapter, ConnectionCallback listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    private void log(String log, int logLevel) {
        AppLogger.log("[BluetoothSPPClient] " + log, logLevel);
    }

    /**
     * Any existing handler thread is ended first, and quitThread waits for it to die, so a
     * repeated start leaves a single running thread.
     */
    public void start() {
        stateLock.acquire();
        if (handlerThread != null) {
            log("Warning! Spp client thread already exist. Would restart it", 1);
            quitThread();
        }

        handlerThread = new HandlerThread("SppClientThread");
        handlerThread.start();

        handler = createHandler(handlerThread);
        stateLock.release();
    }

    /**
     * The socket is closed first, which calls onDisconnect when the close succeeds; then the
     * handler thread is ended and no further requests can be posted.
     */
    public void stop() {
        stateLock.acquire();
        closeSocket();
        if (handlerThread != null) {
            quitThread();
        }
        stateLock.release();
    }

    /**
     * Connect to remote Bluetooth server at specified device address
     * @param deviceAddress Bluetooth device address (MAC address) to connect
     * @return 0 if send message successfully, otherwise error code
     */
    public int connect(String deviceAddress) {
        // This check happens before stateLock is taken. It returns 10 rather than ERROR, so a
        // caller can tell "already connected" apart from "no handler".
        if (socket != null && socket.isConnected()) {
            log("Spp client already connected!", 1);
            // busy for connected, not for connecting
            return 10;
        }

        stateLock.acquire();

        MessageWrapper connectMsg = new MessageWrapper(WHAT_CONNECT);
        // The address is upper-cased because BluetoothAdapter.getRemoteDevice accepts only
        // upper-case hex addresses.
        connectMsg.putString("device_address", deviceAddress.toUpperCase());

        if (handler == null) {
            stateLock.release();
            return ERROR;
        }

        // This only queues the request; the outcome arrives later through onConnectResult, so
        // SUCCESS here means posted, not connected.
        handler.sendMessage(connectMsg.toMessage());
        stateLock.release();

        return SUCCESS;
    }

    /**
     * Disconnect from remote Bluetooth server
     * @return 0
     */
    public int disconnect(boolean forceClose) {
        // forceClose closes the socket at once on the caller's thread. Otherwise the close is
        // queued behind any pending connect, and a failed close is reported as
        // onFailure(WHAT_DISCONNECT, ERROR). With no handler and no force nothing happens, yet
        // SUCCESS is still returned.
        stateLock.acquire();

        if (forceClose) {
            closeSocket();
        } else if (handler != null) {
            MessageWrapper message = new MessageWrapper(WHAT_DISCONNECT);
            handler.sendMessage(message.toMessage());
        }

        stateLock.release();

        return SUCCESS;
    }

    /**
     * Returns ERROR only when no output stream can be obtained; an IOException from flush itself
     * is printed and SUCCESS is returned.
     */
    public int flush() {
        int ret = SUCCESS;
        if (outputStream == null) {
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                log("Unable to get output stream", 0);
                e.printStackTrace();
                return ERROR;
            }
        }

        try {
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Sends buf through a worker thread and waits at most timeout milliseconds for it. A null or
     * empty buf returns ERROR with no I/O, and an over-long buf rethrows the copy's exception
     * after releasing writeLock. Example: for a 100-byte buf, dataLength becomes 100 and the
     * worker writes buffer[0..99].
     */
    public int write(final byte[] buf, int timeout) {
        int ret = ERROR;
        if (buf == null) {
            log("Null write data!", 0);
        } else if (buf.length <= 0) {
            log("Zero write data!", 0);
        } else {
            if (outputStream == null) {
                try {
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    log("Unable to get output stream", 0);
                    e.printStackTrace();
                    return ret;
                }
            }


            // The worker reads buffer and dataLength, not buf, so the caller's array can be reused
            // as soon as write returns, even if the send is still running.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.write(buffer, 0, dataLength);
                    } catch (IOException e) {
                        failed = true;
                        log("Couldn't write data from the other device, disconnect it", 0);
                        e.printStackTrace();
                    }
                }
            });

            writeLock.acquire();
            // A worker left alive by a timed-out write keeps its place here, so every later write
            // returns ERROR until that send ends; this also keeps buffer from being overwritten
            // mid-send.
            if (writer != null && writer.isAlive()) {
                log("ERROR: Previous write still pending!!", 0);
                writeLock.release();
                return ret;
            }
            writer = thread;
            // Reset before the new worker starts, so an earlier write's failure is not counted
            // against this one.
            failed = false;
            dataLength = buf.length;
            try {
                System.arraycopy(buf, 0, buffer, 0, dataLength);
            } catch (IndexOutOfBoundsException e) {
                writeLock.release();
                throw e;
            }
            synchronized (thread) {
                thread.start();
                try {
                    // A timeout of 0 waits without limit, as Thread.join defines. A worker still
                    // running after the wait is left alive, and the write is marked failed.
                    thread.join(timeout);
                    if (failed) {
                        log("ERROR: Write failed!!", 0);
                    }

                    if(thread.isAlive()) {
                        log("ERROR: Write timeout!!", 0);
                        failed = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            writeLock.release();

            if (failed) {
                // Uses the graceful kind of disconnect, so the socket closes later on the handler
                // thread and this call returns without waiting for it.
                disconnect(false);
            } else {
                ret = SUCCESS;
            }
        }

        return ret;
    }

    /**
     * Returns the count that the input stream reports as readable without blocking, or ERROR if
     * the stream cannot be obtained or queried.
     */
    public int available() {
        int count = ERROR;
        if (inputStream == null) {
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                log("Unable to get input stream", 0);
                e.printStackTrace();
                count = ERROR;
            }
        }

        if (inputStream != null) {
            try {
                count = inputStream.available();
            } catch (IOException e) {
                log("Unable to get input stream", 0);
                e.printStackTrace();
            }
        }

        return count;
    }

    /**
     * Copies up to buf.length bytes into buf within timeout milliseconds and returns the count. It
     * returns ERROR on a null buf, a timeout, or a worker whose read threw, and passes a 0 or -1
     * from the stream back unchanged.
     */
    public int read(byte[] buf, int timeout) {
        int ret = ERROR;
        if (buf == null) {
            log("Null read buffer!", 0);
        } else {
            if (inputStream == null) {
                try {
                    inputStream = socket.getInputStream();
                } catch (IOException e) {
                    log("Unable to get input stream", 0);
                    e.printStackTrace();
                    return ret;
                }
            }

            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // dataLength was set from the caller's buf before this worker starts, so
                        // the stream is asked for at most that many bytes.
                        lastReadCount = inputStream.read(readBuffer, 0, dataLength);
                    } catch (IOException e) {
                        log("Couldn't read data from the other device", 0);
                        e.printStackTrace();
                    }
                }
            });

            writeLock.acquire();
            // A new worker starts unless the last one is still reading or holds bytes not yet
            // taken; one that ended without bytes (a closed stream) leaves nothing to take.
            if (reader == null || !reader.isAlive() && lastReadCount <= 0) {
                // Reset first, so a worker that dies on an exception leaves ERROR behind rather
                // than a stale count.
                lastReadCount = ERROR;
                dataLength = buf.length;
                reader = thread;
                thread.start();
            }
            try {
                // When an earlier worker is reused, this join returns at once if that worker has
                // already finished.
                reader.join(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (reader.isAlive()) {
                log("ERROR: Read timeout!!", 0);
            } else {
                ret = lastReadCount;
                if (lastReadCount <= 0) {
                    log("ERROR: Read failed!! " + lastReadCount, 0);
                }
                // Bytes beyond buf.length stay for the next read.
                if (ret > buf.length) {
                    ret = buf.length;
                } else {
                    // Clearing reader only when every held byte fits in buf lets the next read
                    // start a fresh worker.
                    reader = null;
                }
            }

            if (ret > 0) {
                System.arraycopy(readBuffer, 0, buf, 0, ret);
                if (reader != null) {
                    lastReadCount -= ret;
                    // Example: 50 bytes are held and buf has 20. Twenty are copied out,
                    // lastReadCount drops to 30, and bytes 20..49 move to 0..29. The next read
                    // finds the dead worker still holding 30, starts no new worker, returns those
                    // 30 and clears reader.
                    System.arraycopy(readBuffer, ret, readBuffer, 0, lastReadCount);
                }
            }

            writeLock.release();
        }

        return ret;
    }

    /**
     * Returns true, and calls onDisconnect, only when an existing socket closed without error.
     * With no socket it returns false, which the WHAT_DISCONNECT handler reports as a failure.
     */
    private boolean closeSocket() {
        boolean ret = false;
        if (socket != null) {
            try {
                socket.close();
                listener.onDisconnect(SUCCESS);
                ret = true;
            } catch (IOException e) {
                log("Could not close the client socket", 0);
            }
        }

        return ret;
    }

    /**
     * handler is cleared first so no new request can be posted; then this polls every 10 ms until
     * the looper thread has exited. Callers hold stateLock while it runs.
     */
    private void quitThread() {
        if (handlerThread != null) {
            handler = null;
            handlerThread.quit();
            while (handlerThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            handlerThread = null;
        }
    }

    /**
     * Runs on the HandlerThread's looper, so connect attempts and graceful closes are handled one
     * at a time in posting order. Each exit from the connect case calls onConnectResult exactly
     * once.
     */
    private Handler createHandler(HandlerThread handlerThread) {
        return new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                MessageWrapper message = new MessageWrapper(msg);

                switch (msg.what) {
                    case WHAT_CONNECT:
                        try {
                            log("BTC Connect: " + message.getString("device_address"), 1);
                            device = adapter.getRemoteDevice(message.getString("device_address"));
                        } catch (IllegalArgumentException e) {
                            log("Cannot get target Bluetooth device", 0);
                            e.printStackTrace();
                            listener.onConnectResult(ERROR);
                            break;
                        }

                        try {
                            log("BTC createRfcommSocketToServiceRecord...", 1);
                            // If this throws, the device's createRfcommSocket(int) is looked up by
                            // reflection and invoked on channel 1. Every failure along that path
                            // reports ERROR and abandons the request.
                            socket = device.createRfcommSocketToServiceRecord(sppUuid);
                        }
                        catch (IOException e) {
                            log("createRfcommSocketToServiceRecord failed, try method createRfcommSocket", 0);
                            Method m = null;
                            try {
                                m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            } catch (NoSuchMethodException e1) {
                                log("Cannot get createRfcommSocket method", 0);
                                e1.printStackTrace();
                                listener.onConnectResult(ERROR);
                                break;
                            }
                            try {
                                socket = (BluetoothSocket) m.invoke(device, 1);
                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                                listener.onConnectResult(ERROR);
                                break;
                            } catch (InvocationTargetException e1) {
                                e1.printStackTrace();
                                listener.onConnectResult(ERROR);
                                break;
                            }
                            log("createRfcommSocket OK", 1);
                        }

                        // cancel an ongoing discovery before connecting
                        if(adapter.isDiscovering()) {
                            log("discovery is ongoing, do cancel discovering!", 1);
                            adapter.cancelDiscovery();
                        } else {
                            log("it no need to cancel discovery", 4);
                        }

                        //Connect the device through the socket. This will block
                        //until it succeeds or throws an exception
                        long connectStartTime = System.currentTimeMillis();
                        boolean retryConnected = false;
                        try {
                            log("BTC start connect...", 1);
                            socket.connect();
                        } catch (IOException connectException) {
                            // A failure that comes back more than 0 and under 220 ms after the
                            // start is retried once, after 100 ms, with a fresh service-record
                            // socket. Example: a failure after 150 ms is retried, but one after 3
                            // s is not. A slower failure, or a retry that also fails, closes the
                            // socket and reports ERROR.
                            if (System.currentTimeMillis() - connectStartTime > 0
                                    && System.currentTimeMillis() - connectStartTime < 220) {
                                // Couldn't connect in 220ms
                                log("Bluetooth connect fail in 220ms, wait 100ms and retry", 0);
                                try {
                                    socket.close();
                                } catch (IOException closeException) {
                                    log("Could not close the client socket", 0);
                                }
                                try {
                                    Thread.sleep(100);
                                    socket = device.createRfcommSocketToServiceRecord(sppUuid);
                                    socket.connect();
                                    retryConnected = true;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!retryConnected) {
                                // Unable to connect; close the socket and get out
                                connectException.printStackTrace();

                                try {
                                    socket.close();
                                } catch (IOException closeException) {
                                    log("Could not close the client socket", 0);
                                }

                                listener.onConnectResult(ERROR);
                                break;
                            }
                        }

                        // Get input/output stream
                        try {
                            // If this throws, SUCCESS is still reported; read, write, available
                            // and flush then try to fetch the streams from the socket themselves.
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                        } catch (IOException e) {
                            log("Error occurs while creating input/output stream", 0);
                            e.printStackTrace();
                        }

                        log("BTC connect success", 1);
                        listener.onConnectResult(SUCCESS);
                        break;
                    case WHAT_DISCONNECT:
                        // A false result here covers both a missing socket and a close that threw.
                        if (!closeSocket()) {
                            listener.onFailure(WHAT_DISCONNECT, ERROR);
                        }
                        break;
                    default:
                        log("Unknown spp client msg: " + msg.what, 0);
                        break;
                }
            }
        };
    }
}
