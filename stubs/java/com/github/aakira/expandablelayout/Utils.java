// Stand-in for the unserved expandable-layout library: builds an animation interpolator from a type number.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    /** The app asks only for type 8, linear. */
    public static TimeInterpolator createInterpolator(int type) {
        return new LinearInterpolator();
    }
}
