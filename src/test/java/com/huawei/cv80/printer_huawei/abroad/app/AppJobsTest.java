/*
 * One long test runs the printer's whole life through the screens: pairing from the scan screen,
 * reconnection after a dropped link, printing a photo, the no-paper state, a firmware upgrade,
 * unbinding and pairing again. A second test opens each screen in Home's more menu. The screens
 * share state through the printer object installed with the shadows and through the bleDeviceAddr
 * set in SharedPreferences. Background work reports back on the main looper, so await is what
 * moves the app forward between steps.
 */
package com.huawei.cv80.printer_huawei.abroad.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.service.ConnectionService;
import com.huawei.cv80.printer_huawei.abroad.ui.connection.BleScanActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.LegalStatementActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.AboutActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.HelpAndFeedbackActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.settings.MyPrinterActivity;
import com.huawei.cv80.printer_huawei.abroad.widget.ConnectionDialog;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;

import core.host.StandInPrinter;

import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The home screen's jobs with the app as the manifest joins it and the stand-in printer in range.
 * The printer core is a process-wide singleton, so the printer job runs in order in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinter.SocketShadow.class, StandInPrinter.AdapterShadow.class, StandInPrinter.DeviceShadow.class,
        ShadowNativeInterface.class})
public class AppJobsTest {

