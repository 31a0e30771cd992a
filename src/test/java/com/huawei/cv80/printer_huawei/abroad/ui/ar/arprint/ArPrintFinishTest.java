package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.drasarex.sdk.database.DBUtil;
import com.drasarex.sdk.entry.HiARKeyItem;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** The AR print's last step: printing the snapshot stores its clip, encrypted, under a key made from the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNativeInterface.class)
public class ArPrintFinishTest {

    @Test
    public void printingTheSnapshotStoresTheClipEncryptedUnderTheKeyOfThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The snapshot as ARPrintActivity leaves it: a photo with enough detail to be keyed.
        Bitmap shot = Bitmap.createBitmap(330, 210, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        Paint paint = new Paint();
        Random random = new Random(3);
        for (int x = 0; x < 330; x += 15) {
            for (int y = 0; y < 210; y += 15) {
                paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                canvas.drawRect(x, y, x + 15, y + 15, paint);
            }
        }
        File photo = new File(app.getExternalCacheDir(), "TempPhoto.tmp");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The chosen video, one video track as the media stack reads it.
        File video = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4");
        video.createNewFile();
        byte[] samples = new byte[5000];
        random.nextBytes(samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), samples);
        File stored = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "1234.ar");
        ArPrintTask task = ArPrintTask.getInstance();
        task.setReady(true);
        task.setImageKey(photo.getPath());
        task.setCutParams(video.getPath(), app.getExternalCacheDir() + "/1234.tmp", stored.getPath(), 0, 0);

        Intent preview = new Intent().putExtra("ARG_RES_PATH", photo.getPath())
                .putExtra("ARG_AR_PRINT", 1).putExtra("ARG_AR_RESULT", true);
        GalleryPrintActivity print = Robolectric.buildActivity(GalleryPrintActivity.class, preview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = print.findViewById(R.id.my_toolbar);
        print.onMenuItemClick(bar.getMenu().findItem(R.id.item_start_print));
        Intent home = null;
        for (int i = 0; i < 200 && home == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            home = shadowOf(print).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        DBUtil.getInstance().init(app);
        List<HiARKeyItem> keys = DBUtil.getInstance().queryAllHiarItem();
        assertEquals(1, keys.size());
        assertEquals(stored.getPath(), keys.get(0).getVideoPath());
        assertFalse(new File(app.getExternalCacheDir(), "1234.tmp").exists());
        File clip = new File(app.getExternalCacheDir(), "clip.check");
        AesHelper.decryptFile(stored.getPath(), clip.getPath());
        assertArrayEquals(samples, Files.readAllBytes(clip.toPath()));
    }
}
