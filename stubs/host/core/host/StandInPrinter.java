// Stand-in for the photo printer, a Bluetooth device: found by discovery, bonded, it sits behind the SPP socket's streams and answers the request packets of app/btc/transfer from its own state.
package core.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInPrinter {
    /** Request packets start with "Ab", response and event packets with "aB"; events carry command 0xEE. */
    private static final byte[] REQUEST = {'A', 'b'};
    private static final byte[] RESPONSE = {'a', 'B'};
    private static final int EVENT = 0xEE;
    private static final int NO_PAPER = -20;
    private static final int IMAGE_ERROR = -22;
    private static StandInPrinter current;

    public final String address;
    public final String name;
    public volatile int batteryLevel = 80;
    public volatile boolean charging = false;
    public volatile boolean paper = true;
    public volatile int temperature = 25;
    public volatile int status = 0;
    public volatile int totalPrinted = 0;
    public volatile byte[] firmware = new byte[0];
    /** Bytes the link hands the phone at most in one read, as a radio frame holds: longer packets arrive in parts. */
    public volatile int frame = Integer.MAX_VALUE;
    private final File printedFile;
    private byte[] image = new byte[0];
    private int received = 0;
    private boolean verified = false;
    private int fwReceived = 0;
    private boolean fwVerified = false;
    /** MCU 00.4100 and main board 00.22F0, in the exchange reply's order: a printer that is due the 00.7900 firmware. */
    private final byte[] versions = {0, 0x41, 0, 0, 0x22, (byte) 0xF0};
    private volatile Link toApp = new Link();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private BluetoothDevice device;

    public StandInPrinter(String address, File printedFile) {
        this.address = address;
        this.name = "Printer-" + address.substring(address.length() - 8).replace(":", "");
        this.printedFile = printedFile;
    }

    /** Switches the phone's Bluetooth on and puts this printer in range: a named, classic, bonded device. */
    public BluetoothDevice install() {
        current = this;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The link drops (printer switched off): the stream ends and the phone reports the ACL loss. */
    public void dropLink() {
        toApp.end();
        Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        lost.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
    }

    /** The printer has pictures for the phone and goes into data-receive mode (event 48). */
    public void announceData() {
        event(48, 0, new byte[2]);
    }

    private synchronized void receive(byte[] b, int off, int len) {
        fromApp.write(b, off, len);
        byte[] buf = fromApp.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 4) {
            int size = u16(buf, pos + 2);
            if (buf[pos] != REQUEST[0] || buf[pos + 1] != REQUEST[1] || size < 6) {
                pos = buf.length;
                break;
            }
            if (buf.length - pos < size) {
                break;
            }
            handle(buf[pos + 4] & 0xFF, buf[pos + 5] & 0xFF, Arrays.copyOfRange(buf, pos + 6, pos + size));
            pos += size;
        }
        fromApp.reset();
        fromApp.write(buf, pos, buf.length - pos);
    }

    private void handle(int command, int sub, byte[] p) {
        switch (command << 8 | sub) {
            case 0x0700: // start image transfer: size, index, 0, resume offset
                if (u32(p, 8) == 0) {
                    image = new byte[(int) u32(p, 0)];
                    received = 0;
                }
                verified = false;
                reply(command, sub, 0, 0);
                break;
            case 0x0401: // clear image buffer
            case 0x0802: // cancel transfer
                received = 0;
                reply(command, sub, 0);
                break;
            case 0x0800: { // image chunk: last flag, index, length, data
                int len = u16(p, 3);
                System.arraycopy(p, 5, image, received, len);
                received += len;
                reply(command, sub, 0);
                break;
            }
            case 0x0801: { // integrity: check type (0 = SHA-256), index, length, hash
                byte[] hash = Arrays.copyOfRange(p, 5, 5 + u16(p, 3));
                verified = p[0] == 0 && received == image.length
                        && Arrays.equals(hash, sha256(Arrays.copyOf(image, received)));
                reply(command, sub, 0);
                event(0, verified ? 0 : IMAGE_ERROR, le(u16(p, 1), 2));
                break;
            }
            case 0x0400: { // print the received image
                int result = !paper ? NO_PAPER : !verified ? IMAGE_ERROR : 0;
                reply(command, sub, result);
                if (result == 0) {
                    print();
                    event(1, 0, le(u16(p, 0), 2));
                }
                break;
            }
            case 0x0500: // exchange information: product version, MCU and main board versions, name, GUID, palette, address
                reply(command, sub, 0, cat(cat(text("1.0.0"), versions),
                        cat(cat(text(name), text(address)), new byte[9])));
                break;
            case 0x0600: // product state: device status, print status, charging
                reply(command, sub, 0, status, paper ? 0 : NO_PAPER, charging ? 1 : 0);
                break;
            case 0x0601:
                reply(command, sub, 0, batteryLevel);
                break;
            case 0x0602:
                reply(command, sub, 0, temperature);
                break;
            case 0x0603:
                reply(command, sub, 0, cat(le(received, 4), le(image.length, 4)));
                break;
            case 0x0604:
                reply(command, sub, 0, le(totalPrinted, 4));
                break;
            case 0x0710: // firmware transfer start: size
                firmware = new byte[(int) u32(p, 0)];
                fwReceived = 0;
                fwVerified = false;
                reply(command, sub, 0, 0);
                break;
            case 0x0810: { // firmware chunk: last flag, length, data
                int len = u16(p, 1);
                System.arraycopy(p, 3, firmware, fwReceived, len);
                fwReceived += len;
                reply(command, sub, 0);
                break;
            }
            case 0x0811: { // firmware integrity: check type (0 = SHA-256), length, hash
                byte[] hash = Arrays.copyOfRange(p, 3, 3 + u16(p, 1));
                fwVerified = p[0] == 0 && fwReceived == firmware.length && Arrays.equals(hash, sha256(firmware));
                reply(command, sub, 0);
                event(16, fwVerified ? 0 : IMAGE_ERROR, new byte[0]);
                break;
            }
            case 0x0812: // cancel firmware transfer
                fwReceived = 0;
                fwVerified = false;
                reply(command, sub, 0);
                break;
            case 0x0410: // start the upgrade with the verified firmware, then report it done
                reply(command, sub, fwVerified ? 0 : -1);
                if (fwVerified) {
                    fwVerified = false;
                    event(17, 0, new byte[0]);
                }
                break;
            default:
                reply(command, sub, -1);
                break;
        }
    }

    private void print() {
        try (FileOutputStream out = new FileOutputStream(printedFile)) {
            out.write(image, 0, received);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        totalPrinted++;
    }

    private void reply(int command, int sub, int result, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        reply(command, sub, result, bytes);
    }

    private void reply(int command, int sub, int result, byte[] payload) {
        byte[] packet = new byte[7 + payload.length];
        packet[0] = RESPONSE[0];
        packet[1] = RESPONSE[1];
        System.arraycopy(le(packet.length, 2), 0, packet, 2, 2);
        packet[4] = (byte) command;
        packet[5] = (byte) sub;
        packet[6] = (byte) result;
        System.arraycopy(payload, 0, packet, 7, payload.length);
        toApp.put(packet);
    }

    private void event(int type, int value, byte[] payload) {
        reply(EVENT, type, value, payload);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static long u32(byte[] b, int off) {
        return u16(b, off) | (long) u16(b, off + 2) << 16;
    }

    private static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    private static byte[] text(String s) {
        return cat(new byte[]{(byte) s.length()}, s.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The printer's side of the link toward the phone: bytes wait here until the phone reads them. */
    private final class Link extends InputStream {
        private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
        private boolean closed = false;

        synchronized void put(byte[] bytes) {
            queue.write(bytes, 0, bytes.length);
            notifyAll();
        }

        synchronized void end() {
            closed = true;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return queue.size();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (queue.size() == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (queue.size() == 0) {
                return -1;
            }
            byte[] all = queue.toByteArray();
            int n = Math.min(Math.min(len, frame), all.length);
            System.arraycopy(all, 0, b, off, n);
            queue.reset();
            queue.write(all, n, all.length - n);
            return n;
        }
    }

    /** The phone's SPP socket: its streams lead to the printer in range. */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        /** Opening the RFCOMM channel takes the radio a moment, as with a real printer. */
        @Implementation
        protected void connect() throws IOException {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            super.connect();
        }

        @Implementation
        protected InputStream getInputStream() {
            return current.toApp;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    current.receive(b, off, len);
                }
            };
        }
    }

    /** The phone's side of the printer: each RFCOMM socket is a new connection, on a fresh link (a dropped one stays dropped). */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            current.toApp = current.new Link();
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** The phone's adapter: discovery finds the printer in range under its address. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (current != null) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, current.device);
                found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            return started;
        }
    }
}
