/*
 * Snaps a horizontal RecyclerView so that, of the first two visible items, the one nearer its snap
 * point is chosen. Its leading edge is then lined up with the list's padded edge: the start edge
 * in left-to-right locales and the end edge otherwise. findSnapView picks the item, and
 * calculateDistanceToFinalSnap gives the scroll offset for it, both through distanceToSnap. The
 * horizontal OrientationHelper is created once and cached, so it stays bound to the first layout
 * manager passed in.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint;

import android.support.v4.text.TextUtilsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import java.util.Locale;

public class VideoSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View vi){
        // Index 1 is always 0. Index 0 is set only when the layout scrolls horizontally.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToSnap(vi, getHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        return out;
    }

    // 0 is a left-to-right layout direction
    private int distanceToSnap(View vi, OrientationHelper helper) {
        // Example, left to right: start padding 16 and an item starting at 96 give 80, so the list
        // scrolls forward by 80.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0 ?
                helper.getDecoratedStart(vi) - helper.getStartAfterPadding():
                helper.getDecoratedEnd(vi) - helper.getEndAfterPadding();
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return findNearestSnapView(layoutManager);
    }

    private View findNearestSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other layout managers fall back to LinearSnapHelper's own choice.
        if (layoutManager instanceof LinearLayoutManager){
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisible  = linearLayoutManager.findLastVisibleItemPosition();
            log("firstChild: "+firstVisible +" , lastChild: "+ lastVisible);

            // no visible item to snap to
            if (firstVisible == RecyclerView.NO_POSITION)
                return null;

            View firstView = layoutManager.findViewByPosition(firstVisible);
            View secondView = layoutManager.findViewByPosition(firstVisible + 1);
            // At the end of the list there is no second view, so the first visible one is kept.
            if (firstView == null || secondView == null)
                return firstView;
            // loggedDistanceFirst and loggedDistanceSecond only feed the log, and log is empty.
            int loggedDistanceFirst = distanceToFinalSnap(layoutManager, firstView);
            int loggedDistanceSecond = distanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(firstVisible + 1));

            int distanceFirst = distanceToFinalSnap(layoutManager, firstView);
            int distanceSecond = distanceToFinalSnap(layoutManager, secondView);

            log("calculateDistanceToFinalSnap: "+ loggedDistanceFirst +" , " +
                    "calculateDistanceToFinalSnap+1: "+ loggedDistanceSecond  );
            // Ties go to the second view: distances -40 and 40 pick the second item.
            return Math.abs(distanceFirst)>=Math.abs(distanceSecond) ? secondView: firstView;
        }
        return super.findSnapView(layoutManager);
    }

    private int distanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = calculateDistanceToFinalSnap(layoutManager, targetView);
        // calculateDistanceToFinalSnap above always returns two entries, so this throws only if it is overridden.
        if (out == null || out.length < 2)
            throw new RuntimeException("calculateDistanceToFinalSnap fail");
        return out[0];
    }

    private OrientationHelper layoutHelper;

    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        if (layoutHelper == null)
            layoutHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        return layoutHelper;
    }
    private void log(String msg){
    }
}