    /** Runs the main looper until the condition holds, for at most 15 s; other app tests wait with it too. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before the first check, so work that is already posted runs first;
        // each failed check sleeps 20 ms so background threads can progress, then idles again, and
        // the assert fails once 15,000 ms have passed.
        long deadline = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int batteryIcon(Activity activity) {
        // Compares the resource id that the battery drawable was created from, not the drawable
        // itself.
        return shadowOf(((ImageView) activity.findViewById(R.id.battery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanScreenPairsThePrinterHomeReconnectsItPrintsTheGalleryPhotoUpgradesItAndForgetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The printer writes the bytes it receives into this file, which is compared with the sent
        // JPEG further down.
        File printed = File.createTempFile("printed", ".jpg");
        StandInPrinter printer = new StandInPrinter("00:11:22:33:44:55", printed);
        // The battery_2 icon checked later is what Home shows for this level.
        printer.batteryLevel = 3;
        printer.install();

        // Home coming forward with no printer paired asks for one; its button opens the scan screen.
        // BaseActivity posts the foreground notice when the app's first screen starts; screens other
        // tests left open in this JVM keep its count up, so the notice is posted here as it posts it.
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        EventRouter.post(new DeviceEvent(40960));
        shadowOf(Looper.getMainLooper()).idle();
        ((ConnectionDialog) home.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(R.id.dialog_connection_positive_button).performClick();
        // Robolectric does not launch the scan screen, so the test takes the intent Home asked a
        // result for and builds the screen from it.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BleScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen lists the printer in range; tapping its row connects, pairs and returns to Home.
        homeController.pause();
        BleScanActivity scanScreen = Robolectric.buildActivity(BleScanActivity.class, scan).setup().get();
        RecyclerView found = ((DialogFragment) scanScreen.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.dialog_ble_scan_list);
        await("the printer in the scan list", () -> found.getChildCount() == 1);
        assertEquals(printer.name, ((TextView) found.getChildAt(0).findViewById(R.id.TV_bleListItemName)).getText());
        found.getChildAt(0).performClick();
        await("the scan screen's result", scanScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanScreen).getResultCode());
        // Pairing stores the printer's address as the only member of the bleDeviceAddr set.
        assertEquals(Collections.singleton(printer.address),
                app.getSharedPreferences(app.getPackageName(), 0).getStringSet("bleDeviceAddr", null));
        homeController.resume();
        await("the ready state", () -> text(home, R.id.status_text).equals(home.getString(R.string.S02002_01)));

        // The link drops; Home's auto connection (the host runs its service, as Android would) reconnects.
        printer.dropLink();
        await("the auto connection", () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), service.getComponent().getClassName());
        // The service is built and started by hand with start id 1, and must stop itself once the
        // printer is ready again.
        ServiceController<ConnectionService> connection =
                Robolectric.buildService(ConnectionService.class, service).create().startCommand(0, 1);
        await("the ready state", () -> text(home, R.id.status_text).equals(home.getString(R.string.S02002_01)));
        assertTrue(shadowOf(connection.get()).isStoppedBySelf());
        connection.destroy();
        assertEquals(View.VISIBLE, home.findViewById(R.id.battery).getVisibility());
        // The right image stays hidden while nothing is printing and is shown while a print is in
        // progress.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.right_image).getVisibility());
        await("the printer's battery level", () -> batteryIcon(home) == R.drawable.battery_2);

        // The photo editor's print hands the cropped photo to a new Home, as GalleryPrintActivity does.
        File photo = new File(app.getExternalCacheDir(), "editImage.tmp");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        Intent print = new Intent(app, HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("photo_path", photo.getPath());
        // Home takes the photo up at once: the strip shows the sending, its progress and the cancel button.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, print).create();
        HomeActivity printing = controller.get();
        TextView status = printing.findViewById(R.id.status_text);
        TextView center = printing.findViewById(R.id.center_text);
        assertEquals(printing.getString(R.string.S02002_03), status.getText().toString());
        assertEquals("0%", center.getText().toString());
        assertEquals(View.VISIBLE, printing.findViewById(R.id.right_image).getVisibility());
        List<String> shown = new ArrayList<>();
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        };
        // One watcher on both views collects status and progress texts into a single ordered list.
        status.addTextChangedListener(watcher);
        center.addTextChangedListener(watcher);
        controller.start().postCreate(null).resume().visible();

        await("the print", () -> printer.totalPrinted == 1
                && status.getText().toString().equals(printing.getString(R.string.S02002_01)));
        // The progress reached 100% before the printing began.
        assertTrue(shown.toString(), shown.indexOf("100%") >= 0
                && shown.indexOf("100%") < shown.indexOf(printing.getString(R.string.P02002_04)));
        assertArrayEquals(jpeg, Files.readAllBytes(printed.toPath()));

        // Clearing the printer's paper flag makes Home show the no-paper text in the center view.
        printer.paper = false;
        await("the no-paper state", () -> center.getVisibility() == View.VISIBLE
                && center.getText().toString().equals(printing.getString(R.string.home_no_paper)));

        // My printer's firmware row offers the firmware the printer is due; the offer's button sends and installs it.
        ActivityController<MyPrinterActivity> settingsScreen = Robolectric.buildActivity(MyPrinterActivity.class).setup();
        MyPrinterActivity settings = settingsScreen.get();
        RecyclerView rows = settings.findViewById(R.id.recycleView);
        await("the printer's details", () -> rows.getVisibility() == View.VISIBLE);
        // Adapter position 5 has to be laid out for findViewHolderForAdapterPosition to return its
        // holder.
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager dialogs = settings.getSupportFragmentManager();
        ((MessageDialog) dialogs.findFragmentByTag("dialog")).getView().findViewById(R.id.positive_button).performClick();
        await("the upgrade result", () -> dialogs.findFragmentByTag("upgradeSuccessDialog") != null);
        assertEquals(settings.getString(R.string.M004_00), ((TextView) ((MessageDialog) dialogs
                .findFragmentByTag("upgradeSuccessDialog")).getView().findViewById(R.id.dialog_content)).getText().toString());
        assertNull(dialogs.findFragmentByTag("upgradeFailDialog"));
        // The firmware file is read through a path relative to the working directory, so the test
        // must run from the module folder.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/fw07900").toPath()), printer.firmware);

        // My printer's button offers to unbind the printer; yes forgets it and the screen shows its empty state.
        settings.findViewById(R.id.my_printer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog unbind = (MessageDialog) dialogs.findFragmentByTag("dialog");
        assertEquals(settings.getString(R.string.M003_00, PrinterConfig.getInstance().getProductName()),
                ((TextView) unbind.getView().findViewById(R.id.dialog_content)).getText().toString());
        unbind.getView().findViewById(R.id.positive_button).performClick();
        await("the empty state", () -> settings.findViewById(R.id.printer_text).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, rows.getVisibility());
        // Unbinding leaves an empty set in bleDeviceAddr rather than removing the key, so
        // getStringSet returns it and not the null default.
        assertEquals(Collections.emptySet(),
                app.getSharedPreferences(app.getPackageName(), 0).getStringSet("bleDeviceAddr", null));

        // Home, left without a printer, asks for one; My printer's button pairs again through the scan screen.
        await("the connection dialog", () -> printing.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConnectionDialog);
        settings.findViewById(R.id.my_printer_button).performClick();
        Intent rescan = shadowOf(settings).getNextStartedActivityForResult().intent;
        BleScanActivity again = Robolectric.buildActivity(BleScanActivity.class, rescan).setup().get();
        RecyclerView list = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.dialog_ble_scan_list);
        await("the printer in the scan list", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        await("the scan screen's result", again::isFinishing);
        // Robolectric does not deliver activity results, so the scan screen's code and intent are
        // passed to My printer by hand.
        shadowOf(settings).receiveResult(rescan, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // Turned, My printer closes the upgrade result rather than showing it again without its text and button.
        settingsScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsScreen.get().getSupportFragmentManager().findFragmentByTag("upgradeSuccessDialog"));
        settingsScreen.get().finish();
        // Back on Home the printer is ready and the connection dialog is gone.
        await("the ready state", () -> status.getText().toString().equals(printing.getString(R.string.S02002_01)));
        assertTrue(printing.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ConnectionDialog));
    }

    @Test
    public void moreMenuOpensMyPrinterHelpAndAbout() throws Exception {
        // The second test opens each menu entry in turn; the more button is clicked on every pass
        // because the popup closes after a choice.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        int[] items = {R.id.my_printer, R.id.help_and_feedback, R.id.about};
        Class<?>[] screens = {MyPrinterActivity.class, HelpAndFeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(R.id.btn_more).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The popup's item listener is invoked directly with the menu item for the current
            // entry.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each opened screen is closed by try-with-resources before the next entry is tried.
            try (ActivityController<? extends Activity> screen =
                         Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup()) {
                assertTrue(screen.get().getWindow().getDecorView().isShown());
                if (screens[i] == AboutActivity.class) {
                    // About's notice link opens the legal statement page on the notice asset.
                    TextView copyright = screen.get().findViewById(R.id.copyright);
                    ((Spanned) copyright.getText()).getSpans(0, copyright.length(), ClickableSpan.class)[0].onClick(copyright);
                    Intent legal = shadowOf(screen.get()).getNextStartedActivity();
                    assertEquals(LegalStatementActivity.class.getName(), legal.getComponent().getClassName());
                    try (ActivityController<LegalStatementActivity> page =
                                 Robolectric.buildActivity(LegalStatementActivity.class, legal).setup()) {
                        String url = shadowOf((WebView) page.get().findViewById(R.id.webview)).getLastLoadedUrl();
                        assertEquals("file:///android_asset/Android_Open_Source_Software_Notice.htm", url);
                        // Opening the asset named by the URL's last segment throws if the notice
                        // file is missing, which fails the test.
                        page.get().getAssets().open(Uri.parse(url).getLastPathSegment()).close();
                    }
                }
            }
        }
        controller.close();
    }
}
