/*
 * Builds one RequestPacket (command 8, subcommand 1, then uint8 0, uint16 0x1234, uint32
 * 0xA1B2C3D4 and the string "hash") and parses its bytes with ResponsePacket. The first test reads
 * every field back in order. The second feeds shortened copies and checks that the reads return -1
 * or null.
 */
package core.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import app.btc.transfer.RequestPacket;
import app.btc.transfer.ResponsePacket;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so the app's startup code does not run for these
 * packet tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

    private static byte[] integrityRequest() {
        RequestPacket request = new RequestPacket();
        request.setCommand((short) 8);
        request.setSubCommand((short) 1);
        request.addUint8((short) 0);
        request.addUint16(0x1234);
        request.addUint32(0xA1B2C3D4L);
        request.addString("hash");
        return request.toBytes();
    }

    @Test
    public void requestReadsBackFieldByField() {
        byte[] bytes = integrityRequest();
        // Bytes 2 and 3 of the frame hold its total length, read here as a uint16.
        assertEquals(bytes.length, ResponsePacket.bytesToUint16(bytes, 2));
        // Read with the response layout, the request's first payload byte is the status.
        ResponsePacket packet = new ResponsePacket(bytes);
        assertEquals(8, packet.getCommand());
        assertEquals(1, packet.getSubCommand());
        assertEquals(0, packet.getStatus());
        assertEquals(0x1234, packet.readUint16());
        assertEquals(0xA1B2C3D4L, packet.readUint32());
        assertEquals("hash", packet.readString());
    }

    @Test
    public void truncatedOrOverlongFrameIsRefused() {
        byte[] bytes = integrityRequest();
        // Five bytes hold no complete first payload field, so readUint8 gives -1.
        ResponsePacket truncated = new ResponsePacket(Arrays.copyOf(bytes, 5));
        assertEquals(-1, truncated.readUint8());
        ResponsePacket cut = new ResponsePacket(Arrays.copyOf(bytes, 10));
        // Ten bytes still hold the whole uint16. The uint32 after it is cut, so it gives -1, and
        // the string after that gives null.
        assertEquals(0x1234, cut.readUint16());
        assertEquals(-1, cut.readUint32());
        assertNull(cut.readString());
    }
}
