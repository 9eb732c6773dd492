/*
 * Runs furnace recipes on the steam multiblock base. checkMachine matches the fixed shape and then
 * retextures every hatch to the casing texture of the tier that the structure check recorded in
 * mCasingTier. Recipe handling, steam use and the tier speed-up all come from the base and its
 * recipe map. The structure definition is built once and shared by every instance.
 */
package com.velvelia.gtsr.common.machine;

import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.machine.base.MTEGTSRSteamMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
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
 * Large Steam Furnace: smelts furnace recipes on steam over a three-by-three-by-three firebox
 * block behind and above its controller (the fireboxes its work effects light), steel twice as
 * fast as bronze.
 */
public class MTELargeSteamFurnace extends MTEGTSRSteamMultiBlockBase<MTELargeSteamFurnace>
    implements MachineVisualHost {

    /**
     * The controller '~' stands in the first slice, column 1 of its last row, which is what these
     * three offsets name.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 3;
    private static final int DEPTH_OFF_SET = 0;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("large_steam_furnace", -1.5, -0.5, -0.5, 1.5, 3.5, 3.5);
    /**
     * Static and built on first request, then reused by every instance.
     */
    private static IStructureDefinition<MTELargeSteamFurnace> definition;

    public MTELargeSteamFurnace(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTELargeSteamFurnace(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTELargeSteamFurnace(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RecipeMaps.furnaceRecipes;
    }

    @Override
    public IStructureDefinition<MTELargeSteamFurnace> getStructureDefinition() {
        // The first slice is the front wall of casings with the controller. The three slices
        // behind it hold fireboxes in their first three rows over a row of casings.
        if (definition == null) {
            definition = StructureDefinition.<MTELargeSteamFurnace>builder()
                .addShape(MAIN, new String[][] {
                    { "CCC", "CCC", "CCC", "C~C" },
                    { "FFF", "FFF", "FFF", "CCC" },
                    { "FFF", "FFF", "FFF", "CCC" },
                    { "FFF", "FFF", "FFF", "CCC" } })
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTELargeSteamFurnace.class)
                        .atLeast(HatchElement.InputBus, HatchElement.OutputBus)
                        .anyOf(GTSRHatchElement.SteamInputBus, GTSRHatchElement.SteamOutputBus,
                            HatchElement.InputHatch, GTSRHatchElement.SteamInputHatch,
                            GTSRHatchElement.PressureSteamInputHatch, GTSRHatchElement.SteamCoolingHatch,
                            GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('F', tiered(SteamCasings.FIREBOXES))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // A formed furnace also needs somewhere to take steam from, either a steam input fluid
        // registered by the base or an input hatch, or it reports a structure error.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Retexturing only follows a passed check, so the tier used is the one just found.
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        // The texture follows the current casing tier, so steel and bronze builds show their own
        // casing on their hatches.
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    @Override
    protected int[] mainOffsets() {
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Furnace")
            .addInfo("Smelts on steam; steel casings and fireboxes smelt twice as fast")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
