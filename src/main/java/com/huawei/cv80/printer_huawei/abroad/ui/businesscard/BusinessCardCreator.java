/*
 * Renders a business card offscreen on a 1664x1056 MotionView, driven by a CardTemplate that gives
 * fractional positions, sizes and background drawables. Callers chain the setters, then build(),
 * which adds the photo, the first background and six text stickers in that order. Each text is
 * first shrunk until it fits its template line limit. After that, setBackgroundIndex can swap the
 * background, captureThumbnail grabs a bitmap, setRotation and saveAs act on that bitmap, and
 * release frees it and the view.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template.CardTemplate;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import team.uptech.motionviews.b.c_2;
import team.uptech.motionviews.widget.MotionView;
import team.uptech.motionviews.widget.a.b_2;
import team.uptech.motionviews.widget.a.e;

public class BusinessCardCreator {

    private String LOG_TAG = "BusinessCardCreator";

    /**
     * Canvas size in pixels; template positions are fractions of it, so an x of 0.5 lands at 832
     * px.
     */
    private static final float FULL_IMAGE_WIDTH = 1664.0F;
    private static final float FULL_IMAGE_HEIGHT = 1056.0F;

    private MotionView motionView;
    private team.uptech.motionviews.a.a_2 motionResources;
    private Context context;
    private CardTemplate template;

    /* text data */
    private String company;
    private String name;
    private String jobTitle;
    private String phone;
    private String email;
    private String address;
    /* photo data */
    private String photoPath;
    /**
     * Divisor for the template photo scale; set it before build, since the float field starts at
     * 0.
     */
    private float scale;

    /**
     * Filled only by captureThumbnail; setRotation and saveAs both act on it, so they need a
     * capture first.
     */
    private Bitmap thumbnail;

    public BusinessCardCreator(Context context) {
        this.context = context;
    }

    public BusinessCardCreator setTemplate(CardTemplate template) {
        this.template = template;
        return this;
    }

    public BusinessCardCreator setName(String name) {
        this.name = name;
        return this;
    }

    public BusinessCardCreator setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public BusinessCardCreator setCompany(String company) {
        this.company = company;
        return this;
    }

    public BusinessCardCreator setAddress(String address) {
        this.address = address;
        return this;
    }

    public BusinessCardCreator setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public BusinessCardCreator setEmail(String email) {
        this.email = email;
        return this;
    }

    public BusinessCardCreator setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
        return this;
    }

    public BusinessCardCreator setScale(float scale) {
        this.scale = scale;
        return this;
    }

    /**
     * buildCard reads the template, the photo path and the scale, so setTemplate, setPhotoPath and
     * setScale must come first.
     */
    public BusinessCardCreator build() {
        buildCard();
        return this;
    }

    /**
     * Use only after build. An index beyond the template's list only logs: index 1 on a template
     * with one background leaves the current one.
     */
    public BusinessCardCreator setBackgroundIndex(int index) {
        applyBackgroundAt(template.getBackgroundIds(), index);
        return this;
    }

    public BusinessCardCreator captureThumbnail() {
        grabThumbnail();
        return this;
    }

    /**
     * Rotates the captured thumbnail, not the card layout, so call it after captureThumbnail and
     * before saveAs.
     */
    public BusinessCardCreator setRotation(float degrees) {
        rotateBitmap(degrees);
        return this;
    }

    public BusinessCardCreator saveAs(String path) {
        saveJpeg(path);
        return this;
    }

    public void release() {
        releaseResources();
    }

    /**
     * The steps run in the order photo, background, text; replaceBackground depends on this,
     * because setBackgroundIndex later overwrites the entity at index 1.
     */
    private void buildCard() {
        AppLogger.logDebug(LOG_TAG, "BusinessCardCreator create S");

        motionResources = new team.uptech.motionviews.a.a_2(context.getResources());

        motionView = new MotionView(context);

        // The view isn't placed in any layout here, so this call alone gives it its size; the
        // sticker constructors below read getWidth and getHeight from it.
        motionView.layout(0, 0, (int) FULL_IMAGE_WIDTH, (int) FULL_IMAGE_HEIGHT);

        AppLogger.logDebug(LOG_TAG, "BusinessCardCreator objMotionView.getWidth(): " + motionView.getWidth());

        // add photo
        addPhotoSticker(photoPath, template.getPhotoPosition(), template.getPhotoScale() / scale);

        // add background
        applyBackground(template.getBackgroundIds());

        // add text stickers
        addText(company, template.getCompany());
        addText(name, template.getName());
        addText(jobTitle, template.getJobTitle());
        addText(phone, template.getPhone());
        addText(email, template.getEmail());
        addText(address, template.getAddress());
    }

    private void grabThumbnail() {
        // Recycles the earlier capture so repeated calls don't hold two bitmaps.
        if (thumbnail != null) {
            thumbnail.recycle();
        }

        thumbnail = motionView.getThumbnailImage();
    }

    private void addText(String data, CardTemplate.TextSpec textSpec) {
        // The fitted size is written into the template's style object before the sticker is built,
        // so the sticker uses the shrunk size.
        float textSize = fitTextSize(data, textSpec);
        textSpec.getStyle().setTextSize(textSize);
        addTextSticker(data, textSpec.getStyle(), textSpec.getScale(), textSpec.getPosition().x, textSpec.getPosition().y);
    }

    private void addTextSticker(String data, team.uptech.motionviews.b.a_2 textStyleObj, float scale, float locationX, float locationY) {
        c_2 textLayer = new c_2();
        textLayer.a(textStyleObj);
        textLayer.a(data);
        e objTextSticker = new e(textLayer, motionView.getWidth(), motionView.getHeight(), motionResources);
        objTextSticker.n().d(locationX);
        objTextSticker.n().e(locationY);
        objTextSticker.a(scale);
        motionView.a(objTextSticker);
        motionView.invalidate();
    }

    private void addPhotoSticker(String photoPath, PointF position, float scale) {
        Bitmap pica = BitmapFactory.decodeFile(photoPath);
        AppLogger.logDebug(LOG_TAG,"addPhoto pica.getWidth() " + pica.getWidth() + " , pica.getHeight() " + pica.getHeight());

        b_2 objStickerAvatar = new b_2(new team.uptech.motionviews.b.b_2(),
                pica,
                motionView.getWidth(),
                motionView.getHeight());
        // Fractions become pixels here: Template01's (0.21454327, 0.29924244) lands at (357, 316).
        objStickerAvatar.b(new PointF(FULL_IMAGE_WIDTH * position.x, FULL_IMAGE_HEIGHT * position.y));
        // The scale passed in is the template photo scale divided by the creator's scale; with
        // scale 2, 0.37878788 becomes about 0.189.
        objStickerAvatar.l().a(scale);
        motionView.a(objStickerAvatar);
        motionView.invalidate();
    }

    private void replaceBackground(int background) {
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), background);

        b_2 objStickerPicture = new b_2(new team.uptech.motionviews.b.b_2(),
                backgroundBitmap,
                motionView.getWidth(),
                motionView.getHeight());
        // The first call, from buildCard, comes right after the photo sticker, and the picture
        // goes to motionView.a. Later calls replace index 1 of getEntities(), so switching
        // backgrounds doesn't add more pictures.
        if (motionView.getEntities().size() > 1) {
            motionView.getEntities().set(1, objStickerPicture);
        } else {
            motionView.a(objStickerPicture);
        }
        motionView.invalidate();
    }

    private void applyBackground(int[] backgrounds) {
        applyBackgroundAt(backgrounds, 0);
    }

    private void applyBackgroundAt(int[] backgrounds, int index) {
        // For example, Template02 has two ids, so it accepts indices 0 and 1, while index 2 only
        // logs.
        if (backgrounds.length > index) {
            replaceBackground(backgrounds[index]);
        } else {
            AppLogger.logDebug(LOG_TAG,"changeBackGroundResource fail , index: " + index);
        }
    }

    private void rotateBitmap(float degrees) {
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(degrees);
        // filter=true smooths the resampled pixels, and a 90-degree turn swaps width and height;
        // the old bitmap is recycled only after the new one exists.
        Bitmap bmOriginRotate = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), rotateMatrix, true);
        thumbnail.recycle();
        thumbnail = bmOriginRotate;
    }

    private void saveJpeg(String path) {
        File cardFile = new File(path);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cardFile);
            // Quality 100 out of 100; an IOException is printed and not rethrown, so the chain
            // carries on.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseResources() {
        if (thumbnail != null) {
            thumbnail.recycle();
        }

        // Nulling motionView makes a second release skip this block.
        if (motionView != null) {
            motionView.d();
            motionView = null;
        }
    }

    /**
     * Finds the largest text size, starting from the template size and stepping down by 1 px, at
     * which str wraps into no more than spec.getMaxLines() lines at the column width. It returns
     * that size as a fraction of the canvas width.
     */
    private float fitTextSize(String str, CardTemplate.TextSpec spec) {

        TextPaint workPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // spec scale is a fraction of the width, so this recovers the template's column width in
        // pixels: 794/1664 gives 794 px.
        int width = (int) (FULL_IMAGE_WIDTH * spec.getScale());
        // Template sizes are fractions of the width: the default 0.02704327 gives 45 px and the
        // name size 0.051682692 gives 86 px.
        float textSize = FULL_IMAGE_WIDTH * spec.getStyle().getTextSize();
        boolean overflow;

        workPaint.setStyle(Paint.Style.FILL);
        workPaint.setTextSize(textSize);
        workPaint.setColor(spec.getStyle().getColor());
        workPaint.setTypeface(team.uptech.motionviews.utils.TypefaceProvider.getTypeface(spec.getStyle().getFontFamily()));

        do {
            /* minimum text size */
            if (textSize <= 1) {
                break;
            }
            // A text that wraps to 3 lines under a 1-line limit retries at 45, 44, 43 px and so on
            // until it fits.
            StaticLayout textLayout = new StaticLayout(str, workPaint, width, spec.getStyle().getAlignment(), 1.0f, 1.0f, false);
            if (textLayout.getLineCount() > spec.getMaxLines()) {
                overflow = true;
                textSize = textSize - 1;
                workPaint.setTextSize(textSize);
            } else {
                overflow = false;
            }
        } while (overflow);

        if (textSize != FULL_IMAGE_WIDTH * spec.getStyle().getTextSize()) {
            AppLogger.logWarn(LOG_TAG,"getSuitableTextSize size change: " + FULL_IMAGE_WIDTH * spec.getStyle().getTextSize() + " -> " + textSize);
        }

        // Converted back to a fraction of the width: 40 px returns 0.02404.
        return textSize / FULL_IMAGE_WIDTH;
    }
}
