/*
 * Builds a loading indicator made of a row of circleCount dots that bounce in a staggered
 * sequence, above a text line that cycles through "Loading" frames. The layout is created once in
 * the constructor. Timing is driven by a Handler with two message loops. startAnim starts one
 * dot's endless bounce animator and schedules the next dot 150 ms later. pointAnim advances the
 * text every 500 ms until isStop is set. start() launches both loops, and stop() hides the view,
 * cancels the dot animators and ends the text loop.
 */
package com.drasarex.sdk.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasarex.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class CircleWaveView extends FrameLayout {

    private int circleCount = 4;
    /**
     * The radius is in dp, so each dot is a square 2 × 4 = 8 dp wide.
     */
    private float circleRadius = 4;
    /**
     * This field initializer runs after the FrameLayout constructor, so getContext() is already
     * available.
     */
    private float marginLR = dip2px(getContext(), 4);

    /**
     * Tag of the next dot to start. It is reset to 0 after the last dot starts and again in
     * start().
     */
    private int viewTag = 0;
    LinearLayout container;
    private LinearLayout linearLayout;

    private TextView showtextTV;
    private int showTextIndex = 0;
    private String[] showTexts = {"Loading .  ", "Loading .. ", "Loading ..."};

    private static String TAG = "CircleWaveView2";
    private boolean isStop = false;
    /**
     * Holds every started animator, because they repeat forever and must be cancelled explicitly
     * in stop().
     */
    private final List<ObjectAnimator> dotAnimators = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The dots start one after another. After start(), dot 0 starts at 500 ms, then
                // dot 1 at 650 ms, dot 2 at 800 ms and dot 3 at 950 ms. After the fourth, viewTag
                // returns to 0 and no further message is sent.
                case startAnim:
                    View view = linearLayout.findViewWithTag(viewTag);
                    startAnim(view);
                    viewTag++;
                    if (viewTag < circleCount) {
                        mHandler.sendEmptyMessageDelayed(startAnim, 150);
                    } else {
                        viewTag = 0;
                    }
                    break;
                case pointAnim:
                    showtextTV.setText(showTexts[showTextIndex]);
                    showTextIndex++;
                    // The modulo makes the index cycle 0, 1, 2, 0, ... over the three frames.
                    showTextIndex = showTextIndex % showTexts.length;
                    // stop() removes only startAnim messages, so an already queued pointAnim still
                    // runs once. It then sees isStop and does not reschedule.
                    if(!isStop) {
                        mHandler.sendEmptyMessageDelayed(pointAnim, 500);
                    }
                    break;
            }
        }
    };
    /**
     * These compile-time constants serve as the message codes in the switch above.
     */
    private static final int startAnim = 1;
    private static final int pointAnim = 2;


    public CircleWaveView(Context context) {
        super(context);
        createCircle(circleCount);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCircle(circleCount);
    }

    private void startAnim(View view) {
        if (view != null) {
            // The keyframes 0, 50, 0, 50, 0 px over 1300 ms give two linear bounces per cycle,
            // repeated until cancelled.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", 0, 50, 0, 50, 0);
            translationY.setStartDelay(0);
            translationY.setDuration(1300);
            translationY.setRepeatCount(ValueAnimator.INFINITE);
            translationY.setInterpolator(new LinearInterpolator());
            translationY.start();
            dotAnimators.add(translationY);
        }
    }

    private void createCircle(final int circleCount) {
        // This guard ensures the views are built only once.
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            LayoutParams containerLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, Gravity.CENTER);

            container.setLayoutParams(containerLp);

            linearLayout = new LinearLayout(getContext());
            int margin = (int) marginLR;
            // One LayoutParams instance is shared by all dots, giving each an 8 dp square and a 4
            // dp left and right margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip2px(getContext(), circleRadius * 2),
                    dip2px(getContext(), circleRadius * 2));
            lp.setMargins(margin, 0, margin, 0);

            for (int i = 0; i < circleCount; i++) {
                View view = new View(getContext());
                // Tags 0..circleCount-1 are what the handler and stop() use to find each dot.
                view.setTag(i);
                view.setLayoutParams(lp);
                // The two selector drawables alternate between even and odd dots.
                if (i % 2 == 0) {
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.wave_circle_selector));
                } else {
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.wave_circle_selector2));
                }

                linearLayout.addView(view);
            }

            LinearLayout.LayoutParams llpPoint = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Inside the vertical container, weights 9 and 1 split the leftover height between the
            // dot row and the text.
            llpPoint.weight = 9;
            linearLayout.setLayoutParams(llpPoint);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.weight = 1;
            showtextTV = new TextView(getContext());
            showtextTV.setGravity(Gravity.CENTER);
            showtextTV.setTextColor(Color.WHITE);
            showtextTV.setLayoutParams(textParams);

            container.addView(linearLayout);
            container.addView(showtextTV);
            this.addView(container);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching only ends the text loop. Dot animators keep running until stop() cancels them.
        isStop = true;
    }

    public void stop(){
        setVisibility(GONE);
        isStop = true;
        mHandler.removeMessages(startAnim);
        for (ObjectAnimator animator : dotAnimators) {
            animator.cancel();
        }
        dotAnimators.clear();
        for (int i = 0; i < circleCount; i++) {
            // This relies on a dot existing for every tag from 0 to circleCount-1, as createCircle
            // guarantees.
            View view = linearLayout.findViewWithTag(i);
            view.clearAnimation();
        }
    }

    public void start(){
        setVisibility(VISIBLE);
        viewTag = 0;
        isStop = false;
        // Both loops begin after 500 ms.
        mHandler.sendEmptyMessageDelayed(startAnim, 500);
        mHandler.sendEmptyMessageDelayed(pointAnim, 500);
    }


    public static int dip2px(Context context, float dip) {
        // Rounds to the nearest pixel. At density 2.75, 8 dp gives 22.0 + 0.5, which truncates to
        // 22 px. A null context yields -1.
        return context == null ? -1 : (int) (dipToPx(context, dip) + 0.5f);
    }

    private static float dipToPx(Context context, float dip) {
        return context == null ? -1 : context.getResources().getDisplayMetrics().density * dip;
    }

}
