/*
 * Turns steam grades into their dense grades once a second. workSecond runs only when the base
 * class allows work and hasSingularity finds the catalyst item in a valid input bus. For each
 * fluid in each valid steam input hatch, it maps the fluid to a grade from 0 to 2 through
 * EntanglementInputs.kind and looks up the matching dense fluid. It then simulates a partial add
 * to learn how much fits, drains only the steam that pays for that much, and adds the dense fluid.
 * checkMachine requires a steam input, an input bus and an output hatch before retexturing.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementInputs;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Presses steam into its dense state while a critical steam entangled singularity sits in an
 * input bus (it is not used up): every second each steam grade in the steam input hatches turns
 * into its dense grade, 100 L to 1 L, as far as the output hatches take it.
 */
public class MTEDenseStateManipulator extends MTESingularityMachineBase {

    /**
     * Integer division drops any remainder below 100 L, so 250 L of steam yields 2 L of dense
     * fluid.
     */
    public static final int DENSE_RATIO = 100;
    /**
     * These names are indexed by the grade returned from EntanglementInputs.kind: 0, 1 and 2.
     */
    private static final String[] DENSE = {"densesteam", "densesuperheatedsteam", "densesupercriticalsteam"};
    private static IStructureDefinition<MTESingularityMachineBase> STRUCTURE_DEFINITION;

    public MTEDenseStateManipulator(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTEDenseStateManipulator(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEDenseStateManipulator(mName);
    }

    @Override
    public IStructureDefinition<MTESingularityMachineBase> getStructureDefinition() {
        if (STRUCTURE_DEFINITION == null) {
            STRUCTURE_DEFINITION = definition(SingularityHatchElement.SteamInput, HatchElement.InputBus,
                HatchElement.OutputHatch);
        }
        return STRUCTURE_DEFINITION;
    }

    @Override
    public void checkMachine(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors) {
        // Every one of these parts must be present; if any list is empty the structure is
        // rejected.
        if (!checkShell() || mSteamInputs.isEmpty() || mInputBusses.size() == 0 || mOutputHatches.size() == 0) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    /** Whether an input bus holds a critical steam entangled singularity. */
    public boolean hasSingularity() {
        for (MTEHatchInputBus bus : mInputBusses) {
            if (!bus.isValid()) continue;
            // Every slot of every valid bus is scanned, and the first match ends the search. The
            // item is only looked at, never removed.
            for (int slot = 0; slot < bus.func_70302_i_(); slot++) {
                if (GTSRItemList.CriticalSteamEntangledSingularity.isStackEqual(bus.func_70301_a(slot))) return true;
            }
        }
        return false;
    }

    @Override
    protected boolean workSecond(boolean allowed) {
        if (!allowed || !hasSingularity()) return false;
        boolean worked = false;
        for (MTEHatch hatch : getSteamInputHatches()) {
            if (!hatch.isValid()) continue;
            for (FluidStack steam : held(hatch)) {
                int grade = EntanglementInputs.kind(steam, false);
                // Grades outside 0 to 2, and dense fluids missing from the registry, are skipped
                // rather than treated as errors.
                if (grade < 0 || grade > 2 || FluidRegistry.getFluid(DENSE[grade]) == null) continue;
                // room starts as the full dense amount the held steam could make; for example,
                // 1,050 L of steam gives 10 L.
                FluidStack room = new FluidStack(FluidRegistry.getFluid(DENSE[grade]), steam.amount / DENSE_RATIO);
                int wanted = room.amount;
                // The add is simulated (false), and afterwards room.amount is read as the part
                // that did not fit. The difference from wanted is therefore what the hatches can
                // take.
                addOutputPartial(room, getOutputHatches(new FluidStack[] {room}), false);
                int fits = wanted - room.amount;
                if (fits <= 0) continue;
                // Steam is drained only for what fits, cast to long before multiplying. made is
                // the whole litres of dense fluid that the drained steam pays for.
                long made = drain(hatch, steam, (long) fits * DENSE_RATIO) / DENSE_RATIO;
                if (made <= 0) continue;
                addOutput(new FluidStack(FluidRegistry.getFluid(DENSE[grade]), (int) made));
                worked = true;
            }
        }
        // The result is true only when some hatch actually produced dense fluid this second.
        return worked;
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Dense State Manipulator")
            .addInfo("Turns steam grades into their dense grades, 100 L to 1 L, while a critical singularity is in the input bus")
            .beginStructureBlock(3, 3, 3, true)
            .addController("Front center")
            .addStructureInfo("Steam input hatch, input bus, output hatch: any casing")
            .toolTipFinisher();
    }
}
