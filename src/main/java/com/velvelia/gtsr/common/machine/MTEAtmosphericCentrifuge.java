/*
 * Runs GT's centrifuge recipes on a steam multiblock whose shape comes from a shared machine
 * visual rather than from local strings. The offsets and the count of shell positions are read
 * from that visual once, at class load. The visual's layers are used for both the "main" and
 * "motion" shapes, so the check and the animated shell describe the same blocks. checkMachine
 * accepts the build only with a steam or fluid input and enough plain casings. Hatches are then
 * retextured to match the casing tier.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.transpose;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.machine.base.MTEGTSRSteamMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.structure.GTSRStructureUtility;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.List;

import net.minecraft.item.ItemStack;

/**
 * Atmospheric Centrifuge: runs GT's centrifuge recipes on steam (those that split air come in
 * through a mega air input hatch), steel twice as fast as bronze. Its shell is the
 * {@code atmospheric_centrifuge} machine visual, the same shape as "main" and "motion": the drum
 * turns between four corner posts, open where its turn sweeps; the shell needs
 * {@link GTSRStructureUtility#minimumCasings} casings besides its hatches.
 */
public class MTEAtmosphericCentrifuge extends MTEGTSRSteamMultiBlockBase<MTEAtmosphericCentrifuge>
    implements MachineVisualHost {

    /**
     * The visual is looked up by name when the class loads, so the offsets and counts below are
     * fixed from then on.
     */
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition.get("atmospheric_centrifuge");
    private static final int HORIZONTAL_OFF_SET = VISUAL.offset(0);
    private static final int VERTICAL_OFF_SET = VISUAL.offset(1);
    private static final int DEPTH_OFF_SET = VISUAL.offset(2);
    /**
     * This counts the 'C' cells in the visual's shape, that is, every position that may hold
     * either a hatch or a casing. It is the basis for the minimum-casing rule in checkMachine.
     */
    private static final int SHELL_POSITIONS = VISUAL.countToken('C');
    private static IStructureDefinition<MTEAtmosphericCentrifuge> definition;

    public MTEAtmosphericCentrifuge(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEAtmosphericCentrifuge(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEAtmosphericCentrifuge(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RecipeMaps.centrifugeRecipes;
    }

    @Override
    public IStructureDefinition<MTEAtmosphericCentrifuge> getStructureDefinition() {
        // The definition is built on the first call and is then shared by every instance.
        if (definition == null) {
            // The visual's layers are transposed into the arrangement addShape takes. The one
            // array then serves both shapes.
            String[][] shape = transpose(VISUAL.shapeLayers());
            definition = StructureDefinition.<MTEAtmosphericCentrifuge>builder()
                .addShape(MAIN, shape)
                .addShape("motion", shape)
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTEAtmosphericCentrifuge.class)
                        .atLeast(HatchElement.InputHatch)
                        .anyOf(HatchElement.OutputHatch, HatchElement.InputBus, HatchElement.OutputBus,
                            GTSRHatchElement.SteamInputBus, GTSRHatchElement.SteamOutputBus,
                            GTSRHatchElement.SteamInputHatch, GTSRHatchElement.PressureSteamInputHatch,
                            GTSRHatchElement.SteamCoolingHatch, GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('S', tiered(SteamCasings.PIPES))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Because && binds tighter than ||, this fails when the shape is wrong, when there is
        // neither a steam input nor an input hatch, or when the casing count is below the minimum
        // for SHELL_POSITIONS.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()
            || mCasingAmount < GTSRStructureUtility.minimumCasings(SHELL_POSITIONS)) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        // The texture follows mCasingTier, so hatches take the look of whichever casing tier was
        // built.
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    @Override
    protected int[] mainOffsets() {
        // These are the offsets the base class asks for. They are built fresh on each call from
        // the visual's values, so they always agree with the shape.
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Centrifuge")
            .addInfo("Runs centrifuge recipes on steam; splits air from a mega air input hatch")
            .addInfo("Steel casings run recipes twice as fast")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
