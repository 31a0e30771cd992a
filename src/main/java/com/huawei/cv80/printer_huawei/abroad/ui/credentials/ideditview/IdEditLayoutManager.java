package com.huawei.cv80.printer_huawei.abroad.ui.credentials.ideditview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

/**
 * LinearLayoutManager that marks the child straddling the horizontal midpoint: accent colour,
 * focusable, scaled to 1.1. Every other child is reset to dark gray at scale 1.
 */
public class IdEditLayoutManager extends LinearLayoutManager {

    private Context mContext;
    /**
     * Starts at 3, so the first onCenterChanged fires only when
     * findFirstCompletelyVisibleItemPosition() returns something other than 3.
     */
    private int centerPosition = 3;
    private CenterItemListener centerItemListener;

    public IdEditLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.mContext = context;
    }

    public interface CenterItemListener {

        void onCenterChanged(int position);

        void onCenterSettled(int position);

    }




    /**
     * Runs updateCenterItem after every layout pass, so the highlight matches the children even
     * before any scroll.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        updateCenterItem();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = 0;
        // Scrolling happens only while getOrientation() is 0 (HORIZONTAL). Otherwise 0 is returned without calling super,
        // and the highlight is not refreshed.
        if (getOrientation() == 0) {
            scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            updateCenterItem();
        }
        return scrolled;
    }


    /**
     * Every child view is cast to TextView, so an adapter item of any other view type throws
     * ClassCastException here.
     */
    private void updateCenterItem() {
        float mCenter = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // Strict comparisons: a child whose edge lies exactly on getWidth() / 2 counts as off-center.
            // If no child straddles it, none is highlighted.
            if (childView.getLeft() < mCenter && childView.getRight() > mCenter) {
                //This is the middle item.
                ((TextView) childView).setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));
                childView.setFocusable(true);
                childView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(50).start();
            } else {
                ((TextView) childView).setTextColor(mContext.getResources().getColor(R.color.darkGray, null));
                childView.setFocusable(false);
                childView.setScaleX(1f);
                childView.setScaleY(1f);
            }
        }

        // findFirstCompletelyVisibleItemPosition() == -1 is ignored, and centerPosition is
        // updated only while a listener is set.
        if (centerItemListener != null) {
            if ((centerPosition != findFirstCompletelyVisibleItemPosition()) && (findFirstCompletelyVisibleItemPosition() != -1)) {
                centerItemListener.onCenterChanged(findFirstCompletelyVisibleItemPosition());
            }
            if (findFirstCompletelyVisibleItemPosition() != -1) {
                centerPosition = findFirstCompletelyVisibleItemPosition();
            }
        }
    }


    /**
     * At state 0 onCenterSettled always fires, even when findFirstCompletelyVisibleItemPosition()
     * is -1, unlike onCenterChanged.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == 0) {
            if (centerItemListener != null) {
                centerItemListener.onCenterSettled(findFirstCompletelyVisibleItemPosition());
            }

        }
    }
}
