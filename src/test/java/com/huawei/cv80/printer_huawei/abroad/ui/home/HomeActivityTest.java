/*
 * Starts HomeActivity in Robolectric with the native interface shadowed and no printer connected.
 * It checks the status strip's text and which of its views are visible.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.home;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen's status strip, with the app as the manifest sets it up and no printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
public class HomeActivityTest {

    @Test
    public void withoutPrinterTheStatusStripShowsNotConnectedAndThePrinterButton() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView status = home.findViewById(R.id.status_text);
        // Compared as resolved text, so the check follows the string resource in whatever locale
        // the test runs.
        assertEquals(home.getString(R.string.N02002_05), status.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.right_image).getVisibility());
        // Battery is GONE, not INVISIBLE, so it takes no room in the strip.
        assertEquals(View.GONE, home.findViewById(R.id.battery).getVisibility());
    }
}
