/*
 * Immutable block position plus dimension, used as a key. Keys sort by dimension first, then x, y
 * and z. equals matches exactly when compareTo returns 0, so sorted and hashed collections agree.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import java.util.Objects;

public final class HubNodeKey implements Comparable<HubNodeKey> {
    public final int x, y, z, dim;

    public HubNodeKey(int x, int y, int z, int dim) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
    }

    @Override
    public int compareTo(HubNodeKey other) {
        int c = Integer.compare(dim, other.dim);
        if (c == 0) c = Integer.compare(x, other.x);
        if (c == 0) c = Integer.compare(y, other.y);
        if (c == 0) c = Integer.compare(z, other.z);
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HubNodeKey other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, dim);
    }

    @Override
    public String toString() {
        // Formats as "[dim] x, y, z", for example "[0] 10, 64, -3".
        return "[" + dim + "] " + x + ", " + y + ", " + z;
    }
}
