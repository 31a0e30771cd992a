/*
 * Tests the album-print flow in Robolectric. A TemporaryFolder plays the phone's storage: real
 * JPEGs are written under it, MediaStoreStandIn.install is given its root, and the storage and
 * camera permissions are granted. The gallery is then opened, either from the Intent Home fires
 * for album_print or started directly. The helper row idles the looper and lays out the list so
 * view holders exist before any click. The first two tests check that the gallery starts
 * GalleryPrintActivity with an ARG_RES_PATH file whose bytes equal the photo written. The third
 * checks the all-photos count.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;

import host.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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

/** Home's photo print: the phone's pictures through the media store, one folder opened, one photo picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumGalleryActivityTest {

    /**
     * Each test gets a fresh folder, which is deleted afterwards, so pictures from one test never
     * show up in another.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    /**
     * findViewHolderForAdapterPosition returns null for a position the RecyclerView has not laid
     * out. Idling first lets posted work reach the adapter; then measure and layout into a
     * 1080x1920 frame create the holders for the visible rows.
     */
    private static RecyclerView.ViewHolder row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.RV_Gallery);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void galleryListsThePhonesPictureFolderAndHandsThePickedPhotoToThePrintScreen() throws Exception {
        // A real 30x20 JPEG at quality 90, so the folder holds one decodable picture whose bytes
        // can be compared at the end.
        File beach = new File(phone.newFolder("DCIM", "Holiday"), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(beach)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreStandIn.install(phone.getRoot());
        // Granted up front, so the activities' permission checks see both permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.album_print).performClick();
        // Robolectric records but does not start the Intent, so the gallery is built from it by
        // hand, with whatever extras Home put in.
        Intent next = shadowOf(home).getNextStartedActivity();
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, next).setup().get();

        // Camera tile, all photos, then the folder.
        RecyclerView.ViewHolder folder = row(gallery, 2);
        // The folder row is named after the directory holding the photo, not after DCIM or the
        // path.
        assertEquals("Holiday", ((TextView) folder.itemView.findViewById(R.id.item_text)).getText().toString());
        // Clicking the folder's image switches the list to that folder's photos, so position 0
        // read next is beach.jpg.
        folder.itemView.findViewById(R.id.item_img).performClick();
        row(gallery, 0).itemView.performClick();

        Intent print = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryPrintActivity.class.getName(), print.getComponent().getClassName());
        // The path may name a copy or the original; comparing bytes holds in either case.
        File picked = new File(print.getStringExtra("ARG_RES_PATH"));
        assertArrayEquals(Files.readAllBytes(beach.toPath()), Files.readAllBytes(picked.toPath()));
    }

    /** The camera tile's photo reaches the print screen, also when the system recreated the gallery while the camera was open. */
    @Test
    public void cameraPhotoTakenWhileTheGalleryWasRecreatedGoesToThePrintScreen() throws Exception {
        MediaStoreStandIn.install(phone.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app, so a capture Intent resolves. Without it there is no app to hand the capture
        // to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.album_print).performClick();
        ActivityController<AlbumGalleryActivity> gallery = Robolectric.buildActivity(AlbumGalleryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Row 0 is the camera tile. Clicking it leaves a file named IMG_… in the external cache
        // dir, which the next line looks for.
        row(gallery.get(), 0).itemView.findViewById(R.id.item_img).performClick();
        File[] capture = gallery.get().getExternalCacheDir().listFiles((dir, name) -> name.startsWith("IMG_"));
        // The test writes the picture itself, in place of the camera app writing to the file it
        // was given.
        try (FileOutputStream out = new FileOutputStream(capture[0])) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Bytes are read before recreate, so the expected content does not depend on the rebuilt
        // activity.
        byte[] photo = Files.readAllBytes(capture[0].toPath());
        // recreate destroys the activity and builds a new one, as the system does. The new one
        // must still know the capture file, or the result below has nothing to print.
        gallery.recreate();
        // The result is delivered to the new instance with request code 999, RESULT_OK and null
        // data. The gallery must therefore find the photo from its own state, not from the Intent.
        shadowOf(gallery.get()).callOnActivityResult(999, Activity.RESULT_OK, null);

        Intent print = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(GalleryPrintActivity.class.getName(), print.getComponent().getClassName());
        assertArrayEquals(photo, Files.readAllBytes(new File(print.getStringExtra("ARG_RES_PATH")).toPath()));
    }

    /** A picture of a type the app can't print is left out of the all-photos count, as it is left out of the list. */
    @Test
    public void allPhotosCountsOnlyThePicturesItLists() throws Exception {
        File holiday = phone.newFolder("DCIM", "Holiday");
        try (FileOutputStream out = new FileOutputStream(new File(holiday, "beach.jpg"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File sticker = new File(holiday, "sticker.webp");
        // Three bytes with a .webp name: a file of a type the app does not list, whatever its
        // content.
        Files.write(sticker.toPath(), new byte[]{1, 2, 3});
        // Sets its modification time to 1000 ms after the epoch.
        sticker.setLastModified(1000);
        MediaStoreStandIn.install(phone.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // Started without Home's Intent, so the list is built from the media store alone.
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class).setup().get();

        TextView count = row(gallery, 1).itemView.findViewById(R.id.item_sub_text);
        // The count formats A04001_10 with 1: only beach.jpg, because the .webp file is not
        // counted.
        assertEquals(gallery.getString(R.string.A04001_10, 1), count.getText().toString());
    }
}
