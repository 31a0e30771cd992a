/*
 * Drives the collage save path with real pixels: a square puzzle view gets a four-piece layout and
 * four solid-colour photos, is measured and laid out off screen, then is written to JPEG through
 * ImageSaver. The decoded file is checked for its size and for each colour in its quarter. The
 * callback only sets a flag, and the test reads that flag straight after the save call without
 * idling anything, so the save must report back before it returns.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.huawei.cv80.printer_huawei.abroad.util.CollageLayoutFactory;
import com.huawei.cv80.printer_huawei.abroad.util.ImageSaver;
import com.huawei.cv80.printer_huawei.abroad.util.SaveCallback;
import com.xiaopo.flying.puzzle.SquarePuzzleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes Bitmap drawing and JPEG encoding and decoding produce real pixels,
 * which the colour checks need. The plain Application keeps the app's own application class from
 * starting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class CollageSaveTest {

    /** Four photos in the 2x2 layout with the small border, saved as CollageActivity saves it. */
    @Test
    public void fourPhotoGridIsSavedAsSquareJpegWithEachPhotoInItsQuarter() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SquarePuzzleView view = new SquarePuzzleView(context);
        view.setPuzzleLayout(CollageLayoutFactory.createLayout(1, 4, 2));
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
        List<Drawable> photos = new ArrayList<>();
        for (int colour : colours) {
            // The 40x30 photos are far smaller than the 200x200 quarters, so the checks also show
            // each piece is scaled up to fill its cell.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colour);
            photos.add(new BitmapDrawable(context.getResources(), photo));
        }
        view.addPieces(photos);
        view.setPiecePadding(5);
        // Width is fixed at 400 while height is only capped at 600, so the 400x400 checks below
        // show the view makes itself square. Without measure and layout the view has no size and
        // nothing to draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        File file = ImageSaver.getEditImageTempFile(context);
        // A one-element array lets the anonymous callback set a value the test can read
        // afterwards.
        boolean[] saved = {false};
        ImageSaver.saveViewToJpeg(view, file, 100, new SaveCallback() {
            @Override
            public void onSaveSuccess() {
                saved[0] = true;
            }

            @Override
            public void onSaveFailure() {
            }
        });

        assertTrue(saved[0]);
        Bitmap out;
        try (FileInputStream in = new FileInputStream(file)) {
            out = BitmapFactory.decodeStream(in);
        }
        assertEquals(400, out.getWidth());
        assertEquals(400, out.getHeight());
        // Each sample point is the centre of a 200x200 quarter; for example, (300,100) is the
        // top-right quarter.
        assertColour(Color.RED, out.getPixel(100, 100));
        assertColour(Color.GREEN, out.getPixel(300, 100));
        assertColour(Color.BLUE, out.getPixel(100, 300));
        assertColour(Color.BLACK, out.getPixel(300, 300));
        // the border between the photos
        assertColour(Color.WHITE, out.getPixel(200, 100));
    }

    /**
     * Compares RGB only and sums the channel differences, so alpha is ignored. For example,
     * expected red (255,0,0) against a JPEG-shifted (250,6,3) gives 5+6+3 = 14, which passes the
     * limit of 40.
     */
    private static void assertColour(int expected, int actual) {
        int diff = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), diff < 40);
    }
}
