// Stand-in for the unserved puzzle collage library: a view that fits one photo into each area of a PuzzleLayout.
package com.xiaopo.flying.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PuzzleView extends View {
    private PuzzleLayout puzzleLayout;
    private final List<Drawable> pieces = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float piecePadding;
    private boolean touchEnable = true;
    private boolean needDrawLine;
    private boolean needDrawOuterLine;
    private int lineColor = Color.WHITE;
    private int selectedLineColor = Color.YELLOW;
    private int animateDuration = 300;
    private int selected = -1;
    /** The two pieces being swapped and how far the swap has run (0..1), while it animates. */
    private int swapA = -1;
    private int swapB = -1;
    private float swapFraction = 1f;

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PuzzleView);
        animateDuration = a.getInt(ResourceIds.Styleable.PuzzleView_animation_duration, animateDuration);
        lineColor = a.getColor(ResourceIds.Styleable.PuzzleView_line_color, lineColor);
        linePaint.setStrokeWidth(a.getInt(ResourceIds.Styleable.PuzzleView_line_size, 4));
        needDrawLine = a.getBoolean(ResourceIds.Styleable.PuzzleView_need_draw_line, false);
        needDrawOuterLine = a.getBoolean(ResourceIds.Styleable.PuzzleView_need_draw_outer_line, false);
        piecePadding = a.getDimension(ResourceIds.Styleable.PuzzleView_piece_padding, 0);
        selectedLineColor = a.getColor(ResourceIds.Styleable.PuzzleView_selected_line_color, selectedLineColor);
        a.recycle();
        linePaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setPuzzleLayout(PuzzleLayout layout) {
        puzzleLayout = layout;
        pieces.clear();
        selected = -1;
        invalidate();
    }

    /** Puts the photo into the next empty area; photos beyond the layout's areas are ignored. */
    public void addPiece(Drawable drawable) {
        if (puzzleLayout != null && pieces.size() < puzzleLayout.getAreaCount()) {
            pieces.add(drawable);
            invalidate();
        }
    }

    public void addPieces(List<Drawable> drawables) {
        for (Drawable drawable : drawables) {
            addPiece(drawable);
        }
    }

    public void setPiecePadding(float padding) {
        piecePadding = padding;
        invalidate();
    }

    public void setTouchEnable(boolean enable) {
        touchEnable = enable;
    }

    public void setNeedDrawLine(boolean need) {
        needDrawLine = need;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean need) {
        needDrawOuterLine = need;
        invalidate();
    }

    public void setLineSize(int size) {
        linePaint.setStrokeWidth(size);
        invalidate();
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public void setSelectedLineColor(int color) {
        selectedLineColor = color;
        invalidate();
    }

    public void setAnimateDuration(int duration) {
        animateDuration = duration;
    }

    /** Drops the selection, so the selection outline is not drawn (e.g. before saving). */
    public void clearSelection() {
        selected = -1;
    }

    /** True while two pieces are moving to each other's area. */
    public boolean isAnimating() {
        return swapFraction < 1f;
    }

    /** A tap selects a piece; a tap on another piece swaps the two; a second tap on it deselects. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are the only gesture handled here, unlike the library's PuzzleView, where pieces
        // can also be dragged and pinch-zoomed inside their areas.
        if (!touchEnable || puzzleLayout == null || isAnimating()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int hit = findArea(event.getX(), event.getY());
            if (hit < 0 || hit == selected) {
                selected = -1;
            } else if (selected < 0) {
                selected = hit;
            } else {
                swap(selected, hit);
                selected = -1;
            }
            invalidate();
        }
        return true;
    }

    private int findArea(float x, float y) {
        for (int i = 0; i < pieces.size(); i++) {
            if (puzzleLayout.getAreaBounds(i, getWidth(), getHeight()).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    private void swap(int a, int b) {
        Drawable d = pieces.get(a);
        pieces.set(a, pieces.get(b));
        pieces.set(b, d);
        swapA = a;
        swapB = b;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(animateDuration);
        animator.addUpdateListener(animation -> {
            swapFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        swapFraction = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (puzzleLayout == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < pieces.size(); i++) {
            Path path = puzzleLayout.getAreaPath(i, w, h);
            RectF target = puzzleLayout.getAreaBounds(i, w, h);
            if (isAnimating() && (i == swapA || i == swapB)) {
                // The piece slides from the other area of the swap into its own
                RectF from = puzzleLayout.getAreaBounds(i == swapA ? swapB : swapA, w, h);
                target.set(lerp(from.left, target.left), lerp(from.top, target.top),
                        lerp(from.right, target.right), lerp(from.bottom, target.bottom));
            }
            canvas.save();
            canvas.clipPath(path);
            drawCentreCropped(canvas, pieces.get(i), target);
            canvas.restore();
            if (piecePadding > 0) {
                // A white edge of twice the padding centred on the area outline leaves the
                // padding inside each area and twice it between neighbours
                borderPaint.setStrokeWidth(piecePadding * 2);
                canvas.drawPath(path, borderPaint);
            }
            if (needDrawLine || i == selected) {
                linePaint.setColor(i == selected ? selectedLineColor : lineColor);
                canvas.drawPath(path, linePaint);
            }
        }
        if (needDrawOuterLine) {
            linePaint.setColor(lineColor);
            canvas.drawRect(0, 0, w, h, linePaint);
        }
    }

    private float lerp(float from, float to) {
        return from + (to - from) * swapFraction;
    }

    private static void drawCentreCropped(Canvas canvas, Drawable drawable, RectF area) {
        int dw = Math.max(1, drawable.getIntrinsicWidth());
        int dh = Math.max(1, drawable.getIntrinsicHeight());
        float scale = Math.max(area.width() / dw, area.height() / dh);
        float left = area.centerX() - dw * scale / 2;
        float top = area.centerY() - dh * scale / 2;
        drawable.setBounds(Math.round(left), Math.round(top),
                Math.round(left + dw * scale), Math.round(top + dh * scale));
        drawable.draw(canvas);
    }
}
