// Stand-in for GTNL (host, not served): the base of GTNL's steam multiblocks, on GT++'s steam multiblock.
package com.science.gtnl.common.machine.multiMachineBase;

import java.util.ArrayList;
import java.util.List;

import com.velvelia.gtsr.api.compat.IAdditionalSteamSourceHolder;
import com.velvelia.gtsr.api.compat.ICoolingHatch;
import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.IPressureSteamCoolingHatch;

import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTEHatchCustomFluidBase;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * Its steam comes from every fluid input it holds (steam hatches, input hatches, GTNL's pipeless hatches) through
 * {@link #depleteInputQuantity}. As GTSR's {@code GTNLNativeSteamMachineMixin} makes it, it is an
 * {@link ICoolingHatchHolder} (its output hatches that are cooling hatches, and the two counters of burnt steam
 * that wait for them) and an {@link IAdditionalSteamSourceHolder} (a list of pipeless sources, emptied with the
 * hatch lists).
 */
public abstract class SteamMultiMachineBase<T extends SteamMultiMachineBase<T>> extends MTESteamMultiBlockBase<T>
        implements ICoolingHatchHolder, IAdditionalSteamSourceHolder {
    private final List<MTEHatch> gtsr$additionalSteamSources = new ArrayList<>();
    private long gtsr$accumulatedSteam;
    private long gtsr$pendingSuperheatedSteam;

    public SteamMultiMachineBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public SteamMultiMachineBase(String name) {
        super(name);
    }

    /** GTNL pays a running recipe's steam as GT++ does. */
    @Override public boolean onRunningTick(ItemStack stack) {
        return super.onRunningTick(stack);
    }

    /**
     * Takes up to {@code fluid.amount} of that fluid across the machine's valid fluid inputs, in list order, and
     * returns how much it took; when {@code simulate} is set nothing is taken, and the result is what would be.
     */
    public int depleteInputQuantity(FluidStack fluid, boolean simulate) {
        if (fluid == null || fluid.amount <= 0) return 0;
        List<MTEHatchInput> inputs = new ArrayList<>();
        for (MTEHatchCustomFluidBase hatch : mSteamInputFluids) inputs.add(hatch);
        inputs.addAll(mInputHatches);
        int left = fluid.amount;
        for (MTEHatchInput hatch : inputs) {
            if (left <= 0) break;
            FluidStack held = hatch.isValid() ? hatch.getFluid() : null;
            if (held == null || !held.isFluidEqual(fluid)) continue;
            FluidStack taken = hatch.drain(left, !simulate);
            if (taken != null) left -= taken.amount;
        }
        return fluid.amount - left;
    }

    /** GTNL saves and loads its machines' state as GT does. */
    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
    }

    @Override public void clearHatches() {
        gtsr$additionalSteamSources.clear();
        super.clearHatches();
    }

    @Override public List<MTEHatch> gtsr$getAdditionalSteamSources() { return gtsr$additionalSteamSources; }

    @Override public ArrayList<ICoolingHatch> gtsr$getCoolingHatches() {
        ArrayList<ICoolingHatch> hatches = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (hatch instanceof ICoolingHatch && !(hatch instanceof IPressureSteamCoolingHatch)) hatches.add((ICoolingHatch) hatch);
        }
        return hatches;
    }

    @Override public ArrayList<IPressureSteamCoolingHatch> gtsr$getPressureHatches() {
        ArrayList<IPressureSteamCoolingHatch> hatches = new ArrayList<>();
        for (MTEHatchOutput hatch : mOutputHatches) {
            if (hatch instanceof IPressureSteamCoolingHatch) hatches.add((IPressureSteamCoolingHatch) hatch);
        }
        return hatches;
    }

    @Override public long gtsr$getAccumulatedSteam() { return gtsr$accumulatedSteam; }

    @Override public void gtsr$setAccumulatedSteam(long value) { gtsr$accumulatedSteam = value; }

    @Override public long gtsr$getPendingSuperheatedSteam() { return gtsr$pendingSuperheatedSteam; }

    @Override public void gtsr$setPendingSuperheatedSteam(long value) { gtsr$pendingSuperheatedSteam = value; }
}
