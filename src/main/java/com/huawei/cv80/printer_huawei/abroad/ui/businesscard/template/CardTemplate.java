/*
 * Base layout for a business card template. Subclass constructors fill six TextSpecs, the photo
 * position and the background drawable ids through one reusable StyleBuilder. Positions are stored
 * as fractions of the 1664x1056 canvas and widths as fractions of 1664; BusinessCardCreator reads
 * them through the getters and turns them back into pixels. Subclasses may adjust the built specs
 * in place after calling super.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.Layout;

import team.uptech.motionviews.b.a_2;

public abstract class CardTemplate {

    /**
     * Pixel size of the canvas; setPosition divides pixel inputs by these values.
     */
    static final float FULL_IMAGE_WIDTH = 1664.0F;
    static final float FULL_IMAGE_HEIGHT = 1056.0F;

    /**
     * Every spec starts from the same builder, reset to defaults on each call, so values set for
     * one field never carry into the next.
     */
    StyleBuilder newStyleBuilder() {
        if (styleBuilder == null)
            styleBuilder = new StyleBuilder();
        return styleBuilder.resetDefaults();
    }

    TextSpec company;
    TextSpec name;
    TextSpec jobTitle;
    TextSpec phone;
    TextSpec email;
    TextSpec address;
    PointF photoPosition;
    /**
     * Drawable ids; build applies index 0, and setBackgroundIndex can choose any other index.
     */
    int[] backgroundIds;
    private StyleBuilder styleBuilder;

    public TextSpec getName() {
        return name;
    }

    public TextSpec getJobTitle() {
        return jobTitle;
    }

    public TextSpec getCompany() {
        return company;
    }

    public TextSpec getAddress() {
        return address;
    }

    public TextSpec getPhone() {
        return phone;
    }

    public TextSpec getEmail() {
        return email;
    }

    public int[] getBackgroundIds() {
        return backgroundIds;
    }

    public PointF getPhotoPosition() {
        return photoPosition;
    }

    /**
     * Every shown template uses this value; BusinessCardCreator divides it by its own scale.
     */
    public float getPhotoScale() {
        return 0.37878788f;
    }

    /**
     * fontName and extraFlags have no setter, so they keep their resetDefaults values unless
     * assigned directly.
     */
    class StyleBuilder {
        int color;
        String fontName;
        float textSize;
        Layout.Alignment alignment;
        int extraFlags;
        PointF position;
        float scale;
        int maxLines;
        int lineSpacing;

        StyleBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        StyleBuilder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        StyleBuilder setAlignment(Layout.Alignment alignment) {
            this.alignment = alignment;
            return this;
        }

        StyleBuilder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        StyleBuilder setLineSpacing(int lineSpace) {
            this.lineSpacing = lineSpace;
            return this;
        }

        /**
         * Turns pixels into fractions: (698, 235, 794) becomes x 0.4195, y 0.2225 and width
         * 0.4772. Each call makes a new PointF.
         */
        StyleBuilder setPosition(float x, float y, float scale) {
            this.position = new PointF(x / FULL_IMAGE_WIDTH, y / FULL_IMAGE_HEIGHT);
            this.scale = scale / FULL_IMAGE_WIDTH;
            return this;
        }

        /**
         * Builds a new style object and TextSpec on each call. The position is passed by
         * reference, but resetDefaults puts in a fresh PointF before the next spec, so each spec
         * owns its own point.
         */
        TextSpec build() {
            return new TextSpec(new a_2(color, fontName, textSize, alignment, extraFlags), position, scale, maxLines, lineSpacing);
        }

        /**
         * Defaults: opaque black, "Bold", size 0.02704327 of the width (45 px), normal alignment,
         * one line, position at the origin, and scale 1, which is the full 1664 px width.
         */
        StyleBuilder resetDefaults() {
            color = Color.BLACK;
            fontName = "Bold";
            textSize = 0.02704327f;
            alignment = Layout.Alignment.ALIGN_NORMAL;
            extraFlags = 0;
            position = new PointF(0, 0);
            scale = 1;
            maxLines = 1;
            lineSpacing = 0;
            return this;
        }
    }

    /**
     * The fields are visible to the package so that subclass templates can change a colour or
     * position after super() has built them.
     */
    public class TextSpec {
        a_2 style;
        PointF position;
        float scale;
        int maxLines;
        int lineSpacing;

        TextSpec(a_2 style, PointF position, float scale, int maxLines, int lineSpacing) {
            this.style = style;
            this.position = position;
            this.scale = scale;
            this.maxLines = maxLines;
            this.lineSpacing = lineSpacing;
        }

        public a_2 getStyle() {
            return style;
        }

        public PointF getPosition() {
            return position;
        }

        public float getScale() {
            return scale;
        }

        public int getMaxLines() {
            return maxLines;
        }

        public int getLineSpacing() {
            return lineSpacing;
        }
    }
}
