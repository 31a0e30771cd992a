package core.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import ability.AbilityInterface;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import ability.event.Messages;
import app.bluetooth.BtcMain;
import app.btc.transfer.RequestPacket;
import bluetooth.lite.entry.RankedEntry;
import com.huawei.cv80.printer_huawei.abroad.task.RemoteTask;
import core.host.StandInPrinter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The printer jobs through AbilityInterface as MyApplication starts it, against the stand-in
 * printer. The core is a process-wide singleton, so the jobs run in order in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {StandInPrinter.SocketShadow.class, StandInPrinter.AdapterShadow.class,
                StandInPrinter.DeviceShadow.class})
public class PrinterJobsTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<DeviceEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(DeviceEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    private BaseMessage.Header await(int code) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (DeviceEvent event : events) {
                    if (event.getCode() == code) {
                        events.remove(event);
                        return event.getPayload();
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no event " + code);
        return null;
    }

    @Test
    public void connectPrintNoticeAndLoseLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        File printed = File.createTempFile("printed", ".jpg");
        StandInPrinter printer = new StandInPrinter(ADDRESS, printed);
        printer.install();
        EventRouter.register(this);
        AbilityInterface core = AbilityInterface.initialize(app, event -> {
            DeviceEvent deviceEvent = new DeviceEvent(event.getCode());
            deviceEvent.bind(event);
            EventRouter.route(deviceEvent);
        });

        // A connect before BTC init is refused by the BTC state machine.
        assertFalse(core.sendRequest(new ControlMessages.LabelControl45(ADDRESS)));
        // A status query it refuses ends its task, so the app's next task still runs.
        new RemoteTask.Builder().withRequest(new Messages.ToggleMessage()).withMessageId(0x3201)
                .withCallback(event -> { }).build().execute();
        CountDownLatch nextTask = new CountDownLatch(1);
        AsyncTask.execute(nextTask::countDown);
        assertTrue(nextTask.await(5, TimeUnit.SECONDS));

        // With Bluetooth off, BTC init fails and its done event carries the failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        assertTrue(core.sendRequest(new ControlMessages.EmptyControl40()));
        assertEquals(-1, await(0x140).getFlags());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        assertTrue(core.sendRequest(new ControlMessages.EmptyControl40()));
        assertEquals(0, await(0x140).getFlags());
        assertTrue(core.sendRequest(new ControlMessages.EmptyControl42()));
        RankedEntry found = ((ControlMessages.ValueControl143) await(0x143)).getValue();
        assertEquals(ADDRESS, found.value);
        assertTrue(core.sendRequest(new ControlMessages.EmptyControl43()));
        await(0x144);
        assertTrue(core.sendRequest(new ControlMessages.LabelControl45(found.value)));
        assertEquals(0, await(0x146).getFlags());
        assertTrue(core.isBtcConnected());
        // The information exchange, as the app makes it after connecting, tells the MCU version.
        assertTrue(core.sendRequest(new Messages.RecordBlock("1.0", "30.004.00", "35",
                "123456".getBytes())));
        assertEquals(0, await(0x3200).getFlags());

        // Three photos of about 2 MB (random bytes, sent as they are) in a row, each printed
        // byte-equal; the last over a link that hands over 4 bytes a read, so every reply arrives
        // split across reads.
        Random random = new Random(14);
        for (int i = 0; i < 3; i++) {
            byte[] image = new byte[2200000 + i];
            random.nextBytes(image);
            printer.frame = i == 2 ? 4 : Integer.MAX_VALUE;
            assertTrue(core.sendRequest(new Messages.SizedBlock3000(image.length, 1, 0, 0,
                    StandInPrinter.sha256(image), image)));
            // Progress events until the printer has checked the image against the hash (start 3).
            while (((Messages.RangeRequest3100) await(0x3100)).getStart() != 3) {
                continue;
            }
            assertTrue(core.sendRequest(new Messages.IndexedMessage3003(1)));
            assertEquals(0, await(0x3101).getFlags());
            assertArrayEquals(image, Files.readAllBytes(printed.toPath()));
        }
        assertEquals(3, printer.totalPrinted);

        // A start the handler refuses (a one-byte image) ends in the failed start result too.
        assertTrue(core.sendRequest(new Messages.SizedBlock3000(1, 1, 0, 0,
                StandInPrinter.sha256(new byte[1]), new byte[1])));
        assertEquals(-1, await(0x3000).getFlags());

        printer.paper = false;
        await(0x3191);

        // The link drops while chunks go out: the send ends in the failed start result Home shows.
        byte[] image = new byte[1000000];
        assertTrue(core.sendRequest(new Messages.SizedBlock3000(image.length, 1, 0, 0,
                StandInPrinter.sha256(image), image)));
        while (((Messages.RangeRequest3100) await(0x3100)).getStart() != 1) {
            continue;
        }
        printer.dropLink();
        assertEquals(-1, await(0x3000).getFlags());
        await(0x148);
        assertFalse(core.isBtcConnected());
        // The dropped link's reader tells of the loss too; a connect begun before it has would
        // hear that as its own failure.
        Thread.sleep(500);

        // Connected again, the link drops while firmware goes out: the send ends in the failed
        // transfer (start -1) the printer screen shows, and the core is back in idle.
        assertTrue(core.sendRequest(new ControlMessages.LabelControl45(ADDRESS)));
        assertEquals(0, await(0x146).getFlags());
        byte[] firmware = new byte[500000];
        assertTrue(core.sendRequest(new Messages.SizedBlock3010(firmware.length, 0, 0,
                StandInPrinter.sha256(firmware), firmware)));
        while (((Messages.RangeRequest) await(0x3110)).getStart() != 1) {
            continue;
        }
        printer.dropLink();
        while (((Messages.RangeRequest) await(0x3110)).getStart() != -1) {
            continue;
        }
        await(0x148);
        Thread.sleep(500);

        // In the printer's data-receive mode the status query the print screen makes is answered.
        assertTrue(core.sendRequest(new ControlMessages.LabelControl45(ADDRESS)));
        assertEquals(0, await(0x146).getFlags());
        printer.announceData();
        await(0x3130);
        assertTrue(core.sendRequest(new Messages.ToggleMessage()));
        await(0x3201);
    }

    @Test
    public void readAfterTimeoutKeepsBytesBeyondBuffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new StandInPrinter(ADDRESS, File.createTempFile("printed", ".jpg")).install();
        BtcMain btc = new BtcMain(app);
        assertEquals(0, btc.init());
        assertEquals(0, btc.connectDevice(ADDRESS));
        for (int i = 0; i < 250 && btc.getConnectState() != 2; i++) {
            Thread.sleep(20);
        }
        // The first read times out; the 8-byte battery reply it then takes is read 4 bytes at a time.
        assertEquals(-1, btc.readDataWithTimeout(new byte[990], 20));
        RequestPacket battery = new RequestPacket();
        battery.setCommand((short) 6);
        battery.setSubCommand((short) 1);
        assertEquals(0, btc.writeData(battery.toBytes()));
        byte[] head = new byte[4];
        byte[] rest = new byte[4];
        assertEquals(4, btc.readData(head));
        assertEquals(4, btc.readData(rest));
        assertArrayEquals(new byte[]{'a', 'B', 8, 0, 6, 1, 0, 80},
                new byte[]{head[0], head[1], head[2], head[3], rest[0], rest[1], rest[2], rest[3]});
    }
}
