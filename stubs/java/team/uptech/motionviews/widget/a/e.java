// Stand-in for the unserved motion-views library: a text entity, wrapped to its width; text size is a fraction of the canvas width.
package team.uptech.motionviews.widget.a;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import team.uptech.motionviews.b.a_2;
import team.uptech.motionviews.b.c_2;

public class e extends team.uptech.motionviews.widget.a.c_2 {
    private final team.uptech.motionviews.a.a_2 fontProvider;

    public e(c_2 textLayer, int canvasWidth, int canvasHeight, team.uptech.motionviews.a.a_2 fontProvider) {
        super(textLayer, canvasWidth, canvasHeight);
        this.fontProvider = fontProvider;
    }

    public c_2 n() {
        return (c_2) layer;
    }

    private StaticLayout layout(int canvasWidth) {
        a_2 font = n().getFont();
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(font.getColor());
        paint.setTextSize(Math.max(1f, font.getTextSize() * canvasWidth));
        paint.setTypeface(fontProvider.a(font.getFontFamily()));
        int width = Math.max(1, Math.round(layer.getScale() * canvasWidth));
        Layout.Alignment alignment = font.getAlignment() != null ? font.getAlignment() : Layout.Alignment.ALIGN_CENTER;
        return new StaticLayout(n().getText(), paint, width, alignment, 1f, 0f, false);
    }

    @Override
    protected float aspect(int w) {
        StaticLayout l = layout(Math.max(1, w));
        return (float) l.getHeight() / Math.max(1, l.getWidth());
    }

    @Override
    protected void drawContent(Canvas canvas, float w, float h, int canvasWidth) {
        layout(canvasWidth).draw(canvas);
    }
}
