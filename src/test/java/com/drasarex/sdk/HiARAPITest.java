/*
 * Each test initializes the shared API singleton on the Robolectric application, with the native
 * interface shadowed, and tearDown clears its data and releases it, so every test starts with no
 * keys. The key listener writes either the key or an "error: " message into result[0], which the
 * tests read straight after generateKeyWithImage returns. The tests therefore rely on that
 * callback arriving before the call returns. The scan test also drives ScanActivity by hand,
 * through its intent and the camera's preview callback.
 */
package com.drasarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import androidx.test.core.app.ApplicationProvider;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.core.ShadowNativeInterface;
import com.drasarex.sdk.data.ARConfigManager;
import com.drasarex.sdk.listener.GeneratesKeyListener;
import com.drasarex.sdk.listener.RecognitionListener;
import com.drasarex.sdk.listener.VideoDecodeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeInterface.class)
public class HiARAPITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One instance serves every test; tearDown's clearData and release are what keep the tests
     * independent.
     */
    private final HiARAPI api = HiARAPI.getInstance();
    private Application app;
    /**
     * A one-element array, so the anonymous listeners can write a value that the test method reads
     * afterwards.
     */
    private final String[] result = new String[1];

    private final GeneratesKeyListener keyListener = new GeneratesKeyListener() {
        @Override
        public void onSucceed(String key) {
            result[0] = key;
        }

        @Override
        public void onError(String msg) {
            result[0] = "error: " + msg;
        }
    };

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        api.init(app);
    }

    @After
    public void tearDown() {
        api.clearData();
        api.release();
    }

    @Test
    public void generateKeyWithImage_makesKeyThatRemoveKeysByNameRemoves() throws Exception {
        api.generateKeyWithImage(jpeg(photo(false)), "/videos/clip.mp4", keyListener);
        String key = result[0];
        // The key's file is named after the key with a .haf suffix, in the database path that
        // ARConfigManager gives for true.
        File haf = new File(ARConfigManager.getInstance().getmDbPath(true), key + ".haf");
        assertTrue(key, haf.exists());
        assertEquals(1, ARConfigManager.getInstance().getAllKeyItemSize());

        // Removing by name has to delete both the file and the key entry, which the next two
        // asserts check.
        assertTrue(api.removeKeysByName(Collections.singletonList(key)));
        assertFalse(haf.exists());
        assertEquals(0, ARConfigManager.getInstance().getAllKeyItemSize());
    }

    @Test
    public void generateKeyWithImage_plainImageIsRejected() throws Exception {
        // A uniform black image the same size as the photo is rejected: the listener gets an error
        // and no key is stored.
        BufferedImage plain = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        api.generateKeyWithImage(jpeg(plain), "/videos/clip.mp4", keyListener);
        assertTrue(result[0], result[0].startsWith("error: "));
        assertEquals(0, ARConfigManager.getInstance().getAllKeyItemSize());
    }

    @Test
    public void clearData_emptiesKeysAndDatabase() throws Exception {
        api.generateKeyWithImage(jpeg(photo(false)), "/videos/clip.mp4", keyListener);
        api.clearData();
        assertEquals(0, ARConfigManager.getInstance().getAllKeyItemSize());
        // clearData also removes the db folder under the app's external files directory.
        assertFalse(new File(app.getExternalFilesDir(null), "db").exists());
    }

    @Test
    public void startScan_matchingFrameReachesOnRecoWithVideoPath() throws Exception {
        api.generateKeyWithImage(jpeg(photo(false)), "/videos/clip.mp4", keyListener);
        final CountDownLatch reco = new CountDownLatch(1);
        api.setRecoListener(new RecognitionListener() {
            @Override
            public void onReco(String keyName, VideoDecodeListener listener) {
                result[0] = keyName;
                reco.countDown();
            }

            @Override
            public void onLost(String keyName) {
            }
        });
        api.startScan(null, app, true, true);
        // Robolectric only records the started activity, so the test checks its class and builds
        // ScanActivity itself from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // The camera opened by ScanActivity is read from CameraSource's private field through
        // reflection, so the test can feed preview frames into it.
        Camera camera = ReflectionHelpers.getField(CameraSource.Instance(), "camera");
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The mirrored picture must not be recognized within 1 s; the unmirrored one must be
        // recognized within 5 s, and onReco then reports the video path as the key name.
        shadowOf(camera).invokePreviewCallback(nv21(photo(true), size.width, size.height));
        assertFalse(reco.await(1, TimeUnit.SECONDS));
        shadowOf(camera).invokePreviewCallback(nv21(photo(false), size.width, size.height));
        assertTrue(reco.await(5, TimeUnit.SECONDS));
        assertEquals("/videos/clip.mp4", result[0]);
        scan.pause().stop().destroy();
    }

    /** A photo-like picture: a dark disc and a bar on a light ground, mirrored if asked. */
    private static BufferedImage photo(boolean mirrored) {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(230, 220, 200));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(30, 40, 90));
        // Mirroring moves the disc from x 60 to 640 − 60 − 200 = 380, and the bar from 340 to 640
        // − 340 − 260 = 40.
        g.fillOval(mirrored ? 380 : 60, 60, 200, 200);
        g.setColor(new Color(120, 20, 20));
        g.fillRect(mirrored ? 40 : 340, 300, 260, 120);
        g.dispose();
        return img;
    }

    private String jpeg(BufferedImage img) throws Exception {
        // nanoTime keeps file names distinct when one test writes more than one JPEG.
        File file = tmp.newFile("photo" + System.nanoTime() + ".jpg");
        assertTrue(ImageIO.write(img, "jpg", file));
        return file.getPath();
    }

    /** The picture as the camera hands it over: its luminance, then neutral chroma. */
    private static byte[] nv21(BufferedImage img, int w, int h) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        // NV21 is a w × h luma plane followed by w × h / 2 interleaved chroma bytes; for 640x480
        // that is 460,800 bytes, of which 307,200 are luma. Filling with 128 makes the chroma
        // neutral, and the loop then overwrites only the luma.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = scaled.getRGB(x, y);
                // Luma is computed with the BT.601 weights 0.299, 0.587 and 0.114 on the red,
                // green and blue channels.
                frame[y * w + x] = (byte) (0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff));
            }
        }
        return frame;
    }
}
