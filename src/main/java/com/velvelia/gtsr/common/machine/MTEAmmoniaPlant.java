/*
 * Runs a heat-gated Haber recipe map. Between recipes, onPostTick raises mHeatLevel while the
 * plant is formed, enabled and burning one tick of gas and steam, and lowers it otherwise.
 * checkProcessing starts recipes only at operating heat with that tick's fuel on hand.
 * onRunningTick then burns the same fuel each tick of a recipe and stops the machine when it runs
 * short. The structure definition is built once and shared. mHeatLevel is the only state the class
 * adds, and it survives saving through NBT.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.api.compat.GTSRHatchFluidAccess;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMapBackend;
import gregtech.api.recipe.RecipeMapBuilder;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipeBuilder;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * Ammonia Plant: a Haber reactor that joins nitrogen and hydrogen into ammonia over a catalyst
 * (kept in an input bus, not used up; the better the catalyst, the faster). Natural gas and steam
 * keep it hot: each tick they are there ({@link #FUEL_PER_TICK} L of gas, {@link #STEAM_PER_TICK}
 * L of steam) {@code mHeatLevel} climbs by {@link #HEAT_PER_TICK} up to {@link #MAX_HEAT};
 * without them it sinks by as much. Recipes start at {@link #OPERATING_HEAT} and, while they run,
 * burn the same gas and steam each tick or stop.
 */
public class MTEAmmoniaPlant extends MTEGTSRMultiBlockBase<MTEAmmoniaPlant> {

    /**
     * The limits are one item input for the catalyst, no item output, two fluid inputs for
     * nitrogen and hydrogen, and one fluid output for ammonia.
     */
    public static final RecipeMap<RecipeMapBackend> RECIPE_MAP = RecipeMapBuilder.of("gtsr.recipe.ammoniaplant")
        .maxIO(1, 0, 2, 1)
        .build();

