/*
 * Holds one ItemStack per constant, filled in by set() when the registries register the item or
 * machine. set() marks the constant as set even when it is given null; getItem and getMeta then
 * answer null and 0, and get() falls back to its replacements. Every reader except isStackEqual
 * calls sanityCheck first, so reading a constant before set() throws.
 */
package com.velvelia.gtsr.common.api.enums;

import gregtech.api.interfaces.IItemContainer;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * The mod's items and machine stacks, set by the registries as each is registered. Reading a
 * constant that was never set throws, as GT's own item list does; check hasBeenSet first.
 */
public enum GTSRItemList implements IItemContainer {

    LargeCokeOven,
    ReinforcedBrickBlastFurnace,
    SiemensMartinFurnace,
    LargeSteamFurnace,
    LargeSolarOverpressureArray,
    LargeGeothermalSteamBoiler,
    TcdsController,
    HeavySteamTurbine,
    MegaSteamTurbineArray,
    SteamFluidDrill,
    CrustSteamBorer,
    CrustMatterAggregator,
    VeinSteamPyrolyzer,
    AirCompressor,
    AtmosphericCentrifuge,
    KineticProcessingArray,
    AmmoniaPlant,
    GearSteamCompressor,
    SteamHubArray,
    WaterHubArray,
    SingularityDrillingHub,
    SteamSingularityEntangler,
    DenseStateManipulator,
    CriticalSingularityCompressor,
    CriticalLoom,
    CriticalSolar,
    CriticalTurbine,
    CriticalProcessing,
    CriticalEntangler,
    CriticalSun,
    CriticalDimension,
    CriticalBattery,
    CriticalAssembly,
    CriticalAccelerator,
    ClusterController,
    ClusterUnitCrusher,
    ClusterUnitOreWasher,
    ClusterUnitCentrifuge,
    ClusterUnitThermalCentrifuge,
    ClusterUnitSifter,
    ClusterUnitMagneticSeparator,
    ClusterUnitFurnace,
    ClusterBoosterParallel,
    ClusterBoosterSpeed,
    ClusterBoosterPrimary,
    ClusterBoosterSecondary,
    ClusterBoosterSteamSaver,
    ClusterUnitLogistics,

    SteamInputHatchGeneric,
    PressureSteamHatch,
    SteamOutputHatchGeneric,
    SteamOutputHatch,
    PressureSteamOutputHatch,
    SteamCoolingHatch,
    PressureSteamCoolingHatch,
    DistilledWaterHatch,
    MegaAirInputHatch,
    OverpressureTurbineInputHatch,
    RedstoneHatch,
    SteamHubInputHatch,
    SteamHubOutputHatch,
    WaterHubInputHatch,
    WaterHubOutputHatch,
    HubStorageUnit,
    ReinforcedHubStorageUnit,
    OverpressureHubStorageUnit,
    SteamCacheNode,
    ReinforcedSteamCacheNode,
    OverpressureSteamCacheNode,
    WaterCacheNode,
    ReinforcedWaterCacheNode,
    OverpressureWaterCacheNode,
    SingularitySteamCompartment,
    SingularitySteamOutputCompartment,
    SingularityFluidInputCompartment,
    SingularityFluidOutputCompartment,
    SingularityMinerNode,
    SingularityDrillingNode,
    HubTerminal,

    VeinPyrolyzerChipT1,
    VeinPyrolyzerChipT2,
    VeinPyrolyzerChipT3,
    GeothermalOverheatChip,
    TcdsBoostChip,
    HubSingularityChip,
    ReinforcedHubSingularityChip,
    SteamTurbineCycleOverlimitChip,
    RareGasSeparationChip,
    AmmoniaCatalystNickel,
    AmmoniaCatalystPlatinum,
    AmmoniaCatalystUranium,
    AmmoniaCatalystOsmium,
    AmmoniaCatalystFeCo,
    AmmoniaCatalystRuthenium,
    AmmoniaCatalystQuantum,

