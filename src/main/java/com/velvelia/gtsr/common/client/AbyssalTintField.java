/*
 * Value noise for the fluid tint. Each integer cell corner gets a fixed hashed weight. The
 * position inside the cell is eased with smoothstep and the four corner weights are blended
 * bilinearly. The result then mixes the two colours channel by channel, so the tint depends only
 * on x and z.
 */
package com.velvelia.gtsr.common.client;

import com.velvelia.gtsr.common.blocks.BlockAbyssalFluid;

import net.minecraft.world.IBlockAccess;

/**
 * The tint of abyssal fluid across a world: a smooth field over x and z that drifts between the
 * normal blue and the darker Sanzu blue, with cells of 32 blocks blended bilinearly.
 */
public final class AbyssalTintField {

    private static final int CELL = 32;

    private AbyssalTintField() {}

    /** The colour multiplier at a column; equal for every y and every world. */
    public static int multiplierFor(IBlockAccess world, int x, int z) {
        // floorDiv puts negative coordinates in the lower cell: x = -1 falls in cell -1 at offset
        // 31, not in cell 0.
        int cellX = Math.floorDiv(x, CELL), cellZ = Math.floorDiv(z, CELL);
        // The offset fraction in [0, 1) is eased so the slope is zero at cell edges. For example,
        // offset 8 gives t = 0.25, which smooths to 0.15625.
        double fx = smooth((x - cellX * CELL) / (double) CELL);
        double fz = smooth((z - cellZ * CELL) / (double) CELL);
        // The north row is at cellZ and the south row at cellZ + 1. Neighbouring cells share these
        // corners, so the field is continuous across cell borders.
        double north = lerp(weight(cellX, cellZ), weight(cellX + 1, cellZ), fx);
        double south = lerp(weight(cellX, cellZ + 1), weight(cellX + 1, cellZ + 1), fx);
        return blend(BlockAbyssalFluid.COLOR_NORMAL, BlockAbyssalFluid.COLOR_SANZU, lerp(north, south, fz));
    }

    /** A fixed weight in 0..1 for each cell corner. */
    private static double weight(int cellX, int cellZ) {
        // Mixes both coordinates through multiply and xor-shift steps, so the same corner always
        // gets the same weight.
        long h = cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // The top 53 bits of h divided by 2^53 give a double in [0, 1).
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static int blend(int from, int to, double t) {
        // t = 0 gives from exactly and t = 1 gives to. Each channel is rounded separately, and the
        // packed result carries no alpha bits.
        int r = (int) Math.round(lerp(from >> 16 & 0xFF, to >> 16 & 0xFF, t));
        int g = (int) Math.round(lerp(from >> 8 & 0xFF, to >> 8 & 0xFF, t));
        int b = (int) Math.round(lerp(from & 0xFF, to & 0xFF, t));
        return r << 16 | g << 8 | b;
    }
}
