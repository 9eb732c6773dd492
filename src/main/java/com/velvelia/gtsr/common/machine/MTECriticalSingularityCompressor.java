/*
 * Runs the critical form of the steam entanglement process on the shared singularity-machine
 * shell. The structure is the base's definition with steam input hatches and output buses, cached
 * once for this class. checkMachine needs the shell plus at least one of each. The two overridden
 * flags mark the machine as an entanglement terminal in its critical state. Each work second is
 * handed to the base's entanglementSecond, which makes entanglementProduct.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.gui.MTECriticalSingularityCompressorGui;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;

import java.util.List;

import net.minecraft.item.ItemStack;

/**
 * Compresses dense steam into a critical steam entangled singularity: the critical state of the
 * entangler, heated by dense steam grades, in which instability tears the singularity (mended by
 * molten space) and the tear speeds the heat up.
 */
public class MTECriticalSingularityCompressor extends MTESingularityMachineBase {

    /**
     * This is static per subclass, so this machine caches its own definition apart from other
     * singularity machines.
     */
    private static IStructureDefinition<MTESingularityMachineBase> STRUCTURE_DEFINITION;

    public MTECriticalSingularityCompressor(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTECriticalSingularityCompressor(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTECriticalSingularityCompressor(mName);
    }

    @Override
    public IStructureDefinition<MTESingularityMachineBase> getStructureDefinition() {
        if (STRUCTURE_DEFINITION == null) {
            STRUCTURE_DEFINITION = definition(SingularityHatchElement.SteamInput, HatchElement.OutputBus);
        }
        return STRUCTURE_DEFINITION;
    }

    @Override
    public void checkMachine(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors) {
        // Forming needs the shell, at least one steam input and at least one output bus for the
        // finished singularity.
        if (!checkShell() || mSteamInputs.isEmpty() || mOutputBusses.size() == 0) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    @Override
    public boolean hasEntanglementTerminal() {
        // The base reads these two flags; returning true to both selects the critical entanglement
        // behaviour.
        return true;
    }

    @Override
    public boolean isCriticalEntanglement() {
        return true;
    }

    @Override
    protected ItemStack entanglementProduct() {
        // A new one-item stack is made on every call, so each product is its own stack.
        return GTSRItemList.CriticalSteamEntangledSingularity.get(1);
    }

    @Override
    protected boolean workSecond(boolean allowed) {
        // The allowed flag passes straight through; the base's entanglement step does the heating
        // and the making.
        return entanglementSecond(allowed);
    }

    @Override
    protected MTEMultiBlockBaseGui<?> getGui() {
        // The GUI is this machine's own screen, in place of the base multiblock GUI.
        return new MTECriticalSingularityCompressorGui(this);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Critical Singularity Compressor")
            .addInfo("Heats a singularity with dense steam; at 100% heat one critical steam entangled singularity is made")
            .beginStructureBlock(3, 3, 3, true)
            .addController("Front center")
            .addStructureInfo("Steam input hatch, output bus: any casing")
            .toolTipFinisher();
    }
}
