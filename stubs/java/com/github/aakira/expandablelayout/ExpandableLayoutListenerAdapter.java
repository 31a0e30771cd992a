// Stand-in for the unserved expandable-layout library: the listener an ExpandableLinearLayout calls before it opens or closes.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {

    /** Called when the layout starts to open. */
    public void onPreOpen() {
    }

    /** Called when the layout starts to close. */
    public void onPreClose() {
    }
}