    SteamEntangledSingularity,
    CriticalSteamEntangledSingularity,
    IrradiatedMoonDust,
    IrradiatedStoneDust,

    SingularityTuningWand,
    PortableLM12,
    Ammo762Pack,
    MimicAmmo762Pack,
    PortableT20,
    Ammo20Pack,
    MimicAmmo20Pack,
    PortableQLZ04,
    Ammo35Pack,
    MimicAmmo35Pack,
    PortableSingularity,

    SpacetimeCalibration,
    SpacetimeAnchorBeacon,
    AbyssalObsessionBucket;

    /**
     * Stays null when the constant was set with a null item or stack.
     */
    private ItemStack mStack;
    /**
     * A separate flag is needed because a null mStack is also a legitimate state after set(null).
     */
    private boolean mHasNotBeenSet = true;

    @Override
    public IItemContainer set(Item item) {
        // A null item goes on as a null stack and still counts as set. Otherwise the stack is
        // built with count 1 and meta 0.
        return set(item == null ? null : new ItemStack(item, 1, 0));
    }

    @Override
    public IItemContainer set(ItemStack stack) {
        // The flag is cleared before the null check, so set(null) also satisfies hasBeenSet.
        mHasNotBeenSet = false;
        if (stack != null) {
            // Keeps the result of func_77946_l on the given stack rather than the stack itself,
            // with field_77994_a forced to 1.
            mStack = stack.func_77946_l();
            mStack.field_77994_a = 1;
        }
        return this;
    }

    @Override
    public boolean hasBeenSet() {
        return !mHasNotBeenSet;
    }

    @Override
    public Item getItem() {
        sanityCheck();
        // A constant set with null yields a null item.
        return mStack == null ? null : mStack.func_77973_b();
    }

    public int getMeta() {
        sanityCheck();
        // A constant set with null reports meta 0.
        return mStack == null ? 0 : mStack.func_77960_j();
    }

    @Override
    public ItemStack get(long amount, Object... replacements) {
        // This throws even when replacements are given, if set() never ran.
        sanityCheck();
        if (mStack == null) {
            // Reached only for a constant set with null. The first ItemStack among the
            // replacements is returned at the asked amount, and other objects are skipped. For
            // example, get(4, "x", stackA) returns stackA copied with amount 4; with no ItemStack
            // among them the result is null.
            for (Object replacement : replacements) {
                if (replacement instanceof ItemStack) return copy((ItemStack) replacement, amount);
            }
            return null;
        }
        // The amount is cast to int inside copy.
        return copy(mStack, amount);
    }

    @Override
    public boolean isStackEqual(Object stack) {
        return isStackEqual(stack, false, false);
    }

    /** Same item and meta (any meta with the wildcard), and the same tag unless NBT is ignored. */
    @Override
    public boolean isStackEqual(Object stack, boolean wildcard, boolean ignoreNBT) {
        // There is no sanityCheck here, so a constant that is unset or was set with null compares
        // false instead of throwing.
        if (!(stack instanceof ItemStack) || mStack == null) return false;
        ItemStack other = (ItemStack) stack;
        if (other.func_77973_b() != mStack.func_77973_b()) return false;
        if (!wildcard && other.func_77960_j() != mStack.func_77960_j()) return false;
        // Two missing tags count as equal, and a missing tag never equals a present one.
        return ignoreNBT || (other.func_77978_p() == null ? mStack.func_77978_p() == null
            : other.func_77978_p().equals(mStack.func_77978_p()));
    }

    private void sanityCheck() {
        if (mHasNotBeenSet) {
            throw new IllegalAccessError("The Enum '" + name() + "' has not been set to an Item at this time!");
        }
    }

    private static ItemStack copy(ItemStack stack, long amount) {
        ItemStack copy = stack.func_77946_l();
        // The long is cut to int, so 2^32 + 5 becomes 5.
        copy.field_77994_a = (int) amount;
        return copy;
    }
}
