/*
 * Describes one placed ruin by id and centre column, and measures the squared horizontal distance
 * to it, which RuinsEncounterData.nearest uses to rank sites.
 */
package com.velvelia.gtsr.common.dimension.prosperity.echo;

/**
 * A ruin placed in a world: its id (one of NAMES) and the column of its centre. NAMES is indexed
 * as the lore bits are: scene bit i is the ruin NAMES[i]. The tree names only the three cache
 * ruins, story events 8 to 10 (mire, archive, rail); the others keep numbered ids until the ruins
 * generator that places them comes in.
 */
public final class RuinSite {

    public static final String[] NAMES = {
        "site_0", "site_1", "site_2", "site_3", "site_4", "site_5", "site_6", "site_7",
        "mire", "archive", "rail"};
    /** The index of the first cache ruin; its story event has the same number. */
    public static final int FIRST_CACHE = 8;

    public final String id;
    public final int x, z;

    public RuinSite(String id, int x, int z) {
        this.id = id;
        this.x = x;
        this.z = z;
    }

    public double distanceSq(double fromX, double fromZ) {
        // Distance is taken from the middle of the column, so a site at (10, 20) seen from (10.5,
        // 24.5) gives dx 0, dz -4 and 16. The square root is skipped because callers only compare
        // the results.
        double dx = x + 0.5D - fromX, dz = z + 0.5D - fromZ;
        return dx * dx + dz * dz;
    }
}
