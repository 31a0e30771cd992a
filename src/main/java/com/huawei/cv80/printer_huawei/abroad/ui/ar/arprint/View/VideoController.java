/*
 * Time bar for a video: a seek bar whose progress counts milliseconds, plus current-time and
 * end-time labels. setup fills the labels, sets the bar maximum to the duration and stores a
 * SeekListener. After that, user drags are reported as tracking start and stop, and each change is
 * reported with its direction. setProgress moves the bar and label from code, and the bar does not
 * pass those changes on as user changes.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoController extends LinearLayout {

    private TextView currentTimeView;
    private TextView endTimeView;
    private SeekBar seekBar;

    /**
     * Set only by setup, so isPrepared tells callers whether duration and listener have been
     * given.
     */
    private boolean prepared = false;

    /**
     * Shared by formatter as its output buffer; formatTime empties it before each use.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * Last user-chosen progress passed to the listener, starting at 0; it is not changed by
     * setProgress.
     */
    private int lastProgress;


    private VideoController.SeekListener listener;


    public VideoController(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
        initFormatter();
    }


    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.video_control_bar, this);
        bindViews(root);
    }

    private void initFormatter() {
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.US);
    }

    private void bindViews(View root) {
        seekBar = root.findViewById(R.id.seekBar);
        currentTimeView = root.findViewById(R.id.current_time);
        endTimeView = root.findViewById(R.id.time_end);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is the fromUser flag, so changes made by setProgress only move the bar and
                // skip this block.
                if (b) {
                    String progressTimeStr = formatTime(i);
                    setCurrentTime(progressTimeStr);
                    if (listener != null) {
                        // A drag from 4000 to 3500 ms reports isBack true; lastProgress only
                        // advances while a listener is set.
                        boolean isBack = i < lastProgress ? true : false;
                        listener.onSeekProgress(isBack, i);
                        lastProgress = i;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSeekTracking(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSeekTracking(false);
                }
            }
        });

    }

    public interface SeekListener {
        void onSeekTracking(boolean flagSeeking);

        void onSeekProgress(boolean flagBack, int msecTime);
    }


    /**
     * Sets the maximum to the duration in ms, so progress values equal playback times. The
     * listener is stored here, and until then drags only update the label.
     */
    public void setup(int currTimeMs, int durationMs, SeekListener listener) {
        String durationStr = formatTime(durationMs);
        setEndTime(durationStr);
        String currPlayTimeStr = formatTime(currTimeMs);
        setCurrentTime(currPlayTimeStr);
        setProgressMax(durationMs);
        this.listener = listener;
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setEndTime(String text) {
        endTimeView.setText(text);
    }

    public void setCurrentTime(String text) {
        currentTimeView.setText(text);
    }

    public void setProgressMax(int max) {
        seekBar.setMax(max);
    }

    /**
     * Changes the bar and the label without touching lastProgress or calling the listener.
     */
    public void setProgress(int value) {
        seekBar.setProgress(value);
        String progressTimeStr = formatTime(value);
        setCurrentTime(progressTimeStr);
    }

    /**
     * For 3725000 ms this gives 3725 s, so hours 1, minutes 2, seconds 5 and "1:02:05". For 65000
     * ms it gives "01:05". The buffer must be emptied first because the Formatter appends to it.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
