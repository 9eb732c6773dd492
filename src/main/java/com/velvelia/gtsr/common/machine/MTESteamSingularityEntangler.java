/*
 * Configures the singularity machine base for steam. It supplies a shell definition that takes
 * steam input hatches and output buses, and a structure check that requires both. workSecond hands
 * every second of work to the base's entanglementSecond, and entanglementProduct supplies the item
 * that comes out.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.item.ItemStack;

/**
 * Entangles steam into a steam entangled singularity: steam, superheated or supercritical steam
 * heats the singularity, pyrotheum drives it past its limit and cryotheum calms it; at 100 % heat
 * one singularity goes to the output bus.
 */
public class MTESteamSingularityEntangler extends MTESingularityMachineBase {

    /**
     * Typed to the base class and built once for every instance of this machine.
     */
    private static IStructureDefinition<MTESingularityMachineBase> STRUCTURE_DEFINITION;

    public MTESteamSingularityEntangler(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTESteamSingularityEntangler(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTESteamSingularityEntangler(mName);
    }

    @Override
    public IStructureDefinition<MTESingularityMachineBase> getStructureDefinition() {
        if (STRUCTURE_DEFINITION == null) {
            // Steam input hatches and output buses are the hatch kinds the shell accepts.
            STRUCTURE_DEFINITION = definition(SingularityHatchElement.SteamInput, HatchElement.OutputBus);
        }
        return STRUCTURE_DEFINITION;
    }

    @Override
    public void checkMachine(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors) {
        // Needs the shell plus at least one steam input and one output bus; all three failures
        // report the same error.
        if (!checkShell() || mSteamInputs.isEmpty() || mOutputBusses.size() == 0) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Hatch textures are updated only when the check succeeds.
        updateAllHatchTextures();
    }

    @Override
    public boolean hasEntanglementTerminal() {
        return true;
    }

    @Override
    protected ItemStack entanglementProduct() {
        // A new one-item stack on each call, so the caller gets its own stack rather than a shared
        // one.
        return GTSRItemList.SteamEntangledSingularity.get(1);
    }

    @Override
    protected boolean workSecond(boolean allowed) {
        // allowed is passed through unchanged, and the result is whatever entanglementSecond
        // returns.
        return entanglementSecond(allowed);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Steam Singularity Entangler")
            .addInfo("Heats a singularity with steam; at 100% heat one steam entangled singularity is made")
            .beginStructureBlock(3, 3, 3, true)
            .addController("Front center")
            .addStructureInfo("Steam input hatch, output bus: any casing")
            .toolTipFinisher();
    }
}
