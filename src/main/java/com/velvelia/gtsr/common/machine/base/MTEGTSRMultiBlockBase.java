/*
 * Common base for GTSR multiblocks. After each structure check it clears the recipe map on the
 * input hatches. Fluid outputs go to GTSR steam output hatches through their own fill method, and
 * to other output hatches through the normal fill. stored and drain count and take a fluid across
 * hatch lists; the heat boilers rely on them. Machines that implement MachineVisualHost get their
 * visual state updated every tick here.
 */
package com.velvelia.gtsr.common.machine.base;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualState;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;

import java.util.List;

import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * Base of the GTSR steam multiblocks on GT's structure-defined multiblock: their working fluids
 * (steam, air, fuel) share the input hatches with the recipe fluids, so a formed machine's input
 * hatches take any fluid, and fluid outputs fill GTSR's steam output hatches through the
 * machine's own store. A machine that shows a machine visual keeps its visual state here.
 */
public abstract class MTEGTSRMultiBlockBase<T extends MTEGTSRMultiBlockBase<T>> extends MTEEnhancedMultiBlockBase<T>
    implements ISurvivalConstructable {

    /**
     * One state per machine instance, fed by onPostTick.
     */
    private final MachineVisualState visualState = new MachineVisualState();

    protected MTEGTSRMultiBlockBase(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    protected MTEGTSRMultiBlockBase(String aName) {
        super(aName);
    }

    public MachineVisualState visualState() {
        return visualState;
    }

    @Override
    public boolean checkStructure(boolean aForceReset, IGregTechTileEntity aBaseMetaTileEntity) {
        boolean formed = super.checkStructure(aForceReset, aBaseMetaTileEntity);
        // Cleared after the base check has run, so every formed input hatch takes any fluid.
        for (MTEHatchInput hatch : mInputHatches) hatch.mRecipeMap = null;
        return formed;
    }

    @Override
    public boolean addOutput(FluidStack aLiquid) {
        // A null or empty stack counts as fully placed.
        if (aLiquid == null || aLiquid.amount <= 0) return true;
        // Works on a copy, so the caller's stack keeps its amount.
        FluidStack rest = aLiquid.copy();
        for (MTEHatchOutput hatch : getOutputHatches(new FluidStack[] { aLiquid })) {
            if (rest.amount <= 0) break;
            // Each fill returns the litres taken, which are subtracted from what is left for the
            // next hatch.
            rest.amount -= hatch instanceof MTESteamOutputHatch steam
                ? steam.fillHatchOutput(ForgeDirection.UNKNOWN, rest, true)
                : hatch.fill(rest, true);
        }
        // True only when every litre found a hatch.
        return rest.amount <= 0;
    }

    /** Litres of this fluid the live hatches hold. */
    protected static long stored(List<? extends MTEHatch> hatches, FluidStack fluid) {
        long total = 0;
        for (MTEHatch hatch : hatches) {
            // Hatches that are no longer valid count as empty.
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            // isFluidEqual ignores amount, so a 1 L template matches stacks of any size.
            if (held != null && held.isFluidEqual(fluid)) total += held.amount;
        }
        return total;
    }

    /** Drains up to the amount of this fluid from the hatches in order; returns the litres taken. */
    protected static long drain(List<? extends MTEHatch> hatches, FluidStack fluid, long amount) {
        long left = amount;
        for (MTEHatch hatch : hatches) {
            if (left <= 0) break;
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || !held.isFluidEqual(fluid)) continue;
            // Example: asking for 5000 from hatches holding 3000 and 4000 takes 3000 from the
            // first and 2000 from the second.
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, (int) Math.min(left, Integer.MAX_VALUE), true);
            if (drained != null) left -= drained.amount;
        }
        return amount - left;
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // On the client the state hands the tick's observation to the client's visuals.
        if (this instanceof MachineVisualHost host) {
            // Advances the visual only while a recipe has a length.
            if (mMaxProgresstime > 0) visualState.advanced(aTick);
            // The last argument tells the state whether the visual definition has any groups.
            visualState.observe(host, aTick, mMachine, mProgresstime, mMaxProgresstime,
                !host.visualDefinition().groups.isEmpty());
        }
    }
}
