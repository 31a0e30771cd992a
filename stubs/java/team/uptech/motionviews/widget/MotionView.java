// Stand-in for the unserved motion-views library: layers of pictures and texts on a photo that are tapped, moved, scaled, turned and drawn into a bitmap.
package team.uptech.motionviews.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.welridor.detector.MoveGestureDetector;
import com.welridor.detector.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

import team.uptech.motionviews.widget.a.c_2;

public class MotionView extends FrameLayout {

    /** a: selected, a(int): entity count changed, b: moved, c: tap beside the selection, d: double tap. */
    public interface a_2 {
        void a(c_2 entity);

        void a(int count);

        void b(c_2 entity);

        void c(c_2 entity);

        void d(c_2 entity);
    }

    private final List<c_2> entities = new ArrayList<>();
    private c_2 selected;
    private a_2 callback;
    private GestureDetector tapDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private RotateGestureDetector rotateDetector;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Made at the first touch: detectors need a Looper, and a view that only draws (made on a worker thread) has none. */
    private void makeDetectors(Context context) {
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                c_2 hit = findEntityAt(e.getX(), e.getY());
                if (hit != null) {
                    selectEntity(hit);
                    if (callback != null) callback.a(hit);
                } else if (selected != null && callback != null) {
                    callback.c(selected);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                c_2 hit = findEntityAt(e.getX(), e.getY());
                if (hit != null && callback != null) callback.d(hit);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                c_2 hit = findEntityAt(e.getX(), e.getY());
                if (hit != null) {
                    entities.remove(hit);
                    if (hit == selected) selected = null;
                    hit.release();
                    invalidate();
                    if (callback != null) callback.a(entities.size());
                }
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (selected != null) {
                    selected.l().postScale(d.getScaleFactor());
                    invalidate();
                }
                return true;
            }
        });
        moveDetector = new MoveGestureDetector(context, new MoveGestureDetector.SimpleOnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector d) {
                if (selected != null && getWidth() > 0 && getHeight() > 0) {
                    selected.l().postTranslate(d.getFocusDelta().x / getWidth(), d.getFocusDelta().y / getHeight());
                    invalidate();
                }
                return true;
            }
        });
        rotateDetector = new RotateGestureDetector(context, new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector d) {
                if (selected != null) {
                    selected.l().postRotate(-d.getRotationDegrees());
                    invalidate();
                }
                return true;
            }
        });
    }

    public void setMotionViewCallback(a_2 callback) {
        this.callback = callback;
    }

    public List<c_2> getEntities() {
        return entities;
    }

    public c_2 getSelectedEntity() {
        return selected;
    }

    /** Only movable entities can be selected; null clears the selection. */
    public void selectEntity(c_2 entity) {
        selected = entity != null && !entity.isFill() ? entity : null;
        invalidate();
    }

    /** Adds an entity on top and selects it when it can move. */
    public void a(c_2 entity) {
        entities.add(entity);
        selectEntity(entity);
        if (callback != null) callback.a(entities.size());
    }

    /** Adds a fill layer (photo or frame) at a place in the stack, without selecting it or telling the callback. */
    public void addEntity(int index, c_2 entity) {
        entities.add(index, entity);
        invalidate();
    }

    private c_2 findEntityAt(float x, float y) {
        for (int i = entities.size() - 1; i >= 0; i--) {
            c_2 e = entities.get(i);
            if (!e.isFill() && e.contains(x, y, getWidth(), getHeight())) return e;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (c_2 e : entities) e.draw(canvas, getWidth(), getHeight(), e == selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapDetector == null) makeDetectors(getContext());
        tapDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && selected != null && callback != null) {
            callback.b(selected);
        }
        return true;
    }

    /** Draws all entities, without the selection mark, into a new bitmap of the given size. */
    public Bitmap render(int width, int height) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        for (c_2 e : entities) e.draw(canvas, out.getWidth(), out.getHeight(), false);
        return out;
    }

    public Bitmap getThumbnailImage() {
        return render(getWidth(), getHeight());
    }

    /** Frees the entities' bitmaps and empties the view. */
    public void d() {
        for (c_2 e : entities) e.release();
        entities.clear();
        selected = null;
    }
}
