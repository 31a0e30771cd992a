package com.huawei.cv80.printer_huawei.abroad.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.widget.LaunchDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launch pages, the welcome dialog and the way home, with the app as the manifest sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
public class LaunchActivityTest {

    /**
     * setup runs create, start, resume and visible, as a real launch would.
     */
    private static LaunchActivity start() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /**
     * Idles first so a dialog shown through a fragment transaction is attached before the lookup.
     * Returns null when none is.
     */
    private static Fragment dialogOf(LaunchActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Steps through the three pages; the button on the last page opens the welcome dialog. */
    private static LaunchDialog pagesToDialog(LaunchActivity activity) {
        // The first two clicks only turn pages. The dialog is still absent and the button shows
        // I01008_05; the third click opens the dialog.
        TextView next = activity.findViewById(R.id.next_step);
        next.performClick();
        next.performClick();
        assertNull(dialogOf(activity));
        assertEquals(activity.getString(R.string.I01008_05), next.getText().toString());
        next.performClick();
        return (LaunchDialog) dialogOf(activity);
    }

    private static void click(LaunchDialog dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        // Idles after the click, so dismissals and activity starts the button posts are done
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if nothing was started. Otherwise it gives the class name for an explicit
     * Intent or the action for an implicit one; a permission request comes as an implicit Intent
     * with the REQUEST_PERMISSIONS action.
     */
    private static String nextStarted(LaunchActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void firstRunPagesDialogPositiveThenStartLeadsHomeAndSecondStartGoesStraightHome() {
        LaunchActivity first = start();
        click(pagesToDialog(first), R.id.positive_button);
        View startNow = first.findViewById(R.id.btn_start_now);
        // The start button appears only after the dialog is answered positively.
        assertEquals(View.VISIBLE, startNow.getVisibility());
        // The positive answer asks for the permissions the app needs.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(first));

        startNow.performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(first));
        assertTrue(first.isFinishing());

        // A second LaunchActivity in the same test sees the accepted answer: it skips pages and
        // dialog, starts Home and finishes.
        LaunchActivity second = start();
        assertEquals(HomeActivity.class.getName(), nextStarted(second));
        assertTrue(second.isFinishing());
    }

    @Test
    public void negativeButtonFinishesAndTheNextStartAsksAgain() {
        LaunchActivity first = start();
        click(pagesToDialog(first), R.id.negative_button);
        assertTrue(first.isFinishing());
        // The negative answer finishes without starting anything, not even the permission request.
        assertNull(nextStarted(first));

        LaunchActivity second = start();
        // The refusal was not remembered, so the next start shows the dialog again and stays open.
        assertNotNull(dialogOf(second));
        assertFalse(second.isFinishing());
        assertNull(nextStarted(second));
    }
}
