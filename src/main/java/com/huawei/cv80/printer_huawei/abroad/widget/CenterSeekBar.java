/*
 * Seek bar with a center position that reports signed changes rather than absolute progress. Raw
 * progress maps to a logical value: raw 46 to 48 form a dead zone that counts as 45, raw 45 and
 * below are unchanged, and raw 49 and above are reduced by 4. The listener gets the difference
 * between successive logical values. Drawing shows a gray track, a center mark, and an accent bar
 * from the center toward the thumb, mirrored for right-to-left layouts. Callers must register
 * through the OnCenterSeekBarListener overload, because the platform callbacks use that listener
 * without a null check.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

public class CenterSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Logical center value; the thumb's raw center position is DEFAULT_PROGRESS + 2, that is 47.
     */
    private static final int DEFAULT_PROGRESS = 45;
    private OnCenterSeekBarListener listener;
    private Paint paint;
    private Rect trackRect;
    private int barHeight;
    /**
     * Logical value at the last report; each delta is measured from it.
     */
    private int lastProgress = DEFAULT_PROGRESS;

    public CenterSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Every constructor sets up paint, trackRect and barHeight, and onDraw depends on all
     * three.
     */
    public CenterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        trackRect = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The track and center mark are 3 dp thick.
        barHeight = (int) ImageUtils.dpToPx(3, context);
    }

    public void setOnSeekBarChangeListener(OnCenterSeekBarListener listener) {
        this.listener = listener;

        // Registers this class as the platform listener, so every raw change passes through
        // onProgressChanged's mapping.
        setOnSeekBarChangeListener(this);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        // The gray track is inset by the thumb offset at both ends and centered vertically.
        trackRect.set(getThumbOffset(), getHeight() / 2 - barHeight / 2, getWidth() - getThumbOffset(), getHeight() / 2 + barHeight / 2);
        paint.setColor(getResources().getColor(R.color.darkGray, null));
        canvas.drawRect(trackRect, paint);

        //  center line
        trackRect.set(getWidth() / 2 - barHeight / 2, getHeight() / 2 - getThumbOffset() / 2, getWidth() / 2 + barHeight / 2, getHeight() / 2 + getThumbOffset() / 2);
        paint.setColor(getResources().getColor(R.color.darkGray, null));
        canvas.drawRect(trackRect, paint);

        //dynamic progress
        if (getProgress() > 47) {
            if (getProgress() == 48 || getProgress() == 49) {
                setProgress(47);
            }

            if (rtl) {
                trackRect.set(getWidth() / 2 - getWidth() / 100 * -(DEFAULT_PROGRESS + 2 - getProgress()), getHeight() / 2 - barHeight / 2, getWidth() / 2, getHeight() / 2 + barHeight / 2);
            } else {
                trackRect.set(getWidth() / 2, getHeight() / 2 - barHeight / 2, getWidth() / 2 + getWidth() / 100 * (getProgress() - (DEFAULT_PROGRESS + 2)), getHeight() / 2 + barHeight / 2);
            }
            paint.setColor(getResources().getColor(R.color.colorAccent, null));
            canvas.drawRect(trackRect, paint);
        }
        // Left of center: raw 45 and 46 are moved to 47, and for example progress 37 draws 10
        // steps of width / 100 to the left.
        if (getProgress() < 47) {
            if (getProgress() == 46 || getProgress() == 45) {
                setProgress(47);
            }

            if (rtl) {
                trackRect.set(getWidth() / 2, getHeight() / 2 - barHeight / 2, getWidth() / 2 + getWidth() / 100 * -(getProgress() - (DEFAULT_PROGRESS + 2)), getHeight() / 2 + barHeight / 2);
            } else {
                trackRect.set(getWidth() / 2 - getWidth() / 100 * (DEFAULT_PROGRESS + 2 - getProgress()), getHeight() / 2 - barHeight / 2, getWidth() / 2, getHeight() / 2 + barHeight / 2);
            }
            paint.setColor(getResources().getColor(R.color.colorAccent, null));
            canvas.drawRect(trackRect, paint);
        }
        // The superclass draws last, so the thumb sits on top of the custom bars.
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dead zone: raw 46 to 48 count as logical 45, so a move from raw 45 to 47 reports a delta
        // of 0.
        if (progress > DEFAULT_PROGRESS && progress < DEFAULT_PROGRESS + 4) {
            listener.onProgressDelta(seekBar, DEFAULT_PROGRESS - lastProgress, fromUser);
            lastProgress = DEFAULT_PROGRESS;
        } else if (progress <= DEFAULT_PROGRESS) {
            // At or below the center, raw equals logical: from 45 down to 40 reports -5.
            listener.onProgressDelta(seekBar, progress - lastProgress, fromUser);
            lastProgress = progress;
        } else if (progress >= DEFAULT_PROGRESS + 4) {
            // Above the dead zone, 4 is subtracted: raw 49 is logical 45, and raw 60 is 56, which
            // reports +11 from 45.
            int offsetProgress = progress - 4;
            listener.onProgressDelta(seekBar, offsetProgress - lastProgress, fromUser);
            lastProgress = offsetProgress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTracking(seekBar);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onStopTracking(seekBar);

    }

    public void resetProgress() {
        // Raw 47 lies in the dead zone, so it maps to logical 45, and lastProgress is set to
        // match.
        setProgress(DEFAULT_PROGRESS + 2);
        lastProgress = DEFAULT_PROGRESS;
    }

    public interface OnCenterSeekBarListener {
        void onStartTracking(SeekBar seekBar);

        void onProgressDelta(SeekBar seekBar, int delta, boolean fromUser);

        void onStopTracking(SeekBar seekBar);
    }
}
