/*
 * Runs each editor tool end to end. toolIntent writes a red-over-blue JPEG, opens the print screen
 * on it and clicks one editor-bar entry to capture the intent that entry starts. open builds the
 * tool from that intent, and the tests then tap list items or toolbar menu entries. result waits
 * for the tool to finish and decodes the file it names. Each test compares a few pixels of that
 * file with expected colours or resource images, allowing for JPEG loss. All timing goes through
 * idling the main looper.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.adjustview.AdjustViewActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.filterview.FilterActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.frame.UI_FrameActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker.UI_StickerActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.text.TextEditFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.text.UI_TextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.ShadowGPUImage;
import team.uptech.motionviews.widget.MotionView;

/** The print screen's editor tools, each started from its editor bar, down to the file it hands back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowNativeInterface.class, ShadowGPUImage.class})
public class EditorToolsTest {

    /** A 330x210 photo, red above blue, on the print screen; returns the intent its bar's tool at position starts. */
    private static Intent toolIntent(int position) throws Exception {
        // The top 105 rows are red and the rest blue, because the canvas is clipped to the upper
        // band before drawColor paints it.
        Bitmap photo = Bitmap.createBitmap(330, 210, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(0, 0, 330, 105);
        canvas.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // setup() takes the activity through create, start and resume so its views exist. The
        // photo's path goes in the ARG_RES_PATH extra.
        GalleryPrintActivity print = Robolectric.buildActivity(GalleryPrintActivity.class,
                new Intent().putExtra("ARG_RES_PATH", file.getPath())).setup().get();
        idle(0);
        RecyclerView bar = print.findViewById(R.id.editorBar);
        // Scrolling to the entry and then idling lets the bar lay out an entry that may be off
        // screen. Without it, findViewHolderForAdapterPosition can return null.
        bar.scrollToPosition(position);
        idle(100);
        bar.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tool is not launched here. Only the intent passed to startActivityForResult is
        // taken, and each test builds the tool from it.
        return shadowOf(print).getNextStartedActivityForResult().intent;
    }

    private static <T extends Activity> T open(Class<T> tool, Intent intent) {
        T activity = Robolectric.buildActivity(tool, intent).setup().get();
        // Half a second of looper time lets the tool's posted and delayed work run before any
        // taps.
        idle(500);
        return activity;
    }

    private static void idle(long millis) {
        // The main looper is paused in these tests, so posted work runs only when the test idles
        // it. idleFor also moves the clock forward, so tasks delayed by up to millis run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tapMenu(View root, int itemId) {
        ((Toolbar) root.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static void tapItem(Activity tool, int position) {
        RecyclerView list = tool.findViewById(R.id.RV_Recycler_List);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    /** Waits for the tool to finish with RESULT_OK and decodes the file it names under ARG_RES_PATH. */
    private static Bitmap result(Activity tool) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, in case the save runs off the main
        // thread. Each pass idles the looper so work posted back is handled. If the tool never
        // finishes, the result-code check below fails.
        for (int i = 0; i < 100 && !tool.isFinishing(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
        return BitmapFactory.decodeFile(shadowOf(tool).getResultIntent().getStringExtra("ARG_RES_PATH"));
    }

    private static void assertColor(int expected, int pixel) {
        // Each channel must separately be within 40 of the expected value.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 40
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
    }

    @Test
    public void adjustTurnsAQuarterLeftAndFlipsTheAxisTheViewerSeesAsLeftRight() throws Exception {
        AdjustViewActivity tool = open(AdjustViewActivity.class, toolIntent(1));
        tool.findViewById(R.id.rotateButton).performClick();
        tool.findViewById(R.id.flipButton).performClick();
        tapMenu(tool.getWindow().getDecorView(), R.id.item_adjust);

        // Red (the top) went left with the turn and right with the flip.
        Bitmap saved = result(tool);
        // The samples sit a fifth of the half-width left and right of centre. On a 330-wide image,
        // x is 165 and the points are 132 and 198.
        int x = saved.getWidth() / 2;
        int y = saved.getHeight() / 2;
        assertColor(Color.BLUE, saved.getPixel(x - x / 5, y));
        assertColor(Color.RED, saved.getPixel(x + x / 5, y));
    }

    @Test
    @Config(qualifiers = "land")
    public void adjustOnALandscapeScreenSavesABandOfThePrintsShape() throws Exception {
        AdjustViewActivity tool = open(AdjustViewActivity.class, toolIntent(1));
        tapMenu(tool.getWindow().getDecorView(), R.id.item_adjust);

        // The view is wider than the print's landscape band, so the band is cut from its full height.
        Bitmap saved = result(tool);
        // 1664/1056 ≈ 1.576, the landscape ratio of the print, is allowed to be off by 0.02.
        assertEquals(1664f / 1056, (float) saved.getWidth() / saved.getHeight(), 0.02f);
    }

    @Test
    public void filterPickedInThePanelMapsThePhotoThroughItsLookup() throws Exception {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // The device configuration must report OpenGL ES 2.0 (0x20000) before the filter tool
        // opens.
        gles2.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);

        FilterActivity tool = open(FilterActivity.class, toolIntent(2));
        tapItem(tool, 3);
        tapMenu(tool.getWindow().getDecorView(), R.id.item_ok);

        // Red (r=63, g=0 in blue's first block) and blue (r=g=0 in the last block) through Mono's table.
        Bitmap saved = result(tool);
        Bitmap lut = BitmapFactory.decodeResource(app.getResources(), R.drawable.lut_03);
        // A quarter of the height falls in the red band and three quarters in the blue band.
        assertColor(lut.getPixel(63, 0), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4));
        assertColor(lut.getPixel(448, 448), saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
    }

    @Test
    public void framePickedFromTheListIsSavedOverThePhoto() throws Exception {
        UI_FrameActivity tool = open(UI_FrameActivity.class, toolIntent(3));
        tapItem(tool, 1);
        tapMenu(tool.getWindow().getDecorView(), R.id.item_ok);

        // The landscape frame's border lies over the photo's edge, its open middle shows the photo.
        Bitmap saved = result(tool);
        Bitmap frame = BitmapFactory.decodeResource(tool.getResources(), R.drawable.frame_landscape_1);
        // A width of 330 shows the photo kept its own size and the frame was fitted over it.
        assertEquals(330, saved.getWidth());
        // Two pixels in from the left edge the frame's border covers the photo, so that pixel is
        // compared with the frame image's own left-edge pixel.
        assertColor(frame.getPixel(0, frame.getHeight() / 2), saved.getPixel(2, saved.getHeight() / 4));
        assertColor(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4));
    }

    @Test
    public void stickerAddedFromThePanelIsSavedInTheMiddleOfThePhoto() throws Exception {
        UI_StickerActivity tool = open(UI_StickerActivity.class, toolIntent(4));
        tapItem(tool, 0);
        tapMenu(tool.getWindow().getDecorView(), R.id.item_ok);

        Bitmap saved = result(tool);
        Bitmap sticker = BitmapFactory.decodeResource(tool.getResources(), R.drawable.sticker_01);
        assertColor(sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2),
                saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        // A tenth of the width inside the red band is away from the centred sticker, so the photo
        // still shows there.
        assertColor(Color.RED, saved.getPixel(saved.getWidth() / 10, saved.getHeight() / 4));
    }

    @Test
    public void textTypedInTheEditorIsSavedOnThePhoto() throws Exception {
        UI_TextActivity tool = open(UI_TextActivity.class, toolIntent(5));
        // The photo comes with a placed text, so the style panel (fonts, colours) shows, not "add text".
        assertNotNull(tool.findViewById(R.id.CPV_ColorPickerView));
        // Double tap on the placed text opens the editor.
        View motion = tool.findViewById(R.id.main_motion_view);
        float x = motion.getWidth() / 2f;
        // 0.42 of the view height is where this test expects the placed text.
        float y = motion.getHeight() * 0.42f;
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 100 ms apart, form a double tap.
        for (long at : new long[]{t, t + 100}) {
            motion.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            motion.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
        // The editor is found by its type among the fragments. If none opened, editor stays null
        // and the next line throws.
        Fragment editor = null;
        for (Fragment f : tool.getSupportFragmentManager().getFragments()) {
            if (f instanceof TextEditFragment) editor = f;
        }
        ((EditText) editor.getView().findViewById(R.id.ET_editor_text)).setText("A\nB\nC");
        // The editor's own toolbar confirms the text first; the tool's toolbar then saves the
        // image.
        tapMenu(editor.getView(), R.id.item_ok);
        idle(0);
        tapMenu(tool.getWindow().getDecorView(), R.id.item_ok);

        // Three lines from 0.4 of the height down: the third line lies below where the one-line hint ends.
        Bitmap saved = result(tool);
        int dark = 0;
        // Counts near-black pixels between two thirds and nine tenths of the height. More than 20
        // shows that text was drawn there.
        for (int row = saved.getHeight() * 2 / 3; row < saved.getHeight() * 9 / 10; row++) {
            for (int col = 0; col < saved.getWidth(); col++) {
                int p = saved.getPixel(col, row);
                if (Color.red(p) < 90 && Color.green(p) < 90 && Color.blue(p) < 90) dark++;
            }
        }
        assertTrue("dark pixels: " + dark, dark > 20);
    }

    @Test
    public void frameStickerAndTextToolsTurnedWithThePhoneShowOneEditorWithThePhotoAndOnePanel() throws Exception {
        List<Class<? extends FragmentActivity>> tools = Arrays.asList(UI_FrameActivity.class, UI_StickerActivity.class, UI_TextActivity.class);
        for (int i = 0; i < tools.size(); i++) {
            // Bar entries 3, 4 and 5 open the frame, sticker and text tools in the list's order.
            ActivityController<? extends FragmentActivity> tool = Robolectric.buildActivity(tools.get(i), toolIntent(i + 3)).setup();
            idle(500);
            // recreate() rebuilds the activity from its saved state. The checks below would catch
            // a second editor fragment or a duplicate panel added during that rebuild.
            tool.recreate();
            idle(500);
            List<Fragment> editors = tool.get().getSupportFragmentManager().getFragments();
            assertEquals(1, editors.size());
            // A non-empty entity list shows the motion view still holds the photo after the
            // rebuild.
            assertFalse(((MotionView) editors.get(0).getView().findViewById(R.id.main_motion_view)).getEntities().isEmpty());
            assertEquals(1, ((ViewGroup) editors.get(0).getView().findViewById(R.id.FL_Fragment_Container)).getChildCount());
        }
    }
}
