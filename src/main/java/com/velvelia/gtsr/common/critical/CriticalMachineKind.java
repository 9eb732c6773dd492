/*
 * Lists the machine kinds a critical loom can target, each with a lowercase key taken from its
 * constant name and a released flag. A static block, which runs after every constant is built,
 * collects the released kinds into an unmodifiable list that releasedValues returns and
 * nextReleased cycles through.
 */
package com.velvelia.gtsr.common.critical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The machine a critical loom builds. The key names the recipe map, the models and the lang keys;
 * only released kinds can be configured and built.
 */
public enum CriticalMachineKind {

    SOLAR(true),
    TURBINE(true),
    PROCESSING(false),
    ENTANGLER(false),
    SUN(true),
    DIMENSION(false),
    BATTERY(true),
    ASSEMBLY(false),
    ACCELERATOR(false);

    private static final List<CriticalMachineKind> RELEASED;

    static {
        List<CriticalMachineKind> released = new ArrayList<>();
        for (CriticalMachineKind kind : values()) if (kind.released) released.add(kind);
        RELEASED = Collections.unmodifiableList(released);
    }

    public final String key;
    private final boolean released;

    CriticalMachineKind(boolean released) {
        this.key = name().toLowerCase(Locale.ROOT);
        this.released = released;
    }

    public boolean isReleased() {
        return released;
    }

    /** Released kinds in declaration order: SOLAR, TURBINE, SUN, BATTERY. */
    public static List<CriticalMachineKind> releasedValues() {
        return RELEASED;
    }

    /** The next released kind after this one, wrapping around. */
    public CriticalMachineKind nextReleased() {
        int index = RELEASED.indexOf(this);
        // An unreleased kind is not in the list, so indexOf gives -1 and the result is the first
        // released kind: (-1 + 1) % 4 = 0, SOLAR.
        return RELEASED.get((index + 1) % RELEASED.size());
    }
}
