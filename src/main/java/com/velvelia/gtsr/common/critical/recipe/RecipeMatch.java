/*
 * Carries one recipe-matching result as final fields that callers read directly. The constructor
 * stores the given arrays as they are, without copying or checking them, so later changes to those
 * arrays show through the match.
 */
package com.velvelia.gtsr.common.critical.recipe;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * One matched batch: what it takes, what it gives, how long it runs and at what EU/t. A native
 * match also records the GT recipe it was built from, so a resumed batch can be checked against
 * the recipe it was funded for.
 */
public final class RecipeMatch {

    public final String id;
    public final ItemStack[] itemInputs;
    public final FluidStack[] fluidInputs;
    public final ItemStack[] itemOutputs;
    public final FluidStack[] fluidOutputs;
    public final int durationTicks;
    public final long euPerTick;
    /** EU already paid toward the batch before it starts. */
    public final long prepaidEu;
    /** Identity of the native recipe the batch copies; empty for other batches. */
    public final String fingerprint;
    public final int nativeTicks;
    public final int nativeEut;
    public final long threshold;
    public final int parallel;
    public final int version;

    /**
     * For batches not copied from a native recipe: empty fingerprint, zero native ticks, native
     * EU/t and threshold, parallel 1 and version 0.
     */
    public RecipeMatch(String id, ItemStack[] itemInputs, FluidStack[] fluidInputs, ItemStack[] itemOutputs,
        FluidStack[] fluidOutputs, int durationTicks, long euPerTick, long prepaidEu) {
        this(id, itemInputs, fluidInputs, itemOutputs, fluidOutputs, durationTicks, euPerTick, prepaidEu, "", 0, 0,
            0L, 1, 0);
    }

    /**
     * The full form a native match uses; every value goes in as given, so range checks rest with
     * the caller.
     */
    public RecipeMatch(String id, ItemStack[] itemInputs, FluidStack[] fluidInputs, ItemStack[] itemOutputs,
        FluidStack[] fluidOutputs, int durationTicks, long euPerTick, long prepaidEu, String fingerprint,
        int nativeTicks, int nativeEut, long threshold, int parallel, int version) {
        this.id = id;
        this.itemInputs = itemInputs;
        this.fluidInputs = fluidInputs;
        this.itemOutputs = itemOutputs;
        this.fluidOutputs = fluidOutputs;
        this.durationTicks = durationTicks;
        this.euPerTick = euPerTick;
        this.prepaidEu = prepaidEu;
        this.fingerprint = fingerprint;
        this.nativeTicks = nativeTicks;
        this.nativeEut = nativeEut;
        this.threshold = threshold;
        this.parallel = parallel;
        this.version = version;
    }
}
