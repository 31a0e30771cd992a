/*
 * Checks the ID-photo layout step. A red JPEG is written under the cache file name the crop screen
 * uses, and ImageLayoutTask is run on it with size type 0. The Uri it delivers is decoded and
 * checked for the sheet size, four red copies and a white margin. A second case feeds bytes that
 * are not an image and expects a null Uri, with the input file still present.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.huawei.cv80.printer_huawei.abroad.image.ImageLayoutTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class IdPhotoSheetTest {

    /** The cropped photo, as IdEditViewActivity hands it on, laid out four times for size type 0. */
    @Test
    public void croppedPhotoIsLaidOutFourTimesOnThePrintSheet() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File cropped = new File(context.getExternalCacheDir(), "editImage.tmp");
        Bitmap photo = Bitmap.createBitmap(220, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        Uri[] result = {null};
        // Using Runnable::run as the executor runs the background work on the test thread. Only
        // the result posted back to the main thread is left waiting.
        new ImageLayoutTask(context, uri -> result[0] = uri, 0)
                .executeOnExecutor(Runnable::run, Uri.fromFile(cropped));
        // Idling the main looper delivers that posted result to the lambda.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(result[0]);
        Bitmap sheet;
        try (FileInputStream in = new FileInputStream(result[0].getPath())) {
            sheet = BitmapFactory.decodeStream(in);
        }
        assertEquals(1056, sheet.getWidth());
        assertEquals(1664, sheet.getHeight());
        // 465 x 676 copies at x 43 / 548 and y 136 / 852
        for (int[] p : new int[][] {{275, 474}, {780, 474}, {275, 1190}, {780, 1190}}) {
            // Each point is the centre of one copy: 43 + 465/2 ≈ 275 and 136 + 676/2 = 474. The
            // red and green bounds allow for JPEG loss.
            assertTrue("copy at " + p[0] + "," + p[1], Color.red(sheet.getPixel(p[0], p[1])) > 200
                    && Color.green(sheet.getPixel(p[0], p[1])) < 60);
        }
        // Pixel (5,5) lies above and to the left of the first copy, which starts at x 43 and y
        // 136, so it must be background.
        assertTrue("white margin", Color.green(sheet.getPixel(5, 5)) > 240);
    }

    /** A crop that doesn't decode is kept, and no sheet is handed on (the screen then stays). */
    @Test
    public void cropThatDoesNotDecodeIsKeptAndNoSheetIsHandedOn() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File cropped = new File(context.getExternalCacheDir(), "editImage.tmp");
        // Three bytes are not an image, so decoding the crop fails.
        Files.write(cropped.toPath(), new byte[] {1, 2, 3});

        // The value starts as Uri.EMPTY rather than null, so assertNull below passes only if the
        // callback was really called with null.
        Uri[] result = {Uri.EMPTY};
        new ImageLayoutTask(context, uri -> result[0] = uri, 0)
                .executeOnExecutor(Runnable::run, Uri.fromFile(cropped));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(result[0]);
        assertTrue(cropped.exists());
    }
}
