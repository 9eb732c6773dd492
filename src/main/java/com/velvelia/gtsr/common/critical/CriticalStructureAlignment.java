/*
 * Turns a controller facing into one of four horizontal directions and uses it to rotate x/z
 * offsets, undo that rotation and give a yaw angle. It also mirrors shape coordinates for two
 * layout variants. A direction that is null, UNKNOWN or vertical counts as NORTH throughout.
 */
package com.velvelia.gtsr.common.critical;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;

import net.minecraftforge.common.util.ForgeDirection;

public final class CriticalStructureAlignment {
    /**
     * A coordinate c mirrors to 111 − c, so the range 0..111 maps onto itself.
     */
    public static final int V2_MAX = 111;

    private CriticalStructureAlignment() {}

    public static ForgeDirection horizontal(ForgeDirection front) {
        return front == null || front == ForgeDirection.UNKNOWN || front.offsetY != 0
                ? ForgeDirection.NORTH : front;
    }

    /**
     * The v2 layout faces the controller's front, and the other layout faces the opposite way.
     */
    public static ExtendedFacing facing(ForgeDirection controllerFacing, boolean v2) {
        return ExtendedFacing.of((v2 ? horizontal(controllerFacing)
                : horizontal(controllerFacing).getOpposite()));
    }

    /**
     * Each rotation only negates or swaps its inputs, so integer inputs come back exact after the
     * cast.
     */
    public static int rotateX(int x, int z, ForgeDirection growth) {
        return (int) rotateX((double) x, (double) z, growth);
    }

    public static int rotateZ(int x, int z, ForgeDirection growth) {
        return (int) rotateZ((double) x, (double) z, growth);
    }

    public static double rotateX(double x, double z, ForgeDirection growth) {
        return switch (horizontal(growth)) {
            case SOUTH -> -x;
            case WEST -> z;
            case EAST -> -z;
            default -> x;
        };
    }

    public static double rotateZ(double x, double z, ForgeDirection growth) {
        return switch (horizontal(growth)) {
            case SOUTH -> -z;
            case EAST -> x;
            case WEST -> -x;
            default -> z;
        };
    }

    /**
     * Undoes rotateX/rotateZ: EAST rotates (2, 5) to (−5, 2), and unrotating (−5, 2) gives (2, 5)
     * again.
     */
    public static double unrotateX(double x, double z, ForgeDirection growth) {
        return switch (horizontal(growth)) {
            case SOUTH -> -x;
            case WEST -> -z;
            case EAST -> z;
            default -> x;
        };
    }

    public static double unrotateZ(double x, double z, ForgeDirection growth) {
        return switch (horizontal(growth)) {
            case SOUTH -> -z;
            case EAST -> -x;
            case WEST -> x;
            default -> z;
        };
    }

    public static double yawDegrees(ForgeDirection growth) {
        return switch (horizontal(growth)) {
            case SOUTH -> 180.0;
            case EAST -> -90.0;
            case WEST -> 90.0;
            default -> 0.0;
        };
    }

    /**
     * v2 mirrors A and keeps C, and the other layout does the reverse.
     */
    public static int shapeA(int canonicalA, boolean v2) {
        return v2 ? V2_MAX - canonicalA : canonicalA;
    }

    public static int shapeC(int canonicalC, boolean v2) {
        return v2 ? canonicalC : V2_MAX - canonicalC;
    }

    public static int controllerA(boolean v2) {
        return shapeA(56, v2);
    }

    /**
     * With v2 the controller sits at A 55 and C 47; otherwise it sits at A 56 and C 111 − 35 = 76.
     */
    public static int controllerC(boolean v2) {
        return shapeC(v2 ? 47 : 35, v2);
    }
}
