/*
 * A booster whose BoosterType fixes its fluid, gain and per-round cost, with the unit tier picking
 * the table column. For each batch, precheck tests that the unit is usable and holds enough of its
 * fluid, and remembers the result for display. pay then drains that same price for the same number
 * of rounds. Its structure takes input hatches as its only ports.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureElementChain;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;

import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * A booster on a cluster's booster pad. Before each batch of the cluster it checks that its input
 * hatches hold the batch's price in its fluid; if they do it pays and adds its gain to the batch,
 * otherwise it sits the batch out.
 */
public class MTEBasicAmplifierUnit extends MTEClusterUnitBase {

    protected final ClusterParams.BoosterType type;
    private boolean lastBatchPrecheckFailed;

    public MTEBasicAmplifierUnit(int id, String name, String regionalName, ClusterParams.BoosterType type) {
        super(id, name, regionalName);
        this.type = type;
    }

    protected MTEBasicAmplifierUnit(String name, ClusterParams.BoosterType type) {
        super(name);
        this.type = type;
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEBasicAmplifierUnit(mName, type);
    }

    @Override
    protected IStructureElementChain<MTEClusterUnitBase> tieredCasingElement() {
        return ofChain(buildHatchAdder(MTEClusterUnitBase.class).atLeast(HatchElement.InputHatch)
            .shouldSkip((unit, tile) -> singleInput(tile) && tile.getMetaTileEntity() instanceof MTEHatchInput)
            .casingIndex(casingTexture(0)).dot(1).build(), casing());
    }

    @Override
    protected boolean hasRequiredPorts() {
        return !mInputHatches.isEmpty();
    }

    @Override
    public int getTopologyType() {
        // Booster types take codes 8..12 by kind, for example STEAM_SAVER gives 12; logistics
        // units use 13.
        return 8 + type.ordinal();
    }

    public ClusterParams.BoosterType getBoosterType() {
        return type;
    }

    public Fluid getBoosterFluidForAccess() {
        return type.getFluid();
    }

    /** Litres of its fluid for a batch of this many rounds, rounded up. */
    public long batchCost(long rounds) {
        // The cost is rounded up with (tenths + 9) / 10. SPEED at tier 2 costs 12 tenths per
        // round, so 3 rounds give 36 tenths → 45 / 10 = 4 L, and 25 rounds give 300 → 30 L. A
        // negative tier uses the tier-0 column, a tier above 3 costs 0, and negative rounds cost
        // 0.
        return (type.getCostTenthsPerRound(Math.max(0, mUnitTier)) * Math.max(0L, rounds) + 9L) / 10L;
    }

    public boolean isLastBatchPrecheckFailed() {
        return lastBatchPrecheckFailed;
    }

    /** Litres of its fluid its input hatches hold. */
    public long storedBoosterFluid() {
        Fluid fluid = getBoosterFluidForAccess();
        long stored = 0;
        if (fluid == null) return 0;
        for (MTEHatchInput hatch : mInputHatches) {
            // Invalid hatches are skipped, and only stacks of exactly the booster's fluid count.
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held != null && held.getFluid() == fluid) stored += held.amount;
        }
        return stored;
    }

    /** Whether it can join a batch of this many rounds; remembered until the next batch. */
    boolean precheck(long rounds) {
        // The tests short-circuit in order: usable, then a registered fluid, then stock. The flag
        // keeps this answer until the next precheck.
        lastBatchPrecheckFailed = !usable() || getBoosterFluidForAccess() == null
            || storedBoosterFluid() < batchCost(rounds);
        return !lastBatchPrecheckFailed;
    }

    /** Takes the price of a batch of this many rounds from its input hatches. */
    void pay(long rounds) {
        // Hatches are drained in list order until the price is covered. Each request is capped at
        // Integer.MAX_VALUE because FluidStack amounts are ints.
        long left = batchCost(rounds);
        Fluid fluid = getBoosterFluidForAccess();
        for (MTEHatchInput hatch : mInputHatches) {
            if (left <= 0) return;
            FluidStack taken = hatch.drain(ForgeDirection.UNKNOWN, new FluidStack(fluid, (int) Math.min(left, Integer.MAX_VALUE)), true);
            if (taken != null) left -= taken.amount;
        }
    }
}
