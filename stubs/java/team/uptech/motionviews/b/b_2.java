// Stand-in for the unserved motion-views library: where a layer sits, as fractions of the canvas (top-left x, y; width), and its turn in degrees.
package team.uptech.motionviews.b;

public class b_2 {
    float x;
    float y;
    float scale = 1f;
    float rotation;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    /** Width as a fraction of the canvas width. */
    public void a(float scale) {
        this.scale = scale;
    }

    public void d(float x) {
        this.x = x;
    }

    public void e(float y) {
        this.y = y;
    }

    public void postTranslate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void postScale(float factor) {
        scale = Math.max(0.05f, Math.min(4f, scale * factor));
    }

    public void postRotate(float degrees) {
        rotation = (rotation + degrees) % 360;
    }
}
