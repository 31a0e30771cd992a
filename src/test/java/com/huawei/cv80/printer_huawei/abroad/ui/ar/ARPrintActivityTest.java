/*
 * Drives the AR print flow under Robolectric with a 12 s clip registered with the shadow media
 * extractor and metadata retriever. Each of the clip's frames has its own central hue, so
 * frameShown can map any bitmap the app shows or prints back to a frame index. Helpers advance the
 * paused main looper in 20 ms steps while polling, pick up started activities by class, and open
 * the clip from the video list, handing its controller back through an array. The first test also
 * checks the printed JPEG and decrypts the stored clip; the others cover a rotated clip and an
 * early pause.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar;

import static com.huawei.cv80.printer_huawei.abroad.app.AppJobsTest.await;
import static com.huawei.cv80.printer_huawei.abroad.ui.businesscard.BusinessCardSaveTest.homeLinkedTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.drasarex.sdk.database.DBUtil;
import com.drasarex.sdk.entry.HiARKeyItem;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.ARPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.videochoose.VideoChooseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AesHelper;

import core.host.StandInPrinter;
import host.MediaStoreStandIn;
import host.VideoStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Home's AR print with the stand-in printer paired: a 12 s clip, its tile in the video list showing its first frame
 * and length, plays in the AR print screen and its strip; a strip frame, then play, pick the picture; Next and Print
 * print it and store the clip, encrypted, under its key. Its own sandbox (native graphics with the printer, told apart
 * from the business card's by the player library's package being instrumented), so the process-wide printer core
 * starts fresh here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = "com.google.android.exoplayer2", shadows = {StandInPrinter.SocketShadow.class,
        StandInPrinter.AdapterShadow.class, StandInPrinter.DeviceShadow.class, ShadowNativeInterface.class,
        VideoStandIn.TextureViewShadow.class, VideoStandIn.SurfaceTextureShadow.class, VideoStandIn.EglShadow.class,
        VideoStandIn.DecoderShadow.class, VideoStandIn.PlayerShadow.class, VideoStandIn.ChoreographerShadow.class})
public class ARPrintActivityTest {

    // 25 frames 500 ms apart put the last one at 12000 ms, which matches the clip's stated
    // duration of 12000 and the tile's 00:12.
    private static final int FRAMES = 25;

    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    /** Frame i of the clip (at i * 500 ms): a middle of its own hue in a field of random squares, so a photo of it can be keyed. */
    private static Bitmap frame(int i) {
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        // Seeding with i makes each frame's background the same on every call.
        Random random = new Random(i);
        // 32 columns by 18 rows of 20 px squares fill the whole 640 x 360 frame.
        for (int x = 0; x < 640; x += 20) {
            for (int y = 0; y < 360; y += 20) {
                paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                canvas.drawRect(x, y, x + 20, y + 20, paint);
            }
        }
        // The 160 x 120 box from (240, 120) to (400, 240) covers the centre pixel (320, 180) that
        // frameShown reads.
        paint.setColor(hue(i));
        canvas.drawRect(240, 120, 400, 240, paint);
        return frame;
    }

    // Hues are spaced 360 / 25 = 14.4 degrees apart at full saturation and value, so frame 0 is
    // pure red and frame 6 sits at 86.4 degrees.
    private static int hue(int i) {
        return Color.HSVToColor(new float[] {i * 360f / FRAMES, 1, 1});
    }

    /** The frame whose hue is nearest to the picture's middle. */
    private static int frameShown(Bitmap picture) {
        if (picture == null) {
            return -1;
        }
        // The centre pixel falls in the hue box as long as the picture keeps the frame's centre,
        // so the random background plays no part.
        int p = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < FRAMES; i++) {
            int c = hue(i);
            // This is the sum of absolute RGB differences. The strict less-than keeps the lowest
            // index when two hues tie.
            int distance = Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
                    + Math.abs(Color.blue(p) - Color.blue(c));
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Lets the host's clock run until the condition holds. */
    private static void run(String what, BooleanSupplier condition) throws InterruptedException {
        // Each poll first advances the paused main looper by 20 ms, so playback and posted work
        // move on between checks. How long polling lasts is up to await.
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private static Intent next(Activity activity, Class<?> screen) throws InterruptedException {
        // The one-element array lets the lambda hand the matched intent out.
        // getNextStartedActivity consumes each intent it returns, so intents for other screens are
        // dropped while waiting.
        Intent[] next = new Intent[1];
        run(screen.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    private static ARPrintActivity openClip(VideoChooseActivity videos, ActivityController<?>[] controller) throws InterruptedException {
        RecyclerView list = videos.findViewById(R.id.RV_Gallery);
        run("the video list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 1080 x 1920 by hand makes the RecyclerView create the holder
        // for position 0, since no window does it.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder tile = list.findViewHolderForAdapterPosition(0);
        TextView duration = tile.itemView.findViewById(R.id.item_duration);
        // 00:12 is the 12000 ms duration as minutes and seconds, and thumbnail 0 means the tile
        // shows frame 0.
        run("the tile's first frame and length", () -> thumbnail(list, 0) == 0 && duration.getText().toString().equals("00:12"));
        tile.itemView.performClick();
        // The controller goes back through the array so the caller can drive this screen's
        // lifecycle later. A second call overwrites it.
        controller[0] = Robolectric.buildActivity(ARPrintActivity.class, next(videos, ARPrintActivity.class)).setup();
        return (ARPrintActivity) controller[0].get();
    }

    private static Bitmap picture(ARPrintActivity screen) {
        ViewGroup player = screen.findViewById(R.id.FL_Player);
        // Takes the player's last child to be the TextureView and reads its current frame, which
        // frameShown then keys.
        return ((TextureView) player.getChildAt(player.getChildCount() - 1)).getBitmap();
    }

    private static int thumbnail(RecyclerView strip, int position) {
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        // A holder that is not bound yet, or an image without a BitmapDrawable, gives -1, so run
        // keeps waiting.
        ImageView image = holder == null ? null : holder.itemView.findViewById(R.id.item_img);
        return image != null && image.getDrawable() instanceof BitmapDrawable
                ? frameShown(((BitmapDrawable) image.getDrawable()).getBitmap()) : -1;
    }

    private static void clip(File clip, String width, String height, String rotation, byte[] samples) throws Exception {
        // The bytes are also written to disk, so the file exists and its stored copy can later be
        // compared with them.
        Files.write(clip.toPath(), samples);
        DataSource source = DataSource.toDataSource(clip.getPath());
        // Track and metadata are registered with the shadows under the file's path. Width, height
        // and rotation are passed as the strings the retriever returns.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), samples);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        for (int i = 0; i < FRAMES; i++) {
            // Frame times are in microseconds: frame i sits at i * 500000, so frame 4 is at 2 s.
            ShadowMediaMetadataRetriever.addFrame(source, i * 500000L, frame(i));
        }
    }

    /** The player's frame takes the clip's shape as shown, 16:9 here. */
    private static void assertLandscape(ARPrintActivity screen) {
        ViewGroup.LayoutParams size = screen.findViewById(R.id.FL_Player).getLayoutParams();
        assertTrue(size.width > 0);
        // width * 9 must equal height * 16 within 25, which absorbs rounding: a 360 px width with
        // a 202 px height gives 3240 against 3232.
        assertEquals(size.width * 9, size.height * 16, 25);
    }

    @Test
    public void clipFramePickedInTheStripAndByPlayingIsPrintedAndItsClipStoredUnderItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the external cache directory a shadowed StatFs of 200000 blocks, with 100000 free
        // and 100000 available.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 200000, 100000, 100000);
        // The clip on the phone, as the host's media framework reads it: 640 x 360, 12 s, a frame each 500 ms.
        byte[] samples = new byte[5000];
        // The fixed seed makes the clip's bytes repeatable; they are compared with the decrypted
        // stored clip at the end.
        new Random(7).nextBytes(samples);
        clip(new File(phone.newFolder("DCIM", "Camera"), "clip.mp4"), "640", "360", "0", samples);
        MediaStoreStandIn.install(phone.getRoot());
        // The printer writes what it prints to this file, which is decoded below to check the
        // frame.
        File printed = File.createTempFile("printed", ".jpg");
        StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", printed);
        HomeActivity home = homeLinkedTo(printer);

        // AR print, the clip: the player shows its first frame, the strip each frame at its time.
        home.findViewById(R.id.ar_print).performClick();
        VideoChooseActivity videos = Robolectric.buildActivity(VideoChooseActivity.class, next(home, VideoChooseActivity.class)).setup().get();
        ActivityController<?>[] controller = new ActivityController<?>[1];
        ARPrintActivity screen = openClip(videos, controller);
        run("the first frame", () -> frameShown(picture(screen)) == 0);
        assertLandscape(screen);
        RecyclerView strip = screen.findViewById(R.id.RV_Recycler_List);
        // The strip has one item per registered frame.
        assertEquals(FRAMES, strip.getAdapter().getItemCount());
        // Tiles 0 and 3 showing frames 0 and 3 means each strip tile shows the frame at its own
        // time.
        run("the strip", () -> thumbnail(strip, 0) == 0 && thumbnail(strip, 3) == 3);

        // A strip frame moves the player there; play moves it on.
        strip.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Tapping position 4 moves the player to 2000 ms, which is frame 4.
        run("frame 4", () -> frameShown(picture(screen)) == 4);
        screen.findViewById(R.id.B_player_button).performClick();
        // Playing from frame 4 reaches frame 6 at 3000 ms. The button is pressed again while frame
        // 6 shows, and both the snapshot and the print below must be frame 6.
        run("playing on", () -> frameShown(picture(screen)) == 6);
        screen.findViewById(R.id.B_player_button).performClick();

        // Next: the print screen with the frame shown and the AR mark; Print: Home prints it and the clip is stored.
        Toolbar bar = screen.findViewById(R.id.my_toolbar);
        // Calls the menu listener directly with the toolbar's check item.
        screen.onMenuItemClick(bar.getMenu().findItem(R.id.check));
        Intent preview = next(screen, GalleryPrintActivity.class);
        // ARG_RES_PATH names the snapshot file handed to the print screen.
        Bitmap snapshot = BitmapFactory.decodeFile(preview.getStringExtra("ARG_RES_PATH"));
        assertEquals(6, frameShown(snapshot));
        assertTrue(preview.getBooleanExtra("ARG_AR_RESULT", false));
        GalleryPrintActivity print = Robolectric.buildActivity(GalleryPrintActivity.class, preview).setup().get();
        // Drains posted work so the print screen is ready before Print is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar printBar = print.findViewById(R.id.my_toolbar);
        print.onMenuItemClick(printBar.getMenu().findItem(R.id.item_start_print));
        // The Home intent started by Print carries the job, so Home must be built and set up for
        // the printer to receive it.
        Robolectric.buildActivity(HomeActivity.class, next(print, HomeActivity.class)).setup();
        run("the print", () -> printer.totalPrinted == 1);
        assertEquals(6, frameShown(BitmapFactory.decodeFile(printed.getPath())));
        // The database is initialised before the query and must hold exactly one key after one AR
        // print.
        DBUtil.getInstance().init(app);
        List<HiARKeyItem> keys = DBUtil.getInstance().queryAllHiarItem();
        assertEquals(1, keys.size());
        assertTrue(keys.get(0).getVideoPath().endsWith(".ar"));
        // Decrypting the stored .ar file into the cache and matching the original 5000 bytes shows
        // the clip was stored whole.
        File back = new File(app.getExternalCacheDir(), "clip.check");
        AesHelper.decryptFile(keys.get(0).getVideoPath(), back.getPath());
        assertArrayEquals(samples, Files.readAllBytes(back.toPath()));

        // The clip opened again and left without printing.
        ARPrintActivity again = openClip(videos, controller);
        run("the first frame again", () -> frameShown(picture(again)) == 0);
        again.onBackPressed();
        // After back, the screen is taken through pause, stop and destroy, so its teardown runs
        // with the player started.
        controller[0].pause().stop().destroy();
    }

    /** A clip stored on its side with a rotation tag is fitted as it is shown. */
    @Test
    public void clipStoredOnItsSideIsFittedAsShown() throws Exception {
        File side = phone.newFile("side.mp4");
        // Stored as 360 x 640 with a 90 degree rotation tag, the clip shows as 640 x 360, so
        // assertLandscape must hold.
        clip(side, "360", "640", "90", new byte[100]);
        // ARG_VIDEO_PATH opens the screen on the file directly, without Home or the video list.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ARPrintActivity.class).putExtra("ARG_VIDEO_PATH", side.getPath());
        ARPrintActivity screen = Robolectric.buildActivity(ARPrintActivity.class, open).setup().get();
        run("the first frame", () -> frameShown(picture(screen)) == 0);
        assertLandscape(screen);
    }

    /** Left at once, before it is laid out and its player is ready: the screen pauses. */
    @Test
    public void screenLeftBeforeItsPlayerIsReadyPauses() throws Exception {
        File clip = phone.newFile("clip.mp4");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ARPrintActivity.class).putExtra("ARG_VIDEO_PATH", clip.getPath());
        // The clip file is empty and nothing is laid out; the test passes if pause after resume
        // throws nothing.
        Robolectric.buildActivity(ARPrintActivity.class, open).create().start().resume().pause();
    }
}
