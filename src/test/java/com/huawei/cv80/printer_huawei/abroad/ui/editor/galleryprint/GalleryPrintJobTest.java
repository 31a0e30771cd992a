/*
 * Tests the single-photo print flow. jpeg writes a solid red JPEG of a given size, with an
 * optional EXIF orientation, and open starts the print screen on it. The first test goes from the
 * bar's orientation tool through its saved result back to the print screen and a print request. It
 * then checks that the image handed to the home screen is portrait and red. The second test reads
 * the size held by PhotoManager's shared instance after each open, so it relies on the print
 * screen having updated that instance.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.orientationview.OrientationViewActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The single-photo job: a picked JPEG on the print screen, an editor tool, the print hand-over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNativeInterface.class)
public class GalleryPrintJobTest {

    private static String jpeg(String name, int w, int h, int exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no tag. Otherwise the tag is set on the saved file, so the stored
        // pixels stay at their given size while a viewer turns them.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    private static GalleryPrintActivity open(String path) {
        Intent intent = new Intent().putExtra("ARG_RES_PATH", path);
        GalleryPrintActivity activity = Robolectric.buildActivity(GalleryPrintActivity.class, intent).setup().get();
        // Idles the paused main looper so work the screen posts while loading finishes before the
        // test reads views or state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertRed(Bitmap bitmap) {
        // Only the centre pixel is checked, with bounds loose enough for JPEG loss.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void landscapePhotoTurnedPortraitByTheOrientationToolIsPrintedPortrait() throws Exception {
        GalleryPrintActivity print = open(jpeg("TempPhoto.tmp", 330, 210, 0));

        // Tool 0 of the editor bar.
        RecyclerView bar = print.findViewById(R.id.editorBar);
        bar.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toolIntent = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(OrientationViewActivity.class.getName(), toolIntent.getComponent().getClassName());

        // The tool is built from the captured intent, because the click only recorded the start
        // request.
        OrientationViewActivity tool = Robolectric.buildActivity(OrientationViewActivity.class, toolIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tool.findViewById(R.id.orientationButton).performClick();
        Toolbar toolbar = tool.findViewById(R.id.my_toolbar);
        // Calls the menu handler directly with the OK item instead of tapping its view.
        tool.onMenuItemClick(toolbar.getMenu().findItem(R.id.item_ok));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity toolShadow = shadowOf(tool);
        assertEquals(Activity.RESULT_OK, toolShadow.getResultCode());
        Bitmap turned = BitmapFactory.decodeFile(toolShadow.getResultIntent().getStringExtra("ARG_RES_PATH"));
        // Height greater than width shows the 330x210 landscape photo was turned.
        assertTrue(turned.getHeight() > turned.getWidth());
        assertRed(turned);

        // Back on the print screen, print without a printer connected: the crop goes to Home.
        shadowOf(print).receiveResult(toolIntent, Activity.RESULT_OK, toolShadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar printBar = print.findViewById(R.id.my_toolbar);
        print.onMenuItemClick(printBar.getMenu().findItem(R.id.item_start_print));
        Intent home = null;
        // Polls up to 100 times, 50 ms apart, until the next started activity is the home screen.
        // Each getNextStartedActivity call takes one activity off the queue, so any other started
        // activities are passed over.
        for (int i = 0; i < 100 && (home == null || !home.getComponent().getClassName().equals(HomeActivity.class.getName())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            home = shadowOf(print).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The printed image's path arrives in the photo_path extra.
        Bitmap printed = BitmapFactory.decodeFile(home.getStringExtra("photo_path"));
        assertTrue(printed.getHeight() > printed.getWidth());
        assertRed(printed);
    }

    /** The print frame follows the upright photo: EXIF turns count, the stored size alone does not swap. */
    @Test
    public void printFrameOrientationFollowsTheUprightPhoto() throws Exception {
        open(jpeg("plain.jpg", 330, 210, 0));
        assertTrue(PhotoManager.getInstance().getWidth() > PhotoManager.getInstance().getHeight());
        // The pixels are again 330x210, but with the ROTATE_90 tag the upright photo is 210x330,
        // so its height must exceed its width.
        open(jpeg("turned.jpg", 330, 210, ExifInterface.ORIENTATION_ROTATE_90));
        assertTrue(PhotoManager.getInstance().getWidth() < PhotoManager.getInstance().getHeight());
    }
}