    private static final String MAIN = "main";
    /**
     * Together with the next two offsets, this places the controller '~' in the shape: column 1 of
     * row 3 in the first layer, at depth 0. checkPiece, buildPiece and survivalBuildPiece all use
     * the same three offsets, so what is built matches what is checked.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 3;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * This is the texture of casing block 2 at meta 0, the same block that fills every 'C'
     * position; hatches on the shell are retextured to it.
     */
    private static final int CASING_TEXTURE_ID = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);
    private static final int FUEL_PER_TICK = 10;
    private static final int STEAM_PER_TICK = 80;
    /**
     * Heat moves by this much per tick in either direction. A cold plant therefore needs 1,000
     * fuelled ticks to reach OPERATING_HEAT, burning 10,000 L of gas and 80,000 L of steam on the
     * way.
     */
    private static final int HEAT_PER_TICK = 10;
    private static final int OPERATING_HEAT = 10_000;
    private static final int MAX_HEAT = 20_000;
    /**
     * This is static and filled on the first getStructureDefinition call, so every plant reuses
     * one definition.
     */
    private static IStructureDefinition<MTEAmmoniaPlant> definition;

    /**
     * The heat stays within 0 to MAX_HEAT because every change is clamped by Math.min or Math.max.
     */
    public int mHeatLevel;

    public MTEAmmoniaPlant(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEAmmoniaPlant(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // The new entity carries only the name, so its heat starts at 0 until loadNBTData runs.
        return new MTEAmmoniaPlant(mName);
    }

    /**
     * 1,000 L of nitrogen and 3,000 L of hydrogen make 2,000 L of ammonia: in 400 ticks over
     * nickel, down to 40 over the quantum catalyst.
     */
    public static void registerRecipes() {
        // catalysts and durations are parallel arrays: entry i of one pairs with entry i of the
        // other, so both must keep the same length.
        GTSRItemList[] catalysts = { GTSRItemList.AmmoniaCatalystNickel, GTSRItemList.AmmoniaCatalystFeCo,
            GTSRItemList.AmmoniaCatalystRuthenium, GTSRItemList.AmmoniaCatalystOsmium,
            GTSRItemList.AmmoniaCatalystPlatinum, GTSRItemList.AmmoniaCatalystUranium,
            GTSRItemList.AmmoniaCatalystQuantum };
        int[] durations = { 400, 320, 240, 200, 160, 100, 40 };
        for (int i = 0; i < catalysts.length; i++) {
            // Each recipe draws no EU (eut 0). It is added to RECIPE_MAP only when the builder
            // yields a recipe.
            GTRecipeBuilder.builder()
                .itemInputsUnsafe(catalysts[i].get(0))
                .fluidInputs(Materials.Nitrogen.getGas(1000L), Materials.Hydrogen.getGas(3000L))
                .fluidOutputs(Materials.Ammonia.getGas(2000L))
                .duration(durations[i])
                .eut(0)
                .build()
                .ifPresent(RECIPE_MAP::add);
        }
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RECIPE_MAP;
    }

    @Override
    public IStructureDefinition<MTEAmmoniaPlant> getStructureDefinition() {
        if (definition == null) {
            // The structure is three layers of four rows by three. The two 'P' blocks are interior
            // casings (meta 13). Each 'C' tries, in order, a hatch, then a redstone hatch, then a
            // plain casing. At least one input hatch, output hatch and input bus are needed;
            // output buses are optional.
            definition = StructureDefinition.<MTEAmmoniaPlant>builder()
                .addShape(MAIN, new String[][] {
                    { "CCC", "CCC", "CCC", "C~C" },
                    { "CCC", "CPC", "CPC", "CCC" },
                    { "CCC", "CCC", "CCC", "CCC" } })
                .addElement(
                    'C',
                    ofChain(
                        buildHatchAdder(MTEAmmoniaPlant.class)
                            .atLeast(HatchElement.InputHatch, HatchElement.OutputHatch, HatchElement.InputBus)
                            .anyOf(HatchElement.OutputBus)
                            .casingIndex(CASING_TEXTURE_ID)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(CASING_TEXTURE_ID),
                        ofBlock(GregTechAPI.sBlockCasings2, 0)))
                .addElement('P', ofBlock(GregTechAPI.sBlockCasings2, 13))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // A matching shape with no input hatch still fails, because fuel and steam are read only
        // from mInputHatches.
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET) || mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    /** Whether the gas and steam of one tick are there. */
    private boolean hasMaintainInputs() {
        // This checks without draining. Each fluid is summed over all input hatches, so the gas
        // and the steam may sit in different hatches.
        return GTSRHatchFluidAccess.hasEnoughAcross(mInputHatches, Materials.NatruralGas.getGas(FUEL_PER_TICK))
            && GTSRHatchFluidAccess.hasEnoughAcross(mInputHatches, GTModHandler.getSteam(STEAM_PER_TICK));
    }

    /** Burns one tick's gas and steam; nothing when either is short. */
    private boolean consumeFuelAndSteam() {
        FluidStack fuel = Materials.NatruralGas.getGas(FUEL_PER_TICK);
        FluidStack steam = GTModHandler.getSteam(STEAM_PER_TICK);
        // Both fluids are checked before any is drained, so a tick short of either one takes
        // nothing at all.
        if (!GTSRHatchFluidAccess.hasEnoughAcross(mInputHatches, fuel)
            || !GTSRHatchFluidAccess.hasEnoughAcross(mInputHatches, steam)) return false;
        // The non-short-circuit & drains the steam even when the gas depletion reports less than
        // asked. The result is true only when both reached their full amounts.
        return GTSRHatchFluidAccess.depleteFluidAcross(mInputHatches, fuel) >= FUEL_PER_TICK
            & GTSRHatchFluidAccess.depleteFluidAcross(mInputHatches, steam) >= STEAM_PER_TICK;
    }

    @Override
    public CheckRecipeResult checkProcessing() {
        // A recipe lookup happens only at 10,000 heat or more. For example, at 9,990 heat one more
        // fuelled idle tick is needed before this passes.
        if (mHeatLevel < OPERATING_HEAT || !hasMaintainInputs()) return CheckRecipeResultRegistry.NO_RECIPE;
        return super.checkProcessing();
    }

    @Override
    public boolean onRunningTick(ItemStack aStack) {
        if (!consumeFuelAndSteam()) {
            // Running short of gas or steam mid-recipe ends the recipe with the POWER_LOSS reason.
            stopMachine(ShutDownReasonRegistry.POWER_LOSS);
            return false;
        }
        // Heat also keeps rising while recipes run, capped at 20,000.
        mHeatLevel = Math.min(MAX_HEAT, mHeatLevel + HEAT_PER_TICK);
        return super.onRunningTick(aStack);
    }

    /** Between recipes the burner heats the plant while it is formed and enabled. */
    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Nothing happens on the client. Nothing happens while a recipe is active
        // (mMaxProgresstime > 0), because onRunningTick burns the fuel and raises the heat then;
        // without this return, each running tick would burn twice.
        if (!aBaseMetaTileEntity.isServerSide() || mMaxProgresstime > 0) return;
        // The && short-circuits, so an unformed or disabled plant burns no fuel and only cools.
        if (mMachine && aBaseMetaTileEntity.isAllowedToWork() && consumeFuelAndSteam()) {
            mHeatLevel = Math.min(MAX_HEAT, mHeatLevel + HEAT_PER_TICK);
        } else {
            mHeatLevel = Math.max(0, mHeatLevel - HEAT_PER_TICK);
        }
    }

    public void updateAllHatchTextures() {
        // Input hatches, output hatches, input buses and output buses are gathered into one list
        // so a single loop can retexture them all.
        List<MTEHatch> hatches = new ArrayList<>(mInputHatches);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputBusses);
        for (MTEHatch hatch : hatches) hatch.updateTexture(CASING_TEXTURE_ID);
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // The heat is stored under "mHeatLevel". A tag without that key loads as 0, which means a
        // cold plant.
        aNBT.func_74768_a("mHeatLevel", mHeatLevel);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        mHeatLevel = aNBT.func_74762_e("mHeatLevel");
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        // The 10 L/t and 80 L/t quoted in this text match FUEL_PER_TICK and STEAM_PER_TICK, so it
        // must be edited alongside those constants.
        return new MultiblockTooltipBuilder().addMachineType("Chemical Reactor")
            .addInfo("Nitrogen and hydrogen into ammonia over a catalyst from its input bus")
            .addInfo("Burns 10 L/t of natural gas and 80 L/t of steam to reach and hold 10,000 heat")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
