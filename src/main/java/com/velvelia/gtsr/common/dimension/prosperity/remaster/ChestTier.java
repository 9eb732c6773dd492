/*
 * Keeps chest tiers in 0..MAX. For example, clamp(5) gives 3 and clamp(-2) gives 0.
 */
package com.velvelia.gtsr.common.dimension.prosperity.remaster;

/** The reward tiers of the ruins' chests, 0 to MAX; a sealed chest's metadata is its tier. */
public final class ChestTier {

    public static final int MAX = 3;

    private ChestTier() {}

    public static int clamp(int tier) {
        return Math.max(0, Math.min(MAX, tier));
    }
}
