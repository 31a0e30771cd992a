// Stand-in for the unserved motion-views library: typefaces by font name, as the font provider loaded them.
package team.uptech.motionviews.utils;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceProvider {
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    public static synchronized void register(String name, Typeface typeface) {
        TYPEFACES.put(name, typeface);
    }

    /** A font no provider has loaded falls back to the system family of that name. */
    public static synchronized Typeface getTypeface(String name) {
        Typeface typeface = TYPEFACES.get(name);
        return typeface != null ? typeface : Typeface.create(name, Typeface.NORMAL);
    }
}
