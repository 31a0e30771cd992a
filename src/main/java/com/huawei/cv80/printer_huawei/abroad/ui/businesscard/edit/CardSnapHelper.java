package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.as;
import android.view.View;

/**
 * Snaps list items by measuring only the second coordinate.
 */
public class CardSnapHelper extends as {

    private OrientationHelper orientationHelper;

    @Override
    public int[] a(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Only out[1] is ever set; out[0] stays 0.
        int[] out = new int[2];
        if (layoutManager.f()) {
            out[1] = distanceToStart(targetView, this.getOrientationHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.a(targetView) - helper.c();
    }

    @Override
    public View a(RecyclerView.LayoutManager layoutManager) {
        return findNearestChild(layoutManager);
    }

    // Picks whichever of the first visible child and its successor is closer to the snap position
    private View findNearestChild(RecyclerView.LayoutManager layoutManager) {
        View snapView = null;

        if (layoutManager instanceof LinearLayoutManager) {
            int firstVisible = ((LinearLayoutManager) layoutManager).m();
            logDebug("firstChild: " + firstVisible + " , lastChild: " + ((LinearLayoutManager) layoutManager).n());

            if (firstVisible == RecyclerView.NO_POSITION) {
                return snapView;
            }

            // With no view at firstVisible, this returns null. With no next view, the first
            // visible view is used as is.
            snapView = layoutManager.c(firstVisible);
            View nextView = layoutManager.c(firstVisible + 1);

            if (snapView != null && nextView != null) {
                logDebug("calculateDistanceToFinalSnap: " + distanceToSnap(layoutManager, snapView) + " , calculateDistanceToFinalSnap+1: " + distanceToSnap(layoutManager, nextView));
                // On a tie, the next view wins.
                if (Math.abs(distanceToSnap(layoutManager, snapView)) >= Math.abs(distanceToSnap(layoutManager, nextView))) {
                    snapView = nextView;
                }
            }

        } else {
            // Layout managers that are not linear use the superclass result.
            snapView = super.a(layoutManager);
        }

        return snapView;
    }


    private int distanceToSnap(RecyclerView.LayoutManager layoutManager, View snapView) {
        int outs[] = a(layoutManager, snapView);
        if (outs == null || outs.length < 2) {
            throw new RuntimeException("calculateDistanceToFinalSnap fail");
        }
        return outs[1];
    }

    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        // Created once from the first layout manager passed in and reused for every later call.
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.b(layoutManager);
        }
        return orientationHelper;
    }

    private void logDebug(String message) {

    }
}
