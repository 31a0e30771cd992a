// Stand-in for the unserved motion-views library: the edit operations the editors call on a motion view (photo, frame, stickers, text, export).
package team.uptech.motionviews.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;

import java.util.List;

import team.uptech.motionviews.b.c_2;
import team.uptech.motionviews.widget.a.b_2;
import team.uptech.motionviews.widget.a.e;

public class a_2 {
    private static final int MAX_SIDE = 1664;

    /** Sets the photo, turned by degrees, as the bottom layer covering the whole view. */
    public static void a(MotionView view, String path, int degrees) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) opts.inSampleSize *= 2;
        Bitmap photo = BitmapFactory.decodeFile(path, opts);
        if (photo == null) return;
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
        }
        b_2 entity = new b_2(new team.uptech.motionviews.b.b_2(), photo, view.getWidth(), view.getHeight());
        entity.setFill(true);
        List<team.uptech.motionviews.widget.a.c_2> entities = view.getEntities();
        if (!entities.isEmpty() && entities.get(0).isFill()) entities.remove(0).release();
        view.addEntity(0, entity);
    }

    /** Puts the frame picture over the photo, replacing the previous frame; resId 0 removes it. */
    public static void a(Context context, MotionView view, int resId) {
        List<team.uptech.motionviews.widget.a.c_2> entities = view.getEntities();
        for (int i = entities.size() - 1; i > 0; i--) {
            if (entities.get(i).isFill()) entities.remove(i).release();
        }
        view.invalidate();
        if (resId == 0) return;
        b_2 frame = new b_2(new team.uptech.motionviews.b.b_2(), BitmapFactory.decodeResource(context.getResources(), resId), view.getWidth(), view.getHeight());
        frame.setFill(true);
        view.addEntity(Math.min(1, entities.size()), frame);
    }

    /** Adds a movable sticker, a third of the view wide, in the middle. */
    public static void b(Context context, MotionView view, int resId) {
        Bitmap sticker = BitmapFactory.decodeResource(context.getResources(), resId);
        team.uptech.motionviews.b.b_2 layer = new team.uptech.motionviews.b.b_2();
        layer.a(1f / 3);
        layer.d(1f / 3);
        layer.e(0.5f - (1f / 3) * sticker.getHeight() / sticker.getWidth() * view.getWidth() / Math.max(1, view.getHeight()) / 2);
        view.a(new b_2(layer, sticker, view.getWidth(), view.getHeight()));
    }

    /** Draws everything at the photo's own size (the view's size when there is no photo). */
    public static Bitmap b(MotionView view) {
        List<team.uptech.motionviews.widget.a.c_2> entities = view.getEntities();
        if (!entities.isEmpty() && entities.get(0) instanceof b_2 && entities.get(0).isFill()) {
            Bitmap photo = ((b_2) entities.get(0)).getBitmap();
            return view.render(photo.getWidth(), photo.getHeight());
        }
        return view.getThumbnailImage();
    }

    private static e currentText(MotionView view) {
        if (view.getSelectedEntity() instanceof e) return (e) view.getSelectedEntity();
        List<team.uptech.motionviews.widget.a.c_2> entities = view.getEntities();
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i) instanceof e) return (e) entities.get(i);
        }
        return null;
    }

    /** The text of the selected (else the top) text entity, or "". */
    public static String a(MotionView view) {
        e text = currentText(view);
        return text == null ? "" : text.n().getText();
    }

    /** Adds a text entity in the provider's first font, black, centred, and selects it. */
    public static void a(MotionView view, team.uptech.motionviews.a.a_2 fontProvider, String text) {
        List<String> fonts = fontProvider.a();
        c_2 layer = new c_2();
        layer.a(new team.uptech.motionviews.b.a_2(Color.BLACK, fonts.isEmpty() ? "sans-serif" : fonts.get(0), 0.08f, Layout.Alignment.ALIGN_CENTER, 0));
        layer.a(text);
        layer.a(0.8f);
        layer.d(0.1f);
        layer.e(0.4f);
        view.a(new e(layer, view.getWidth(), view.getHeight(), fontProvider));
    }

    /** Drops the selection. */
    public static void a(MotionView view, team.uptech.motionviews.a.a_2 fontProvider) {
        view.selectEntity(null);
    }

    public static void a(MotionView view, String text) {
        e entity = currentText(view);
        if (entity != null) {
            entity.n().a(text);
            view.invalidate();
        }
    }

    public static void b(MotionView view, String fontFamily) {
        e entity = currentText(view);
        if (entity != null) {
            entity.n().getFont().setFontFamily(fontFamily);
            view.invalidate();
        }
    }

    public static void a(MotionView view, int color) {
        e entity = currentText(view);
        if (entity != null) {
            entity.n().getFont().setColor(color);
            view.invalidate();
        }
    }
}
