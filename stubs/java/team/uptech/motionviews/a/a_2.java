// Stand-in for the unserved motion-views library: the font provider; fonts are the assets under fonts/, named by file name.
package team.uptech.motionviews.a;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uptech.motionviews.utils.TypefaceProvider;

public class a_2 {
    private final List<String> names = new ArrayList<>();

    /** Loads every fonts/NAME.ttf asset and registers it with TypefaceProvider under NAME. */
    public a_2(Resources resources) {
        AssetManager assets = resources.getAssets();
        try {
            String[] files = assets.list("fonts");
            for (String file : files == null ? new String[0] : files) {
                if (file.endsWith(".ttf")) {
                    String name = file.substring(0, file.length() - 4);
                    names.add(name);
                    TypefaceProvider.register(name, Typeface.createFromAsset(assets, "fonts/" + file));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(names);
    }

    /** The font names, sorted. */
    public List<String> a() {
        return names;
    }

    public Typeface a(String name) {
        return TypefaceProvider.getTypeface(name);
    }
}
