/*
 * Snaps a vertical RecyclerView so that the chosen item's top edge lines up with the list's padded
 * start. With a LinearLayoutManager it compares the first visible item with the one after it and
 * picks the closer of the two. Other layout managers get LinearSnapHelper's own choice.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CardSnapHelper extends LinearSnapHelper {

    private OrientationHelper orientationHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        // Only the y distance is filled in: the item's top minus the padded start, so 40 means
        // scroll by 40 pixels. A manager that does not scroll vertically gets {0, 0}.
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, this.getOrientationHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return findNearestChild(layoutManager);
    }

    // Picks whichever of the first visible child and its successor is closer to the snap position
    private View findNearestChild(RecyclerView.LayoutManager layoutManager) {
        View snapView = null;

        if (layoutManager instanceof LinearLayoutManager) {
            int firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            logDebug("firstChild: " + firstVisible + " , lastChild: " + ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition());

            // With an empty list or no laid-out items there is no snap target.
            if (firstVisible == RecyclerView.NO_POSITION) {
                return snapView;
            }

            snapView = layoutManager.findViewByPosition(firstVisible);
            View nextView = layoutManager.findViewByPosition(firstVisible + 1);

            if (snapView != null && nextView != null) {
                logDebug("calculateDistanceToFinalSnap: " + distanceToSnap(layoutManager, snapView) + " , calculateDistanceToFinalSnap+1: " + distanceToSnap(layoutManager, nextView));
                // Ties go to the later item: first at -120 and next at 80 gives 120 >= 80, so the
                // next item is chosen. If either view is null, the first visible one is kept.
                if (Math.abs(distanceToSnap(layoutManager, snapView)) >= Math.abs(distanceToSnap(layoutManager, nextView))) {
                    snapView = nextView;
                }
            }

        } else {
            snapView = super.findSnapView(layoutManager);
        }

        return snapView;
    }


    private int distanceToSnap(RecyclerView.LayoutManager layoutManager, View snapView) {
        int outs[] = calculateDistanceToFinalSnap(layoutManager, snapView);
        if (outs == null || outs.length < 2) {
            throw new RuntimeException("calculateDistanceToFinalSnap fail");
        }
        return outs[1];
    }

    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        // Built from the first layout manager it sees and reused on every later call.
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return orientationHelper;
    }

    private void logDebug(String message) {

    }
}
