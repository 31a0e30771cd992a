// Stand-in for the unserved motion-views library: an entity on the motion view, placed by its layer; fill entities cover the whole canvas and stay put.
package team.uptech.motionviews.widget.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import team.uptech.motionviews.b.b_2;

public abstract class c_2 {
    protected final b_2 layer;
    protected final int canvasWidth;
    protected final int canvasHeight;
    private boolean fill;
    /** The width the layer was placed at: its top-left is that box's, and the layer's own scale keeps the box's centre. */
    private float placedScale;

    protected c_2(b_2 layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.placedScale = layer.getScale();
    }

    public b_2 l() {
        return layer;
    }

    /** Width as a fraction of the canvas width, keeping the top-left corner. */
    public void a(float scale) {
        layer.a(scale);
        placedScale = scale;
    }

    public boolean isFill() {
        return fill;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    /** Height over width of the content drawn at canvas width w. */
    protected abstract float aspect(int w);

    /** Draws the content into the box (0, 0, w, h). */
    protected abstract void drawContent(Canvas canvas, float w, float h, int canvasWidth);

    public void release() {
    }

    /** Moves the centre to a point of the canvas this entity was made for. */
    public void b(PointF center) {
        float w = placedScale * canvasWidth;
        float h = w * aspect(canvasWidth);
        layer.d((center.x - w / 2) / canvasWidth);
        layer.e((center.y - h / 2) / canvasHeight);
    }

    /** Maps the content box onto a canvas of the given size. */
    public Matrix matrix(int w, int h) {
        Matrix m = new Matrix();
        if (fill) return m;
        float ew = layer.getScale() * w;
        float eh = ew * aspect(w);
        float pw = placedScale * w;
        m.postRotate(layer.getRotation(), ew / 2, eh / 2);
        m.postTranslate(layer.getX() * w + (pw - ew) / 2, layer.getY() * h + (pw - ew) * aspect(w) / 2);
        return m;
    }

    private float[] size(int w, int h) {
        if (fill) return new float[]{w, h};
        float ew = layer.getScale() * w;
        return new float[]{ew, ew * aspect(w)};
    }

    public void draw(Canvas canvas, int w, int h, boolean selected) {
        float[] s = size(w, h);
        canvas.save();
        canvas.concat(matrix(w, h));
        drawContent(canvas, s[0], s[1], w);
        if (selected) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(3);
            border.setColor(Color.WHITE);
            canvas.drawRect(0, 0, s[0], s[1], border);
        }
        canvas.restore();
    }

    public boolean contains(float x, float y, int w, int h) {
        Matrix inverse = new Matrix();
        matrix(w, h).invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        float[] s = size(w, h);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= s[0] && p[1] <= s[1];
    }
}
