/*
 * Immutable description of what a loom should build: tier, machine kind and three plugin counts.
 * valid() checks the counts against PLUGIN_SLOTS. write and read round-trip the configuration
 * through NBT, with tier and kind stored as ordinals. read never calls valid, so a configuration
 * read from NBT can carry counts that valid rejects.
 */
package com.velvelia.gtsr.common.critical;

import net.minecraft.nbt.NBTTagCompound;

/** The tier, kind and plugin counts a loom is configured to build. */
public final class CriticalConfiguration {

    /** Plugin slots on the base. */
    public static final int PLUGIN_SLOTS = 8;

    public final CriticalTier tier;
    public final CriticalMachineKind kind;
    /**
     * Plugin counts. CriticalGeometry places economy plugins with the "efficiency" model.
     */
    public final int parallel;
    public final int speed;
    public final int economy;

    public CriticalConfiguration(CriticalTier tier, CriticalMachineKind kind, int parallel, int speed, int economy) {
        this.tier = tier;
        this.kind = kind;
        this.parallel = parallel;
        this.speed = speed;
        this.economy = economy;
    }

    /** Plugin counts are non-negative and share the base's slots. */
    public boolean valid() {
        // For example, 3 + 3 + 2 = 8 passes, while 4 + 3 + 2 = 9 fails, as does any negative
        // count.
        return tier != null && kind != null && parallel >= 0 && speed >= 0 && economy >= 0
            && parallel + speed + economy <= PLUGIN_SLOTS;
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // Reordering CriticalTier or CriticalMachineKind changes how saved configurations load.
        tag.func_74768_a("tier", tier.ordinal());
        tag.func_74768_a("kind", kind.ordinal());
        tag.func_74768_a("parallel", parallel);
        tag.func_74768_a("speed", speed);
        tag.func_74768_a("economy", economy);
        return tag;
    }

    /** Unknown ordinals fall back to T3 and SUN. */
    public static CriticalConfiguration read(NBTTagCompound tag) {
        CriticalMachineKind[] kinds = CriticalMachineKind.values();
        int kind = tag.func_74762_e("kind");
        // The tier ordinal goes to CriticalTier.byId, while the kind is range-checked here.
        return new CriticalConfiguration(CriticalTier.byId(tag.func_74762_e("tier")),
            kind >= 0 && kind < kinds.length ? kinds[kind] : CriticalMachineKind.SUN,
            tag.func_74762_e("parallel"), tag.func_74762_e("speed"), tag.func_74762_e("economy"));
    }
}
