/*
 * Maps a hatch's fluid to an input kind by its fluid name. It also builds the string key that
 * identifies one hatch's fluid of one kind, and caps a hatch's draw per second by its limit.
 */
package com.velvelia.gtsr.common.terminal.entanglement;

import net.minecraftforge.fluids.FluidStack;

/**
 * The fluids a singularity machine takes from its steam input hatches, by kind: 0 to 2 are the
 * three steam grades (dense steam in the critical state), 3 pyrotheum, 4 cryotheum and 5 molten
 * space, which only the critical state takes.
 */
public final class EntanglementInputs {

    public static final int KINDS = 6;
    private static final String[] STEAM = {"steam", "ic2superheatedsteam", "supercriticalsteam"};
    private static final String[] DENSE = {"densesteam", "densesuperheatedsteam", "densesupercriticalsteam"};

    private EntanglementInputs() {}

    /** One hatch's fluid of one kind; the limits and the terminal rows are keyed by it. */
    public static String key(int x, int y, int z, int kind) {
        // For example, the hatch at 10, 64, -3 holding kind 2 is keyed "10,64,-3,2".
        return x + "," + y + "," + z + "," + kind;
    }

    /** The kind of the fluid, or -1 for a fluid the machine does not take. */
    public static int kind(FluidStack fluid, boolean critical) {
        if (fluid == null || fluid.getFluid() == null) return -1;
        String name = fluid.getFluid().getName();
        // In the critical state the dense names replace the plain ones, so plain steam then maps
        // to -1.
        String[] steam = critical ? DENSE : STEAM;
        for (int i = 0; i < steam.length; i++) if (steam[i].equals(name)) return i;
        if ("pyrotheum".equals(name)) return 3;
        if ("cryotheum".equals(name)) return 4;
        return critical && "molten.space".equals(name) ? 5 : -1;
    }

    /** What a hatch holding {@code stored} gives in a second under the limit (-1 for all of it). */
    public static long requested(long stored, long limit) {
        // For example, with 500 stored: a limit of 200 gives 200, a limit of -1 gives 500 and a
        // limit of 0 gives 0. Any negative limit means no cap, and a negative stored amount gives
        // 0.
        return Math.max(0, limit < 0 ? stored : Math.min(stored, limit));
    }
}
