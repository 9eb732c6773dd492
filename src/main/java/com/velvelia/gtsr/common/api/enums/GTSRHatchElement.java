/*
 * Lets GT multiblock structure checks accept GTSR's steam hatches, and GT++'s steam buses and
 * hatches, as hatch elements. Each constant carries the hatch classes it accepts. adder() tests a
 * tile's meta tile entity against them with matchesHatch and then hands the tile to the machine's
 * addToMachineList, which puts it into whichever list its GT kind belongs to. count() walks those
 * lists afterwards, so it only sees hatches that were already added.
 */
package com.velvelia.gtsr.common.api.enums;

import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamCoolingHatch;
import com.velvelia.gtsr.common.machine.base.MTESteamInputHatchGeneric;
import com.velvelia.gtsr.common.machine.base.MTESteamOutputHatch;

import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.IGTHatchAdder;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.MTEHatchSteamBusInput;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.MTEHatchSteamBusOutput;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTEHatchCustomFluidBase;
import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fluids.FluidStack;

/**
 * The steam hatches of the GTSR machines as structure hatch kinds, for any GT multiblock: the
 * hatch goes into the list its GT kind belongs to ({@code addToMachineList}), and a kind counts
 * the hatches of its classes in the machine's lists. Every constant has a body of its own, so the
 * two steam input kinds are the bodies {@code $3} and {@code $7} that the GTNL mixins name: keep
 * the order.
 */
public enum GTSRHatchElement implements IHatchElement<MTEMultiBlockBase> {

    /**
     * Every count override is the same call: countOf over this constant's own classes.
     */
    SteamInputBus(MTEHatchSteamBusInput.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    },
    SteamOutputBus(MTEHatchSteamBusOutput.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    },
    /** GTSR's steam input hatch and GT++'s steam hatch (a custom fluid hatch locked to steam). */
    SteamInputHatch(MTESteamInputHatchGeneric.class, MTEHatchCustomFluidBase.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }

        @Override
        public boolean matchesHatch(IMetaTileEntity mte) {
            // The class match comes first. Any hatch that is an MTEHatchCustomFluidBase is then
            // also rejected unless GTModHandler.isAnySteam accepts a one-unit stack of its locked
            // fluid, so a GT++ custom hatch locked to another fluid is not taken as a steam input.
            return super.matchesHatch(mte) && !(mte instanceof MTEHatchCustomFluidBase custom
                && !GTModHandler.isAnySteam(new FluidStack(custom.mLockedFluid, 1)));
        }
    },
    SteamOutputHatch(MTESteamOutputHatch.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    },
    SteamCoolingHatch(MTESteamCoolingHatch.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    },
    PressureSteamCoolingHatch(MTEPressureSteamCoolingHatch.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    },
    PressureSteamInputHatch(MTEHatchPressureSteamInput.class) {
        @Override
        public long count(MTEMultiBlockBase machine) {
            return countOf(machine, mteClasses());
        }
    };

    private final List<Class<? extends IMetaTileEntity>> mteClasses;

    @SafeVarargs
    GTSRHatchElement(Class<? extends IMetaTileEntity>... mteClasses) {
        // The varargs array is wrapped as a fixed-size, unmodifiable list, which mteClasses()
        // hands out as it is.
        this.mteClasses = Collections.unmodifiableList(Arrays.asList(mteClasses));
    }

    @Override
    public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
        return mteClasses;
    }

    @Override
    public IGTHatchAdder<? super MTEMultiBlockBase> adder() {
        // A null tile is turned away before matchesHatch. The short circuit means addToMachineList
        // only runs for matching hatches, and its boolean is what the structure check receives;
        // casing is passed through unchanged.
        return (machine, tile, casing) -> tile != null && matchesHatch(tile.getMetaTileEntity())
            && machine.addToMachineList(tile, casing);
    }

    /** Hatches of these classes in the machine's hatch and bus lists (GT++'s steam lists too), each once. */
    private static long countOf(MTEMultiBlockBase machine, List<? extends Class<? extends IMetaTileEntity>> types) {
        // The lists are copied into an ArrayList because Arrays.asList is fixed-size and the GT++
        // steam lists may need to be appended.
        List<Collection<?>> lists = new ArrayList<>(Arrays.asList(machine.mInputHatches, machine.mOutputHatches,
            machine.mInputBusses, machine.mOutputBusses));
        // Only GT++ steam multiblocks have the three extra steam lists; other machines are counted
        // from the four GT lists alone.
        if (machine instanceof MTESteamMultiBlockBase<?> steam) {
            lists.addAll(Arrays.asList(steam.mSteamInputs, steam.mSteamOutputs, steam.mSteamInputFluids));
        }
        // An identity set counts each hatch object once, even when it sits in two lists or matches
        // two classes. For example, a steam hatch held in both mInputHatches and mSteamInputFluids
        // counts 1, not 2, and equals overrides can never merge two distinct hatches.
        Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Collection<?> list : lists) {
            for (Object hatch : list) {
                for (Class<? extends IMetaTileEntity> type : types) if (type.isInstance(hatch)) found.add(hatch);
            }
        }
        return found.size();
    }
}
