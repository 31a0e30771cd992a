// Stand-in for the unserved motion-views library: a picture entity (photo, frame or sticker).
package team.uptech.motionviews.widget.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class b_2 extends c_2 {
    private final Bitmap bitmap;

    public b_2(team.uptech.motionviews.b.b_2 layer, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected float aspect(int w) {
        return (float) bitmap.getHeight() / bitmap.getWidth();
    }

    @Override
    protected void drawContent(Canvas canvas, float w, float h, int canvasWidth) {
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    @Override
    public void release() {
        bitmap.recycle();
    }
}
