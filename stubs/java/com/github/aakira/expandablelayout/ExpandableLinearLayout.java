// Stand-in for the unserved expandable-layout library: a vertical LinearLayout that opens and closes its content with a height animation.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    /**
     * The duration is fixed at 300 ms; the library takes it from an XML attribute or from
     * setDuration.
     */
    private static final int DURATION = 300;

    private boolean expanded;
    private boolean inRecyclerView;
    private ExpandableLayoutListenerAdapter listener;
    private ValueAnimator animator;
    // -1 while no animation runs
    private int animatedHeight = -1;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is always vertical here, unlike the library, which also opens and closes
        // horizontally when its orientation attribute asks for it.
        setOrientation(VERTICAL);
    }

    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    /** Sets the state at once, without animation or listener calls. */
    public void setExpanded(boolean expanded) {
        cancelAnimation();
        this.expanded = expanded;
        requestLayout();
    }


    /**
     * Only onPreOpen and onPreClose are called here; the library's listener also hears animation
     * start and end, onOpened and onClosed.
     */
    public void toggle() {
        if (expanded) {
            if (listener != null) {
                listener.onPreClose();
            }
            animateTo(false);
        } else {
            if (listener != null) {
                listener.onPreOpen();
            }
            animateTo(true);
        }
    }

    private void animateTo(final boolean open) {
        int from = getHeight();
        cancelAnimation();
        expanded = open;
        // The full height is the content's natural height for the current width.
        measureContent(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int to = open ? getMeasuredHeight() : 0;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animatedHeight = -1;
                requestLayout();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animatedHeight = -1;
    }

    private void measureContent(int widthMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureContent(widthMeasureSpec);
        int height = animatedHeight >= 0 ? animatedHeight : (expanded ? getMeasuredHeight() : 0);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row must not keep animating; it ends in its target state.
        if (inRecyclerView) {
            cancelAnimation();
        }
        super.onDetachedFromWindow();
    }
}
