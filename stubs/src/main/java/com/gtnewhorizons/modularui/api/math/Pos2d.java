// Stand-in for ModularUI 1 (host GUI library, not served): a position.
package com.gtnewhorizons.modularui.api.math;

public class Pos2d {
    public final int x;
    public final int y;

    public Pos2d(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Pos2d(float x, float y) {
        this((int) x, (int) y);
    }

    public static Pos2d zero() { return new Pos2d(0, 0); }

    public Pos2d add(Pos2d other) { return new Pos2d(x + other.x, y + other.y); }

    public Pos2d add(int x, int y) { return new Pos2d(this.x + x, this.y + y); }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pos2d pos && pos.x == x && pos.y == y;
    }

    @Override
    public int hashCode() { return 31 * x + y; }

    @Override
    public String toString() { return "Pos2d(" + x + ", " + y + ")"; }
}
