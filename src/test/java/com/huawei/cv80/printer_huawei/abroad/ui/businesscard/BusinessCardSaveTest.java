/*
 * Walks the business card flow under Robolectric with native graphics. homeLinkedTo grants
 * permissions, saves the StandInPrinter as paired and drives Home's auto connection until the
 * printer reports connected; the AR print test reuses it. The test types the fields through input
 * connections, picks a template, and runs the gallery and crop screens, feeding their results back
 * by hand. It then prints through Home and checks colours in the decoded print with count, which
 * reads the quarter-turned print in upright card fractions. Reopening the card screen checks that
 * the last details are offered back.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard;

import static com.huawei.cv80.printer_huawei.abroad.app.AppJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.crop.CardCropActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit.CardEditActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;

import ability.AbilityInterface;
import core.host.StandInPrinter;
import host.MediaStoreStandIn;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home's business card with the stand-in printer paired: the fields, a template, a gallery photo
 * through the crop screen, the print, and the details offered back. Its own sandbox (native
 * graphics with the printer), so the process-wide printer core starts fresh here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {StandInPrinter.SocketShadow.class,
        StandInPrinter.AdapterShadow.class, StandInPrinter.DeviceShadow.class, ShadowNativeInterface.class})
public class BusinessCardSaveTest {

    // The six input layouts in screen order, matched one for one with the texts array below.
    private static final int[] FIELDS = {R.id.card_TextInputLayout1, R.id.card_TextInputLayout2, R.id.card_TextInputLayout3,
            R.id.card_TextInputLayout4, R.id.card_TextInputLayout5, R.id.card_TextInputLayout6};

    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    private static EditText field(Activity card, int id) {
        // Takes the layout's first child to be its EditText.
        return (EditText) ((ViewGroup) card.findViewById(id)).getChildAt(0);
    }

    private static void click(Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        ((Toolbar.OnMenuItemClickListener) activity).onMenuItemClick(toolbar.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Unlike the AR test's helper, this one polls without advancing the looper's clock. Each
        // intent returned is consumed, so other screens' intents are skipped.
        await(screen.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Counts the pixels near the colour in a box given as fractions of the card, upright (the print is turned a quarter). */
    private static int count(Bitmap print, int colour, float left, float top, float right, float bottom) {
        int n = 0;
        // Samples every 0.005 of the card, so 0.74 to 0.79 across by 0.27 to 0.33 down gives about
        // 10 by 12 points.
        for (float x = left; x < right; x += 0.005f) {
            for (float y = top; y < bottom; y += 0.005f) {
                // The card's x runs down the print's height and its y runs right to left across
                // the width, so card (0, 0) is the print's top right corner.
                int p = print.getPixel((int) ((1 - y) * (print.getWidth() - 1)), (int) (x * (print.getHeight() - 1)));
                // A pixel counts when its summed RGB difference from the colour is under 120.
                n += Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
                        + Math.abs(Color.blue(p) - Color.blue(colour)) < 120 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Home with the app's permissions granted and the stand-in printer paired on an earlier run, as the scan screen
     * saves it, linked by Home's auto connection.
     */
    public static HomeActivity homeLinkedTo(StandInPrinter printer) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        printer.install();
        PrinterConfig.getInstance().savePairedDevice(app, app.getPackageName(), printer.name, printer.address);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EventRouter.post(new DeviceEvent(40960));
        // Robolectric records started services but does not run them. The test waits for Home's
        // start request, then builds ConnectionService from that intent with flags 0 and start id
        // 1.
        await("the auto connection", () -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(ConnectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Returns only once AbilityInterface.isBtcConnected is true, so callers can print right
        // away.
        await("the printer", () -> AbilityInterface.getInstance().isBtcConnected());
        return home;
    }

    @Test
    public void cardTypedWithAGalleryPhotoIsPrintedAndOfferedBackNextTime() throws Exception {
        File me = new File(phone.newFolder("DCIM", "Me"), "me.jpg");
        // A solid blue 300 x 400 photo lets the test find it by colour on the button and in the
        // print.
        Bitmap blue = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(me)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Installs the temporary folder as the phone's media, from which the gallery below lists
        // the photo.
        MediaStoreStandIn.install(phone.getRoot());
        File printed = File.createTempFile("printed", ".jpg");
        StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", printed);
        HomeActivity home = homeLinkedTo(printer);

        // The card screen shows the ten templates and the six fields whole.
        home.findViewById(R.id.business_card_print).performClick();
        CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, next(home, CardEditActivity.class)).setup().get();
        // Draining the looper lets the template list bind before its holders are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView templates = card.findViewById(R.id.card_recycler_view);
        Rect shown = new Rect();
        for (int i = 0; i < 10; i++) {
            View template = templates.findViewHolderForAdapterPosition(i).itemView;
            // The call returns true and the visible height equals the full height only when the
            // template is not clipped.
            assertTrue(template.getGlobalVisibleRect(shown) && shown.height() == template.getHeight());
        }
        for (int id : FIELDS) {
            View field = card.findViewById(id);
            assertTrue(field.getHeight() > 0 && field.getGlobalVisibleRect(shown) && shown.height() == field.getHeight());
        }

        // Five fields typed, the e-mail left empty: Next asks for it.
        String[] texts = {"Ann Lee", "Engineer", "Acme", "1 Road", "555-0123", "ann@acme.com"};
        for (int i = 0; i < 5; i++) {
            // commitText on an input connection enters the text as a keyboard would, with the
            // cursor after it.
            field(card, FIELDS[i]).onCreateInputConnection(new EditorInfo()).commitText(texts[i], 1);
        }
        // With the sixth field, the e-mail, still empty, Next shows the fragment tagged dialog
        // with string M028_00.
        click(card, R.id.item_card_edit);
        MessageDialog ask = (MessageDialog) card.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(card.getString(R.string.M028_00), ((TextView) ask.getView().findViewById(R.id.dialog_content)).getText().toString());
        ask.dismiss();
        field(card, FIELDS[5]).onCreateInputConnection(new EditorInfo()).commitText(texts[5], 1);

        // The second template (photo on the right); tapped again, its preview.
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        ImageView preview = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The preview image must be built from card_02, the second template's drawable.
        assertEquals(R.drawable.card_02, shadowOf(preview.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();

        // Add photo: the gallery's folder, the photo, the crop screen's Next; the photo shows on the button.
        card.findViewById(R.id.card_photo_add_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
        AlbumGalleryActivity gallery = Robolectric.buildActivity(AlbumGalleryActivity.class, pick.intent).setup().get();
        // Row 2's image opens the folder. The grid is then idled and laid out again before row 0,
        // the photo, is tapped.
        for (int row : new int[] {2, 0}) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView grid = gallery.findViewById(R.id.RV_Gallery);
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            View item = grid.findViewHolderForAdapterPosition(row).itemView;
            (row == 2 ? item.findViewById(R.id.item_img) : item).performClick();
        }
        // Both screens take one navigator's intent, so each result goes back by its request code.
        ShadowActivity.IntentForResult cropping = shadowOf(gallery).getNextStartedActivityForResult();
        // The gallery starts the crop screen itself, so its intent is checked before the crop
        // activity is built.
        assertEquals(CardCropActivity.class.getName(), cropping.intent.getComponent().getClassName());
        CardCropActivity crop = Robolectric.buildActivity(CardCropActivity.class, cropping.intent).setup().get();
        // Loading is over once the loadImageProgress fragment is gone.
        await("the photo to crop", () -> crop.getSupportFragmentManager().findFragmentByTag("loadImageProgress") == null);
        click(crop, R.id.item_card_next);
        await("the crop", crop::isFinishing);
        // Results go back innermost first: the crop's result into the gallery, then the gallery's
        // into the card screen.
        shadowOf(gallery).callOnActivityResult(cropping.requestCode, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(card).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Bitmap onButton = ((RoundedBitmapDrawable) card.findViewById(R.id.card_photo_add_button).getBackground()).getBitmap();
        // A blue channel over 200 at the button's centre shows the cropped photo is on it.
        assertTrue(Color.blue(onButton.getPixel(onButton.getWidth() / 2, onButton.getHeight() / 2)) > 200);

        // Next builds the card and opens the print screen; its print goes to Home, which prints it.
        click(card, R.id.item_card_edit);
        GalleryPrintActivity print = Robolectric.buildActivity(GalleryPrintActivity.class, next(card, GalleryPrintActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(print, R.id.item_start_print);
        Robolectric.buildActivity(HomeActivity.class, next(print, HomeActivity.class)).setup();
        // totalPrinted counts the jobs the StandInPrinter received.
        await("the print", () -> printer.totalPrinted == 1);
        Bitmap printedCard = BitmapFactory.decodeFile(printed.getPath());
        // Template 2: the photo round (1270, 316) of the 1664 x 1056 card, the name from (114, 235).
        assertTrue(count(printedCard, Color.BLUE, 0.74f, 0.27f, 0.79f, 0.33f) > 50);
        // The name starts at 114 / 1664 ≈ 0.07 and 235 / 1056 ≈ 0.22, the box's corner; more than
        // 20 black samples show the text was printed.
        assertTrue(count(printedCard, Color.BLACK, 0.07f, 0.22f, 0.5f, 0.32f) > 20);

        // The card screen opened again offers the last details back.
        home.findViewById(R.id.business_card_print).performClick();
        CardEditActivity again = Robolectric.buildActivity(CardEditActivity.class, next(home, CardEditActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // On reopening, the screen shows a dialog offering the saved details, and its positive
        // button fills them in.
        MessageDialog offer = (MessageDialog) again.getSupportFragmentManager().findFragmentByTag("dialog");
        offer.getView().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 6; i++) {
            assertEquals(texts[i], field(again, FIELDS[i]).getText().toString());
        }
        // The photo comes back on the button too.
        assertTrue(again.findViewById(R.id.card_photo_add_button).getBackground() instanceof RoundedBitmapDrawable);
    }
}
