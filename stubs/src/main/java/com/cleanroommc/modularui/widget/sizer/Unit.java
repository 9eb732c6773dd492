// Stand-in for ModularUI2 (host GUI library, not served): one position or size rule of a widget on one axis.
package com.cleanroommc.modularui.widget.sizer;

/**
 * A fixed value, or a share of the parent's size plus an offset, with an anchor on the widget's own
 * size.
 */
public class Unit {
    private boolean set;
    private float value;
    private boolean relative;
    private int offset;
    private float anchor;

    public void setFixed(int value) {
        set(value, false, 0, 0);
    }

    public void setRelative(float value, int offset, float anchor) {
        set(value, true, offset, anchor);
    }

    private void set(float value, boolean relative, int offset, float anchor) {
        this.set = true;
        this.value = value;
        this.relative = relative;
        this.offset = offset;
        this.anchor = anchor;
    }

    public void reset() { set = false; }

    public boolean isSet() { return set; }

    public boolean isRelative() { return relative; }

    public boolean usesOwnSize() { return anchor != 0; }

    /** The value against the parent's size, less the anchor's share of the widget's own size. */
    public int resolve(int parentSize, int ownSize) {
        int resolved = relative ? Math.round(value * parentSize) + offset : (int) value;
        return resolved - Math.round(anchor * ownSize);
    }
}
