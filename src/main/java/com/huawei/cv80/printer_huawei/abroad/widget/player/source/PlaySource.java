/*
 * Base for playable sources: a type code that PlayerController switches on, a path, and scale,
 * rotation and transform fields the controller fills with media size and orientation.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player.source;

public abstract class PlaySource {
    public int type;
    public String source;
    public int scaleX = 1;
    public int scaleY = 1;
    public int rotation = 0;
    public Coordinates transform = null;

    public PlaySource(int type, String source) {
        this.type = type;
        this.source = source;
    }

    public void reset(){
        type = 0;
        source = null;
    }

    public boolean isSameSource(PlaySource temp){
        if (this == temp){
            return true;
        }
        if (temp == null){
            return false;
        }
        // Unless it is the same instance, a source with a null path matches nothing, not even
        // another source with a null path.
        if (source == null){
            return false;
        }
        if (type != temp.type) {
            return false;
        }
        if (!source.equals(temp.source)){
            return false;
        }
        return true;
    }

    public static class Coordinates {
        public float x;
        public float y;
        public float z;
    }
}
