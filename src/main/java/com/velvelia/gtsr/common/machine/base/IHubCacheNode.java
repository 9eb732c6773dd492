/*
 * Lets hub screens and other callers read and change a cache node's hub settings without knowing
 * its class. An implementer supplies only hubLink and the held fluid. Every default method reads
 * or writes the HubNodeLink, so the link's clamping and locking rules apply here too.
 */
package com.velvelia.gtsr.common.machine.base;

import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * A fluid endpoint bound to a steam or water hub through the {@code gtsr.hubPos} tag. In output
 * mode the hub fills the node; otherwise the node sends its fluid to the hub. Rates are litres per
 * second, capacities litres. Everything but the held fluid lives in the node's {@link HubNodeLink}.
 */
public interface IHubCacheNode {

    /**
     * The setters write into the returned object, so it must be the node's lasting link and not a
     * new one on each call.
     */
    HubNodeLink hubLink();

    /** The held fluid (the node's GT tank). */
    FluidStack getFluid();

    int getFluidAmount();

    /** The registry name of the held fluid, or an empty string. */
    default String getStoredFluidName() {
        FluidStack fluid = getFluid();
        // An empty or zero-amount stack gives "" instead of a fluid name.
        return fluid == null || fluid.amount <= 0 ? "" : FluidRegistry.getFluidName(fluid.getFluid());
    }

    default long getStoredFluidAmount() {
        // Widens the int amount to long to match the other long-valued getters.
        return getFluidAmount();
    }

    /** The node type a hub accepts or refuses, such as "reinforced_steam" or "singularity_fluid_out". */
    default String getHubNodeType() {
        return hubLink().type;
    }

    default boolean isBoundToHub() {
        return hubLink().isBound();
    }

    /** Whether the capacity limit may be edited: every node but the sending compartments. */
    default boolean supportsCapacityTier() {
        // Types ending in "_out", such as "singularity_fluid_out", report false.
        return !hubLink().type.endsWith("_out");
    }

    default String getCustomName() {
        return hubLink().customName;
    }

    default void setCustomName(String name) {
        // A null name is stored as "" so that save always has a string to write.
        hubLink().customName = name == null ? "" : name;
    }

    default long getFluidCapacityLong() {
        // Reports the user's limit, not maxCapacity.
        return hubLink().capacityLimit;
    }

    default int getTransferRatePercent() {
        return hubLink().ratePercent();
    }

    default int getCapacityLimitPercent() {
        return hubLink().capacityPercent();
    }

    default boolean isOutputMode() {
        return hubLink().output;
    }

    default void setOutputMode(boolean output) {
        hubLink().setOutput(output);
    }

    default boolean isAutoOutput() {
        return hubLink().auto;
    }

    default void setAutoOutput(boolean auto) {
        hubLink().auto = auto;
    }

    /** Compartments move fluid one way only, so their mode cannot be changed. */
    default boolean isOutputModeLocked() {
        return hubLink().isLocked();
    }

    /** The rate the node moves at now: its set rate while bound, else 0. */
    default long getEffectiveHubTransferRate() {
        return hubLink().effectiveRate();
    }

    default long getMaximumHubTransferRate() {
        return hubLink().maxRate;
    }

    default long getMaximumFluidCapacity() {
        return hubLink().maxCapacity;
    }

    default void setHubTransferRate(long rate) {
        hubLink().setRate(rate);
    }

    default void setFluidCapacityLimit(long capacity) {
        hubLink().setCapacityLimit(capacity);
    }
}
