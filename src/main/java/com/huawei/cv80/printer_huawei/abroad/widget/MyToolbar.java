/*
 * Toolbar that shows its title in an inflated TextView instead of the platform title, and draws a
 * light gray underline along its bottom edge. The constructor reads android:title from the XML
 * attributes into that view, and both setTitle overloads write there. onLayout rebuilds the
 * underline path so it follows the current size, and onDraw strokes it after the toolbar's own
 * drawing.
 */
package com.huawei.cv80.printer_huawei.abroad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;

public class MyToolbar extends Toolbar {
    TextView titleView;
    private Paint underlinePaint = new Paint();
    private Path underlinePath = new Path();

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent and then added as a child, so the toolbar lays it out.
        titleView = (TextView) LayoutInflater.from(context).inflate(R.layout.toolbar_title, null);
        // Index 0 corresponds to android.R.attr.title, the only attribute requested; recycle
        // releases the array.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        titleView.setText(attributes.getString(0));
        attributes.recycle();
        addView(titleView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        underlinePaint.setStrokeWidth(5);
        underlinePaint.setStyle(Paint.Style.STROKE);
        underlinePaint.setColor(Color.LTGRAY);
        underlinePath.reset();
        // A 5 px stroke along y = height spans the full width.
        underlinePath.moveTo(0, getHeight());
        underlinePath.lineTo(getWidth(), getHeight());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw, so the underline sits on top of the toolbar background.
        canvas.drawPath(underlinePath, underlinePaint);
    }
}
