// Stand-in for StructureLib (host, not served): a structure's facing, turn and mirroring, and its map from shape to world.
package com.gtnewhorizon.structurelib.alignment.enumerable;

import com.gtnewhorizon.structurelib.util.Vec3Impl;

import net.minecraftforge.common.util.ForgeDirection;

/**
 * Shape coordinates (a, b, c) map onto the world from the controller: c runs from the front to
 * the back (away from the side the controller faces), b from the top down and a from left to right
 * as seen looking at the front. A turn (clockwise as seen from the front) and a mirror act on a and
 * b. A front facing up or down has b running north to south.
 */
public enum ExtendedFacing {
    DOWN_NORMAL_NONE(ForgeDirection.DOWN, Rotation.NORMAL, Flip.NONE),
    DOWN_NORMAL_HORIZONTAL(ForgeDirection.DOWN, Rotation.NORMAL, Flip.HORIZONTAL),
    DOWN_NORMAL_VERTICAL(ForgeDirection.DOWN, Rotation.NORMAL, Flip.VERTICAL),
    DOWN_NORMAL_BOTH(ForgeDirection.DOWN, Rotation.NORMAL, Flip.BOTH),
    DOWN_CLOCKWISE_NONE(ForgeDirection.DOWN, Rotation.CLOCKWISE, Flip.NONE),
    DOWN_CLOCKWISE_HORIZONTAL(ForgeDirection.DOWN, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    DOWN_CLOCKWISE_VERTICAL(ForgeDirection.DOWN, Rotation.CLOCKWISE, Flip.VERTICAL),
    DOWN_CLOCKWISE_BOTH(ForgeDirection.DOWN, Rotation.CLOCKWISE, Flip.BOTH),
    DOWN_UPSIDE_DOWN_NONE(ForgeDirection.DOWN, Rotation.UPSIDE_DOWN, Flip.NONE),
    DOWN_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.DOWN, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    DOWN_UPSIDE_DOWN_VERTICAL(ForgeDirection.DOWN, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    DOWN_UPSIDE_DOWN_BOTH(ForgeDirection.DOWN, Rotation.UPSIDE_DOWN, Flip.BOTH),
    DOWN_COUNTER_CLOCKWISE_NONE(ForgeDirection.DOWN, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    DOWN_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.DOWN, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    DOWN_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.DOWN, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    DOWN_COUNTER_CLOCKWISE_BOTH(ForgeDirection.DOWN, Rotation.COUNTER_CLOCKWISE, Flip.BOTH),
    UP_NORMAL_NONE(ForgeDirection.UP, Rotation.NORMAL, Flip.NONE),
    UP_NORMAL_HORIZONTAL(ForgeDirection.UP, Rotation.NORMAL, Flip.HORIZONTAL),
    UP_NORMAL_VERTICAL(ForgeDirection.UP, Rotation.NORMAL, Flip.VERTICAL),
    UP_NORMAL_BOTH(ForgeDirection.UP, Rotation.NORMAL, Flip.BOTH),
    UP_CLOCKWISE_NONE(ForgeDirection.UP, Rotation.CLOCKWISE, Flip.NONE),
    UP_CLOCKWISE_HORIZONTAL(ForgeDirection.UP, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    UP_CLOCKWISE_VERTICAL(ForgeDirection.UP, Rotation.CLOCKWISE, Flip.VERTICAL),
    UP_CLOCKWISE_BOTH(ForgeDirection.UP, Rotation.CLOCKWISE, Flip.BOTH),
    UP_UPSIDE_DOWN_NONE(ForgeDirection.UP, Rotation.UPSIDE_DOWN, Flip.NONE),
    UP_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.UP, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    UP_UPSIDE_DOWN_VERTICAL(ForgeDirection.UP, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    UP_UPSIDE_DOWN_BOTH(ForgeDirection.UP, Rotation.UPSIDE_DOWN, Flip.BOTH),
    UP_COUNTER_CLOCKWISE_NONE(ForgeDirection.UP, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    UP_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.UP, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    UP_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.UP, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    UP_COUNTER_CLOCKWISE_BOTH(ForgeDirection.UP, Rotation.COUNTER_CLOCKWISE, Flip.BOTH),
    NORTH_NORMAL_NONE(ForgeDirection.NORTH, Rotation.NORMAL, Flip.NONE),
    NORTH_NORMAL_HORIZONTAL(ForgeDirection.NORTH, Rotation.NORMAL, Flip.HORIZONTAL),
    NORTH_NORMAL_VERTICAL(ForgeDirection.NORTH, Rotation.NORMAL, Flip.VERTICAL),
    NORTH_NORMAL_BOTH(ForgeDirection.NORTH, Rotation.NORMAL, Flip.BOTH),
    NORTH_CLOCKWISE_NONE(ForgeDirection.NORTH, Rotation.CLOCKWISE, Flip.NONE),
    NORTH_CLOCKWISE_HORIZONTAL(ForgeDirection.NORTH, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    NORTH_CLOCKWISE_VERTICAL(ForgeDirection.NORTH, Rotation.CLOCKWISE, Flip.VERTICAL),
    NORTH_CLOCKWISE_BOTH(ForgeDirection.NORTH, Rotation.CLOCKWISE, Flip.BOTH),
    NORTH_UPSIDE_DOWN_NONE(ForgeDirection.NORTH, Rotation.UPSIDE_DOWN, Flip.NONE),
    NORTH_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.NORTH, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    NORTH_UPSIDE_DOWN_VERTICAL(ForgeDirection.NORTH, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    NORTH_UPSIDE_DOWN_BOTH(ForgeDirection.NORTH, Rotation.UPSIDE_DOWN, Flip.BOTH),
    NORTH_COUNTER_CLOCKWISE_NONE(ForgeDirection.NORTH, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    NORTH_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.NORTH, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    NORTH_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.NORTH, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    NORTH_COUNTER_CLOCKWISE_BOTH(ForgeDirection.NORTH, Rotation.COUNTER_CLOCKWISE, Flip.BOTH),
    SOUTH_NORMAL_NONE(ForgeDirection.SOUTH, Rotation.NORMAL, Flip.NONE),
    SOUTH_NORMAL_HORIZONTAL(ForgeDirection.SOUTH, Rotation.NORMAL, Flip.HORIZONTAL),
    SOUTH_NORMAL_VERTICAL(ForgeDirection.SOUTH, Rotation.NORMAL, Flip.VERTICAL),
    SOUTH_NORMAL_BOTH(ForgeDirection.SOUTH, Rotation.NORMAL, Flip.BOTH),
    SOUTH_CLOCKWISE_NONE(ForgeDirection.SOUTH, Rotation.CLOCKWISE, Flip.NONE),
    SOUTH_CLOCKWISE_HORIZONTAL(ForgeDirection.SOUTH, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    SOUTH_CLOCKWISE_VERTICAL(ForgeDirection.SOUTH, Rotation.CLOCKWISE, Flip.VERTICAL),
    SOUTH_CLOCKWISE_BOTH(ForgeDirection.SOUTH, Rotation.CLOCKWISE, Flip.BOTH),
    SOUTH_UPSIDE_DOWN_NONE(ForgeDirection.SOUTH, Rotation.UPSIDE_DOWN, Flip.NONE),
    SOUTH_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.SOUTH, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    SOUTH_UPSIDE_DOWN_VERTICAL(ForgeDirection.SOUTH, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    SOUTH_UPSIDE_DOWN_BOTH(ForgeDirection.SOUTH, Rotation.UPSIDE_DOWN, Flip.BOTH),
    SOUTH_COUNTER_CLOCKWISE_NONE(ForgeDirection.SOUTH, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    SOUTH_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.SOUTH, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    SOUTH_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.SOUTH, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    SOUTH_COUNTER_CLOCKWISE_BOTH(ForgeDirection.SOUTH, Rotation.COUNTER_CLOCKWISE, Flip.BOTH),
    WEST_NORMAL_NONE(ForgeDirection.WEST, Rotation.NORMAL, Flip.NONE),
    WEST_NORMAL_HORIZONTAL(ForgeDirection.WEST, Rotation.NORMAL, Flip.HORIZONTAL),
    WEST_NORMAL_VERTICAL(ForgeDirection.WEST, Rotation.NORMAL, Flip.VERTICAL),
    WEST_NORMAL_BOTH(ForgeDirection.WEST, Rotation.NORMAL, Flip.BOTH),
    WEST_CLOCKWISE_NONE(ForgeDirection.WEST, Rotation.CLOCKWISE, Flip.NONE),
    WEST_CLOCKWISE_HORIZONTAL(ForgeDirection.WEST, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    WEST_CLOCKWISE_VERTICAL(ForgeDirection.WEST, Rotation.CLOCKWISE, Flip.VERTICAL),
    WEST_CLOCKWISE_BOTH(ForgeDirection.WEST, Rotation.CLOCKWISE, Flip.BOTH),
    WEST_UPSIDE_DOWN_NONE(ForgeDirection.WEST, Rotation.UPSIDE_DOWN, Flip.NONE),
    WEST_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.WEST, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    WEST_UPSIDE_DOWN_VERTICAL(ForgeDirection.WEST, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    WEST_UPSIDE_DOWN_BOTH(ForgeDirection.WEST, Rotation.UPSIDE_DOWN, Flip.BOTH),
    WEST_COUNTER_CLOCKWISE_NONE(ForgeDirection.WEST, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    WEST_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.WEST, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    WEST_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.WEST, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    WEST_COUNTER_CLOCKWISE_BOTH(ForgeDirection.WEST, Rotation.COUNTER_CLOCKWISE, Flip.BOTH),
    EAST_NORMAL_NONE(ForgeDirection.EAST, Rotation.NORMAL, Flip.NONE),
    EAST_NORMAL_HORIZONTAL(ForgeDirection.EAST, Rotation.NORMAL, Flip.HORIZONTAL),
    EAST_NORMAL_VERTICAL(ForgeDirection.EAST, Rotation.NORMAL, Flip.VERTICAL),
    EAST_NORMAL_BOTH(ForgeDirection.EAST, Rotation.NORMAL, Flip.BOTH),
    EAST_CLOCKWISE_NONE(ForgeDirection.EAST, Rotation.CLOCKWISE, Flip.NONE),
    EAST_CLOCKWISE_HORIZONTAL(ForgeDirection.EAST, Rotation.CLOCKWISE, Flip.HORIZONTAL),
    EAST_CLOCKWISE_VERTICAL(ForgeDirection.EAST, Rotation.CLOCKWISE, Flip.VERTICAL),
    EAST_CLOCKWISE_BOTH(ForgeDirection.EAST, Rotation.CLOCKWISE, Flip.BOTH),
    EAST_UPSIDE_DOWN_NONE(ForgeDirection.EAST, Rotation.UPSIDE_DOWN, Flip.NONE),
    EAST_UPSIDE_DOWN_HORIZONTAL(ForgeDirection.EAST, Rotation.UPSIDE_DOWN, Flip.HORIZONTAL),
    EAST_UPSIDE_DOWN_VERTICAL(ForgeDirection.EAST, Rotation.UPSIDE_DOWN, Flip.VERTICAL),
    EAST_UPSIDE_DOWN_BOTH(ForgeDirection.EAST, Rotation.UPSIDE_DOWN, Flip.BOTH),
    EAST_COUNTER_CLOCKWISE_NONE(ForgeDirection.EAST, Rotation.COUNTER_CLOCKWISE, Flip.NONE),
    EAST_COUNTER_CLOCKWISE_HORIZONTAL(ForgeDirection.EAST, Rotation.COUNTER_CLOCKWISE, Flip.HORIZONTAL),
    EAST_COUNTER_CLOCKWISE_VERTICAL(ForgeDirection.EAST, Rotation.COUNTER_CLOCKWISE, Flip.VERTICAL),
    EAST_COUNTER_CLOCKWISE_BOTH(ForgeDirection.EAST, Rotation.COUNTER_CLOCKWISE, Flip.BOTH);

    public static final ExtendedFacing DEFAULT = NORTH_NORMAL_NONE;
    private static final ExtendedFacing[] VALUES = values();

    private final ForgeDirection direction;
    private final Rotation rotation;
    private final Flip flip;
    private final int[] axisA;
    private final int[] axisB;
    private final int[] axisC;

    ExtendedFacing(ForgeDirection direction, Rotation rotation, Flip flip) {
        this.direction = direction;
        this.rotation = rotation;
        this.flip = flip;
        int[] c = {-direction.offsetX, -direction.offsetY, -direction.offsetZ};
        int[] b = direction.offsetY == 0 ? new int[] {0, -1, 0} : new int[] {0, 0, 1};
        int[] a = cross(b, c);
        if (flip.isHorizontallyFlipped()) a = negate(a);
        if (flip.isVerticallyFlipped()) b = negate(b);
        int[] turnedA;
        int[] turnedB;
        switch (rotation) {
            case CLOCKWISE:
                turnedA = b;
                turnedB = negate(a);
                break;
            case UPSIDE_DOWN:
                turnedA = negate(a);
                turnedB = negate(b);
                break;
            case COUNTER_CLOCKWISE:
                turnedA = negate(b);
                turnedB = a;
                break;
            default:
                turnedA = a;
                turnedB = b;
        }
        axisA = turnedA;
        axisB = turnedB;
        axisC = c;
    }

    private static int[] cross(int[] u, int[] v) {
        return new int[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    private static int[] negate(int[] u) { return new int[] {-u[0], -u[1], -u[2]}; }

    public static ExtendedFacing of(ForgeDirection direction) { return of(direction, Rotation.NORMAL, Flip.NONE); }

    public static ExtendedFacing of(ForgeDirection direction, Rotation rotation, Flip flip) {
        int d = direction == null || direction == ForgeDirection.UNKNOWN ? 2 : direction.ordinal();
        return VALUES[d * 16 + rotation.ordinal() * 4 + flip.ordinal()];
    }

    public static ExtendedFacing byIndex(int index) { return VALUES[Math.floorMod(index, VALUES.length)]; }

    public int getIndex() { return ordinal(); }

    public ForgeDirection getDirection() { return direction; }

    public Rotation getRotation() { return rotation; }

    public Flip getFlip() { return flip; }

    /** The world offset (x, y, z) of a shape offset (a, b, c). */
    public void getWorldOffset(int[] abc, int[] xyz) {
        for (int i = 0; i < 3; i++) xyz[i] = abc[0] * axisA[i] + abc[1] * axisB[i] + abc[2] * axisC[i];
    }

    public void getWorldOffset(double[] abc, double[] xyz) {
        for (int i = 0; i < 3; i++) xyz[i] = abc[0] * axisA[i] + abc[1] * axisB[i] + abc[2] * axisC[i];
    }

    public Vec3Impl getWorldOffset(Vec3Impl abc) {
        int[] xyz = new int[3];
        getWorldOffset(new int[] {abc.get0(), abc.get1(), abc.get2()}, xyz);
        return new Vec3Impl(xyz[0], xyz[1], xyz[2]);
    }

    /** The shape offset (a, b, c) of a world offset (x, y, z). */
    public void getOffsetABC(int[] xyz, int[] abc) {
        abc[0] = xyz[0] * axisA[0] + xyz[1] * axisA[1] + xyz[2] * axisA[2];
        abc[1] = xyz[0] * axisB[0] + xyz[1] * axisB[1] + xyz[2] * axisB[2];
        abc[2] = xyz[0] * axisC[0] + xyz[1] * axisC[1] + xyz[2] * axisC[2];
    }
}
