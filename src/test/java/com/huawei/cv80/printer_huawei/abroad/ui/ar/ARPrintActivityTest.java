package com.huawei.cv80.printer_huawei.abroad.ui.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ARPrintActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The chosen video opens in the GL player, sized to the video, over a strip of one frame per 500 ms. */
    @Test
    public void chosenVideoOpensInThePlayerAndTheFrameStrip() throws Exception {
        File video = tmp.newFile("clip.mp4");
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10200");
        Context app = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(app, ARPrintActivity.class).putExtra("ARG_VIDEO_PATH", video.getPath());

        ARPrintActivity activity = Robolectric.buildActivity(ARPrintActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup player = activity.findViewById(R.id.FL_Player);
        assertTrue(player.getChildAt(player.getChildCount() - 1) instanceof TextureView);
        ViewGroup.LayoutParams size = player.getLayoutParams();
        assertTrue(size.width > 0);
        assertEquals(size.width * 16, size.height * 9, 25);
        RecyclerView strip = activity.findViewById(R.id.RV_Recycler_List);
        assertEquals(21, strip.getAdapter().getItemCount());
    }
}
