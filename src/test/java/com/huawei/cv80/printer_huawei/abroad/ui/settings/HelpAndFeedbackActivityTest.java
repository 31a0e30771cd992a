/*
 * Opens the help screen and taps the first FAQ row twice. After each tap it reads the height of
 * that row's expandableLayout: 0 means closed, above 0 means open.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drasarex.sdk.core.ShadowNativeInterface;
import com.huawei.cv80.printer_huawei.abroad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The help screen's FAQ rows open and close when tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
public class HelpAndFeedbackActivityTest {

    private static int answerHeight(RecyclerView list) {
        View row = list.getLayoutManager().findViewByPosition(0);
        return row.findViewById(R.id.expandableLayout).getHeight();
    }

    private static void tapFirstRow(RecyclerView list) {
        list.getLayoutManager().findViewByPosition(0).performClick();
        // Moves the looper clock on by one second, so delayed or animated work started by the tap
        // finishes before heights are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Re-measures and lays out the list at its current size, so the row's child views take the
        // heights of their new state; without this the old heights would be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void tappingAQuestionOpensItsAnswerAndTappingAgainClosesIt() {
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        RecyclerView list = help.findViewById(R.id.recycleView);
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter holds 15 rows once the looper has idled.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(0, answerHeight(list));

        tapFirstRow(list);
        assertTrue(answerHeight(list) > 0);

        tapFirstRow(list);
        assertEquals(0, answerHeight(list));
    }
}
