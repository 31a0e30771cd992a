// Stand-in for the unserved motion-views library: the layer of a text entity, with its text and style.
package team.uptech.motionviews.b;

public class c_2 extends b_2 {
    private String text = "";
    private a_2 font;

    public void a(a_2 font) {
        this.font = font;
    }

    public void a(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public a_2 getFont() {
        return font;
    }
}
