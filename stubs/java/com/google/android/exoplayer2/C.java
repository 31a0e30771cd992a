// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls.
package com.google.android.exoplayer2;

public final class C {
    /** A duration or time that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
