/*
 * Draws a scan overlay: a 50%-transparent black cover over the whole view with a transparent
 * circular hole, a ring bitmap fitted to the hole, and a line of text. The view size comes from
 * onMeasure, and onDraw recomputes the hole geometry from it on every draw. showNotice switches
 * the text to a tip drawn over a background bitmap. An animator then clears that tip state about
 * four seconds later and redraws. release() recycles both bitmaps.
 */
package com.drasarex.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.drasarex.sdk.R;

public class ScanView extends View {

    /**
     * paint is reset around each background pass and also draws the bitmaps. paint_notice draws
     * only the text.
     */
    private Paint paint, paint_notice;
    private Bitmap outerCircle, time_outBitmap;
    /**
     * bounds and tipsRect are measured once in init from the notice and tips strings, and their
     * widths centre those texts.
     */
    private Rect outCircleSrcRect, outCircleDstRect, bgRect, bounds, tipsRect;
    private String notice = "", tips = "";
    private int centerCircleLeft, centerCircleTop;
    private int scanWidthPx = 0;
    /**
     * bgWidth stays 0 until the first measure, which suppresses drawing.
     */
    private int bgWidth = 0, centerCircleWidthPx, bgHeight;
    private boolean isTips = false;
    private ValueAnimator tipsAni;

    // 预览区域背景色，主色调50%透明度的黑色 #80000000
    private String bgColor = "#80000000";

    private Context context;

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public void release() {
        // Recycled bitmaps can no longer be drawn, so onDraw must not run after this.
        outerCircle.recycle();
        time_outBitmap.recycle();
    }

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        outerCircle = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_bg_scan_out_circle);
        time_outBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ar_tips_bg);
        //初始化内外圆需要用到的参数
        outCircleSrcRect = new Rect(0, 0, outerCircle.getWidth(), outerCircle.getHeight());
        outCircleDstRect = new Rect();
        bgRect = new Rect();

        paint = new Paint();

        paint_notice = new Paint();
        paint_notice.setStrokeWidth(3);
        paint_notice.setTextSize(dp2px(13));
        paint_notice.setColor(Color.WHITE);
        paint_notice.setTextAlign(Paint.Align.LEFT);

        bounds = new Rect();
        paint_notice.getTextBounds(notice, 0, notice.length(), bounds);

        tipsRect = new Rect();
        paint_notice.getTextBounds(tips, 0, tips.length(), tipsRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (bgWidth == 0) return;

        // The hole diameter is the width minus 85 dp. For example, at 1080 px wide and density 3,
        // 85 dp is 255 px, giving 825 px.
        centerCircleWidthPx = (int) (bgWidth - dp2px(85));

        scanWidthPx = (int) (bgWidth - dp2px(85));

        drawBg(canvas);

        //获取中心圆和圆环的左和top,用于重新过取图片默认大小
        centerCircleLeft = (bgWidth - centerCircleWidthPx) / 2;
        centerCircleTop = (bgHeight - centerCircleWidthPx) / 2;

        if (outerCircle != null) {
            // scanWidthPx equals centerCircleWidthPx, so both offsets are 0 and the ring fills the
            // hole's bounding square. In the example that is left 127 and right 127 + 825 = 952.
            outCircleDstRect.set(centerCircleLeft - (scanWidthPx - centerCircleWidthPx) / 2, centerCircleTop - (scanWidthPx - centerCircleWidthPx) / 2,
                    centerCircleLeft + (scanWidthPx + centerCircleWidthPx) / 2, centerCircleTop + (scanWidthPx + centerCircleWidthPx) / 2);
            canvas.drawBitmap(outerCircle, outCircleSrcRect, outCircleDstRect, paint);
        }

        if (isTips) {
            // The tip bitmap is centred horizontally 92 dp from the top. Both texts share a
            // baseline at 108 dp.
            canvas.drawBitmap(time_outBitmap, getMeasuredWidth() / 2 - time_outBitmap.getWidth() / 2, dp2px(92), paint);
            canvas.drawText(tips, getMeasuredWidth() / 2 - tipsRect.width() / 2, dp2px(108), paint_notice);
        } else {
            canvas.drawText(notice, getMeasuredWidth() / 2 - bounds.width() / 2, dp2px(108), paint_notice);
        }
    }

    private void drawBg(Canvas canvas) {
        // 1. 重置画笔
        paint.reset();

        // 2. 先绘制背景
        paint.setColor(Color.parseColor(bgColor));
        bgRect.set(0, 0, bgWidth, bgHeight);
        canvas.drawRect(bgRect, paint);

        //3. 在背景上绘制一个镂空圆
        // 更改图像模式为DST_OUT
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // 绘制一个圆
        canvas.drawCircle(bgWidth / 2, bgHeight / 2, centerCircleWidthPx / 2, paint);
        // 重置模式-还原模式
        paint.reset();
    }

    /**
     * This builds the same cover as a bitmap instead. The circle is drawn first, and then SRC_OUT
     * paints the cover colour only where the circle is absent.
     */
    private Bitmap createBg() {
        bgRect.set(0, 0, bgWidth, bgHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_4444);
        Canvas tempSrc = new Canvas(bitmap);
        paint.setColor(Color.parseColor("#0000ff"));
        tempSrc.drawCircle(bgWidth / 2, bgHeight / 2, centerCircleWidthPx / 2, paint);
        paint.setColor(Color.parseColor(bgColor));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        tempSrc.drawRect(bgRect, paint);
        paint.reset();
        return bitmap;
    }

    private void startTips() {
        stopAni();
        // With a 2000 ms duration and one repeat, the animator plays twice, so the tip shows for
        // about 4000 ms before onAnimationEnd.
        tipsAni = ValueAnimator.ofFloat(0, 1).setDuration(2000);
        tipsAni.setRepeatCount(1);
        tipsAni.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Cancelling a ValueAnimator also triggers onAnimationEnd, so stopAni() clears the
                // tip state as well.
                isTips = false;
                invalidate();
            }
        });
        tipsAni.start();
    }

    public void stopAni() {
        if (tipsAni != null) {
            tipsAni.cancel();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The raw spec sizes are taken as the overlay size whatever the measure mode.
        bgWidth = MeasureSpec.getSize(widthMeasureSpec);
        bgHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * 将dp转换成px
     */
    public float dp2px(float dp) {
        // Converts dp to px using the display density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public void showNotice() {
        // startTips runs first because cancelling the previous animator fires onAnimationEnd,
        // which sets isTips to false. Setting the flag afterwards keeps the new tip visible.
        startTips();
        isTips = true;
        invalidate();
    }
}
