/*
 * Both tests start Home, grant coarse location, turn the shadow Bluetooth adapter on and post
 * DeviceEvent 40960 through EventRouter. After the looper idles, Home has added a ConnectionDialog
 * fragment tagged "dialog". The first test checks that a second post adds no second dialog, and
 * that event 335 bound to index 0 disables its connect button. The second checks that recreate
 * leaves no dialog and that a new 40960 shows one again. The helper shown idles before counting,
 * so committed fragment transactions are applied first.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.widget.ConnectionDialog;

import ability.event.ControlMessages;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** With Bluetooth on and no printer paired, auto connection has nothing to reach and asks the user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
public class HomeConnectionDialogTest {

    @Test
    public void enteringTheForegroundWithNoPairedPrinterAsksForOneOnceAndItsButtonFollowsBluetooth() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Set after setup and before the event, so Home sees both only when it handles 40960.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        EventRouter.post(new DeviceEvent(40960));
        shadowOf(Looper.getMainLooper()).idle();
        // Each post is handled, and the looper drained, before the next one, so the count below
        // tests that a dialog already shown is not added again.
        EventRouter.post(new DeviceEvent(40960));
        shadowOf(Looper.getMainLooper()).idle();

        // Counting every ConnectionDialog, not only the tagged one, also catches a second dialog
        // added under another tag.
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConnectionDialog).count());
        ConnectionDialog dialog = (ConnectionDialog) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.launch_hint_content),
                ((TextView) dialog.getView().findViewById(R.id.dialog_connection_content)).getText().toString());
        Button connect = dialog.getView().findViewById(R.id.dialog_connection_positive_button);
        // Enabled because the shadow adapter was switched on.
        assertTrue(connect.isEnabled());

        // The core reports the Bluetooth switch going off (event 335, index 0).
        DeviceEvent off = new DeviceEvent(335);
        // bind attaches the payload that the receiver reads the index from.
        off.bind(new ControlMessages.IndexedControl14F(0));
        EventRouter.post(off);
        // Checked without idling the looper, so the button must change within EventRouter.post
        // itself.
        assertFalse(connect.isEnabled());
    }

    private static long shown(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ConnectionDialog).count();
    }

    /** The question open when the phone turns closes rather than coming back without its text and button; Home asks again later. */
    @Test
    public void turningThePhoneClosesTheQuestionAndHomeAsksAgainOnItsNextReturn() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventRouter.post(new DeviceEvent(40960));
        assertEquals(1, shown(controller.get()));

        controller.recreate();
        // After recreate the rebuilt Home holds no ConnectionDialog; the old one is neither
        // restored nor re-added.
        assertEquals(0, shown(controller.get()));
        EventRouter.post(new DeviceEvent(40960));
        assertEquals(1, shown(controller.get()));
    }
}
