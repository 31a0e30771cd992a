// Stand-in for the unserved motion-views library: a text style (size as a fraction of the canvas width).
package team.uptech.motionviews.b;

import android.text.Layout;

public class a_2 {
    private int color;
    private String fontFamily;
    private float textSize;
    private final Layout.Alignment alignment;

    public a_2(int color, String fontFamily, float textSize, Layout.Alignment alignment, int flags) {
        this.color = color;
        this.fontFamily = fontFamily;
        this.textSize = textSize;
        this.alignment = alignment;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }
}
