// Stand-in for GT++ (host, not served): a multiblock that runs on steam from steam hatches, with steam buses.
package gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEExtendedPowerMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.MTEHatchSteamBusInput;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.MTEHatchSteamBusOutput;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * Items come from the steam input buses and go to the steam output buses (then the plain ones);
 * a recipe's EU/t (at most 32 EU/t, the LV voltage) is paid as the same litres of steam a tick
 * from the steam hatches ({@link #mSteamInputFluids}).
 */
public abstract class MTESteamMultiBlockBase<T extends MTESteamMultiBlockBase<T>> extends MTEExtendedPowerMultiBlockBase<T> {
    public ArrayList<MTEHatchSteamBusInput> mSteamInputs = new ArrayList<>();
    public ArrayList<MTEHatchSteamBusOutput> mSteamOutputs = new ArrayList<>();
    public ArrayList<MTEHatchCustomFluidBase> mSteamInputFluids = new ArrayList<>();

    public MTESteamMultiBlockBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTESteamMultiBlockBase(String name) {
        super(name);
    }

    /** The steam hatches, steam buses and the hatch kinds they belong to. */
    public enum SteamHatchElement implements IHatchElement<MTESteamMultiBlockBase<?>> {
        InputBus_Steam {
            @Override public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
                return Collections.singletonList(MTEHatchSteamBusInput.class);
            }

            @Override public long count(MTESteamMultiBlockBase<?> t) { return t.mSteamInputs.size(); }
        },
        OutputBus_Steam {
            @Override public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
                return Collections.singletonList(MTEHatchSteamBusOutput.class);
            }

            @Override public long count(MTESteamMultiBlockBase<?> t) { return t.mSteamOutputs.size(); }
        };

        @Override public IGTHatchAdder<? super MTESteamMultiBlockBase<?>> adder() {
            return (t, tile, casing) -> matchesHatch(tile.getMetaTileEntity()) && t.addToMachineList(tile, casing);
        }
    }

    @Override public void clearHatches() {
        super.clearHatches();
        mSteamInputs.clear();
        mSteamOutputs.clear();
        mSteamInputFluids.clear();
    }

    /** Steam buses and steam hatches go to their own lists; other hatches as GT sorts them. */
    @Override public boolean addToMachineList(IGregTechTileEntity tile, int baseCasingIndex) {
        if (tile == null) return false;
        IMetaTileEntity mte = tile.getMetaTileEntity();
        if (mte instanceof MTEHatchSteamBusInput) {
            ((MTEHatch) mte).updateTexture(baseCasingIndex);
            return mSteamInputs.add((MTEHatchSteamBusInput) mte);
        }
        if (mte instanceof MTEHatchSteamBusOutput) {
            ((MTEHatch) mte).updateTexture(baseCasingIndex);
            return mSteamOutputs.add((MTEHatchSteamBusOutput) mte);
        }
        if (mte instanceof MTEHatchCustomFluidBase
                && GTModHandler.isSteam(new FluidStack(((MTEHatchCustomFluidBase) mte).mLockedFluid, 1))) {
            ((MTEHatch) mte).updateTexture(baseCasingIndex);
            return mSteamInputFluids.add((MTEHatchCustomFluidBase) mte);
        }
        return super.addToMachineList(tile, baseCasingIndex);
    }

    @Override public ArrayList<ItemStack> getStoredInputs() {
        ArrayList<ItemStack> result = super.getStoredInputs();
        for (MTEHatchSteamBusInput bus : mSteamInputs) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_(); i++) {
                ItemStack stack = bus.func_70301_a(i);
                if (stack != null && stack.field_77994_a > 0) result.add(stack);
            }
        }
        return result;
    }

    @Override public boolean depleteInput(ItemStack stack) {
        if (super.depleteInput(stack)) return true;
        if (stack == null) return false;
        int available = 0;
        for (MTEHatchSteamBusInput bus : mSteamInputs) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_(); i++) {
                ItemStack held = bus.func_70301_a(i);
                if (held != null && GTUtility.areStacksEqual(held, stack)) available += held.field_77994_a;
            }
        }
        if (available < stack.field_77994_a) return false;
        int needed = stack.field_77994_a;
        for (MTEHatchSteamBusInput bus : mSteamInputs) {
            if (!bus.isValid()) continue;
            for (int i = 0; i < bus.func_70302_i_() && needed > 0; i++) {
                ItemStack held = bus.func_70301_a(i);
                if (held != null && GTUtility.areStacksEqual(held, stack)) {
                    int taken = Math.min(needed, held.field_77994_a);
                    bus.func_70298_a(i, taken);
                    needed -= taken;
                }
            }
        }
        return true;
    }

    /** Into the steam output buses first, then the plain ones. */
    @Override public boolean addOutput(ItemStack stack) {
        if (stack == null || stack.field_77994_a <= 0) return true;
        ItemStack rest = stack.func_77946_l();
        for (MTEHatchSteamBusOutput bus : mSteamOutputs) {
            if (!bus.isValid()) continue;
            gregtech.api.interfaces.IOutputBusTransaction transaction = bus.createTransaction();
            transaction.storePartial(GTUtility.ItemId.create(rest), rest, rest.field_77994_a, rest.field_77994_a);
            transaction.commit();
            if (rest.field_77994_a <= 0) return true;
        }
        return super.addOutput(rest);
    }

    @Override protected boolean canOutputAll(ItemStack[] items, FluidStack[] fluids) {
        if (items == null || items.length == 0 || mSteamOutputs.isEmpty()) return super.canOutputAll(items, fluids);
        int free = 0;
        for (MTEHatchSteamBusOutput bus : mSteamOutputs) {
            for (int i = 0; i < bus.func_70302_i_(); i++) if (bus.func_70301_a(i) == null) free++;
        }
        int needed = 0;
        for (ItemStack item : items) if (item != null && item.field_77994_a > 0) needed++;
        return free >= needed || super.canOutputAll(items, fluids);
    }

    /** Litres of steam in the steam hatches. */
    public long getTotalSteamStored() {
        long total = 0;
        for (MTEHatchCustomFluidBase hatch : mSteamInputFluids) if (hatch.isValid()) total += hatch.getFluidAmount();
        return total;
    }

    /** Drains the steam across the steam hatches; nothing when they hold too little. */
    public boolean tryConsumeSteam(int amount) {
        if (amount <= 0) return true;
        if (getTotalSteamStored() < amount) return false;
        int left = amount;
        for (MTEHatchCustomFluidBase hatch : mSteamInputFluids) {
            if (left <= 0) break;
            if (!hatch.isValid()) continue;
            FluidStack drained = hatch.drain(ForgeDirection.UNKNOWN, left, true);
            if (drained != null) left -= drained.amount;
        }
        return left <= 0;
    }

    /** A consuming recipe pays its EU/t as steam. */
    @Override public boolean onRunningTick(ItemStack stack) {
        if (lEUt < 0) {
            long steam = -lEUt * 10000L / Math.max(1000, mEfficiency);
            if (!tryConsumeSteam((int) Math.min(Integer.MAX_VALUE, steam))) {
                stopMachine(ShutDownReasonRegistry.POWER_LOSS);
                return false;
            }
        }
        return true;
    }

    /** Steam machines run LV recipes. */
    @Override public long getMaxInputVoltage() { return GTValues.V[1]; }
}
