package com.huawei.cv80.printer_huawei.abroad.ui.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.ARPrintActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ARPrintActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The chosen video opens in the GL player, fitted into its frame at the video's shape, over a strip of one frame per 500 ms. */
    @Test
    public void chosenVideoOpensInThePlayerAndTheFrameStrip() throws Exception {
        // A 16:9 clip stored as shown, and one stored on its side with a rotation tag.
        String[][] clips = {{"640", "360", "0"}, {"360", "640", "90"}};
        for (String[] clip : clips) {
            File video = tmp.newFile("clip" + clip[2] + ".mp4");
            DataSource source = DataSource.toDataSource(video.getPath());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, clip[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, clip[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, clip[2]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10200");
            Context app = ApplicationProvider.getApplicationContext();
            Intent intent = new Intent(app, ARPrintActivity.class).putExtra("ARG_VIDEO_PATH", video.getPath());

            ActivityController<ARPrintActivity> controller = Robolectric.buildActivity(ARPrintActivity.class, intent).create();
            ViewGroup player = controller.get().findViewById(R.id.FL_Player);
            // The container's size at its first layout, which the player is fitted into.
            Rect box = new Rect();
            player.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (box.isEmpty()) {
                    box.set(0, 0, r - l, b - t);
                }
            });
            ARPrintActivity activity = controller.start().postCreate(null).resume().visible().get();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(player.getChildAt(player.getChildCount() - 1) instanceof TextureView);
            ViewGroup.LayoutParams size = player.getLayoutParams();
            assertTrue(size.width > 0 && size.width <= box.width() && size.height <= box.height());
            assertEquals(size.width * 9, size.height * 16, 25);
            RecyclerView strip = activity.findViewById(R.id.RV_Recycler_List);
            assertEquals(21, strip.getAdapter().getItemCount());
        }
    }
}
