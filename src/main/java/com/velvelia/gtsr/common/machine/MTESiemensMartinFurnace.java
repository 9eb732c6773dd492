/*
 * Runs GT's blast furnace recipes as a steam-heated multiblock. On every server tick, onPostTick
 * burns superheated steam to raise mFurnaceTemperature, or lets it decay. checkProcessing picks
 * the first enabled recipe whose heat, power, inputs, steam and air are all available, and
 * onRunningTick pays each tick of that recipe in steam and air. Steam is drawn from a combined
 * pool of plain input hatches and pressure steam hatches, which the hatch adders route into
 * mPressureSteamInputs; air comes only from plain input hatches. The structure is generated once
 * from FOOTPRINT through cell, and the temperature survives reloads through NBT.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.MTEHatchPressureSteamInput;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.IGTHatchAdder;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * Siemens-Martin Furnace: an open-hearth furnace that runs GT's blast furnace recipes on
 * superheated steam. Burning {@link #HEATING_STEAM} litres of superheated steam a tick heats it
 * by 0.001 (thousands of kelvin) a tick up to {@link #MAX_TEMPERATURE}; without steam it cools by
 * 0.0005 a tick. A recipe runs when the furnace is as hot as the recipe's heat, burning one litre
 * of superheated steam per EU/t and blowing a quarter as much air through the melt. Its hearth
 * sits on the regenerator bed of steel fireboxes its work effects light; the chimney rises
 * sixteen blocks.
 */
public class MTESiemensMartinFurnace extends MTEGTSRMultiBlockBase<MTESiemensMartinFurnace>
    implements MachineVisualHost {

    private static final String MAIN = "main";
    /**
     * The controller sits at column 7, row 16 (the wall layer) and slice 3 of the generated shape.
     * cell puts '~' exactly there, so these constants and cell must agree.
     */
    private static final int HORIZONTAL_OFF_SET = 7;
    private static final int VERTICAL_OFF_SET = 16;
    private static final int DEPTH_OFF_SET = 3;
    /**
     * Litres burned each tick by the burner in onPostTick, whether or not a recipe is running.
     */
    private static final int HEATING_STEAM = 32;
    /**
     * Temperature is kept in thousands of kelvin, so 2.0 is compared with recipe heat as 2000.
     * Heating at 0.001 a tick reaches it from cold in 2000 ticks; cooling at 0.0005 a tick takes
     * 4000 ticks to get back to zero.
     */
    private static final double MAX_TEMPERATURE = 2.0D;
    /**
     * checkProcessing skips any recipe whose EU/t is above this.
     */
    private static final int MAX_POWER = 128;
    /** The hearth's footprint, rows front to back (c), columns left to right (a). */
    private static final String[] FOOTPRINT = { "  X           ", " XXX          ", "XXXXX         ",
        "XXXXX XXX     ", "XXXXXXXXXX X  ", "XXXXXXXXXXXXX ", "XXXXXXXXXXXXXX", "XXXXXXXXXXXXX ",
        "XXXXXXXXXX X  ", "XXXXX XXX     ", " XXX          ", "  X           " };
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("siemens_martin_furnace", -7.5, -2.5, -3.5, 6.5, 17.5, 8.5);
    private static IStructureDefinition<MTESiemensMartinFurnace> definition;

    /**
     * Current heat. It is raised or lowered once per server tick in onPostTick, read by
     * checkProcessing, and saved under the same name in NBT.
     */
    public double mFurnaceTemperature;
    /**
     * Pressure steam hatches found during the structure check. clearHatches empties it, and the
     * PressureSteamInput element reports its size as its count.
     */
    private final List<MTEHatchPressureSteamInput> mPressureSteamInputs = new ArrayList<>();

    public MTESiemensMartinFurnace(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTESiemensMartinFurnace(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTESiemensMartinFurnace(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public RecipeMap<?> getRecipeMap() {
        return RecipeMaps.blastFurnaceRecipes;
    }

    /**
     * Hatch elements for this furnace. Each one names the hatch class it matches, the method that
     * registers such a hatch, and the list whose size gives how many were registered.
     */
    public enum SiemensMartinHatchElement implements IHatchElement<MTESiemensMartinFurnace> {

        InputBus(MTEHatchInputBus.class) {
            @Override
            public IGTHatchAdder<? super MTESiemensMartinFurnace> adder() {
                return MTEMultiBlockBase::addInputBusToMachineList;
            }

            @Override
            public long count(MTESiemensMartinFurnace machine) {
                return machine.mInputBusses.size();
            }
        },
        OutputBus(MTEHatchOutputBus.class) {
            @Override
            public IGTHatchAdder<? super MTESiemensMartinFurnace> adder() {
                return MTEMultiBlockBase::addOutputBusToMachineList;
            }

            @Override
            public long count(MTESiemensMartinFurnace machine) {
                return machine.mOutputBusses.size();
            }
        },
        /** Air, and superheated steam from plain input hatches. */
        InputHatch(MTEHatchInput.class) {
            @Override
            public IGTHatchAdder<? super MTESiemensMartinFurnace> adder() {
                // Goes through this class's override, so a pressure steam hatch in an input-hatch
                // position lands in mPressureSteamInputs rather than mInputHatches.
                return MTESiemensMartinFurnace::addInputHatchToMachineList;
            }

            @Override
            public long count(MTESiemensMartinFurnace machine) {
                return machine.mInputHatches.size();
            }
        },
        PressureSteamInput(MTEHatchPressureSteamInput.class) {
            @Override
            public IGTHatchAdder<? super MTESiemensMartinFurnace> adder() {
                return MTESiemensMartinFurnace::addPressureSteamToMachineList;
            }

            @Override
            public long count(MTESiemensMartinFurnace machine) {
                return machine.mPressureSteamInputs.size();
            }
        };

        private final Class<? extends IMetaTileEntity> hatch;

        SiemensMartinHatchElement(Class<? extends IMetaTileEntity> hatch) {
            this.hatch = hatch;
        }

        @Override
        public List<? extends Class<? extends IMetaTileEntity>> mteClasses() {
            return Collections.singletonList(hatch);
        }
    }

    @Override
    public IStructureDefinition<MTESiemensMartinFurnace> getStructureDefinition() {
        if (definition == null) {
            // The generated shape has one slice c per footprint row (12 in all). Each slice has 19
            // rows b, from the top (b 0) to the bottom (b 18), and each row has one character per
            // footprint column (14).
            String[][] shape = new String[FOOTPRINT.length][19];
            for (int c = 0; c < FOOTPRINT.length; c++) {
                for (int b = 0; b < 19; b++) {
                    StringBuilder row = new StringBuilder();
                    for (int a = 0; a < FOOTPRINT[c].length(); a++) row.append(cell(a, b, c));
                    shape[c][b] = row.toString();
                }
            }
            // C takes buses, input hatches, pressure steam hatches or a redstone hatch, all
            // textured as steel casing, and otherwise the plain casing. K is the same casing but
            // allows no hatches and is used for the chimney. F is the firebox block under the
            // whole footprint.
            definition = StructureDefinition.<MTESiemensMartinFurnace>builder()
                .addShape(MAIN, shape)
                .addElement(
                    'C',
                    ofChain(
                        buildHatchAdder(MTESiemensMartinFurnace.class)
                            .atLeast(SiemensMartinHatchElement.InputBus, SiemensMartinHatchElement.OutputBus,
                                SiemensMartinHatchElement.InputHatch)
                            .anyOf(SiemensMartinHatchElement.PressureSteamInput)
                            .casingIndex(SteamCasings.STEEL_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.STEEL_TEXTURE),
                        ofBlock(GregTechAPI.sBlockCasings2, 0)))
                .addElement('K', ofBlock(GregTechAPI.sBlockCasings2, 0))
                .addElement('F', ofBlock(GregTechAPI.sBlockCasings3, 14))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    /**
     * True only for a footprint cell marked X. Any coordinate outside the footprint's rows or
     * columns counts as outside, so neighbour checks at the edges need no special case.
     */
    private static boolean inside(int a, int c) {
        return c >= 0 && c < FOOTPRINT.length && a >= 0 && a < FOOTPRINT[c].length() && FOOTPRINT[c].charAt(a) == 'X';
    }

    /**
     * Over the footprint: fireboxes (b 18), the hearth (b 17), the walls round the melt with the
     * controller in the front one (b 16), the roof (b 15); the chimney stands behind the
     * controller (b 1 to 14), its mouth (b 0) open for its smoke.
     */
    private static char cell(int a, int b, int c) {
        // Above the roof only one column is filled, at column 7 and slice 6, three slices behind
        // the controller. It is air at b 0 and chimney casing from b 1 to 14; every other cell up
        // there is unchecked.
        if (b < 15) return a == HORIZONTAL_OFF_SET && c == DEPTH_OFF_SET + 3 ? b == 0 ? 'A' : 'K' : ' ';
        if (!inside(a, c)) return ' ';
        if (b == 18) return 'F';
        if (b == 16) {
            if (a == HORIZONTAL_OFF_SET && c == DEPTH_OFF_SET) return '~';
            // A wall is any footprint cell with a side neighbour outside the footprint. For
            // example, the controller cell (7, 3) has (7, 2) outside, because row 2 ends at column
            // 4, so it is a wall. The cell (7, 6) has all four neighbours inside, so it is air,
            // and the chimney rises above it through the roof.
            boolean wall = !inside(a - 1, c) || !inside(a + 1, c) || !inside(a, c - 1) || !inside(a, c + 1);
            return wall ? 'C' : 'A';
        }
        // Rows 15 and 17, the roof and the hearth, are solid C across the whole footprint.
        return 'C';
    }

    public boolean addPressureSteamToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Rejects anything but a pressure steam hatch. An accepted hatch takes the casing texture
        // before it is added, and the method returns the list add's result.
        if (aTileEntity == null || !(aTileEntity.getMetaTileEntity() instanceof MTEHatchPressureSteamInput hatch)) {
            return false;
        }
        hatch.updateTexture(aBaseCasingIndex);
        return mPressureSteamInputs.add(hatch);
    }

    /** Pressure steam hatches set where input hatches go join the pressure steam inputs. */
    @Override
    public boolean addInputHatchToMachineList(IGregTechTileEntity aTileEntity, int aBaseCasingIndex) {
        // Checked before the base method, so a pressure steam hatch goes to the pressure steam
        // inputs instead of the plain input hatches.
        if (aTileEntity != null && aTileEntity.getMetaTileEntity() instanceof MTEHatchPressureSteamInput) {
            return addPressureSteamToMachineList(aTileEntity, aBaseCasingIndex);
        }
        return super.addInputHatchToMachineList(aTileEntity, aBaseCasingIndex);
    }

    @Override
    public void clearHatches() {
        // The pressure list belongs to this class, so it must be emptied along with the base
        // lists; otherwise each re-check would add the same hatches again.
        super.clearHatches();
        mPressureSteamInputs.clear();
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Besides the shape, at least one steam source of either kind is required. Hatch textures
        // are only refreshed once the check passes.
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)
            || mPressureSteamInputs.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateHatchTexture();
    }

    private List<MTEHatch> steamSources() {
        // A new combined list of plain input hatches and pressure steam hatches, built on every
        // call so it always matches the current hatch lists.
        List<MTEHatch> sources = new ArrayList<>(mInputHatches);
        sources.addAll(mPressureSteamInputs);
        return sources;
    }

    public boolean hasEnoughSuperheatedSteam(int aProcessingPower) {
        // Zero or negative power needs no steam. Otherwise, the superheated steam stored across
        // all sources must reach the power, at one litre per EU/t.
        return aProcessingPower <= 0
            || stored(steamSources(), GTModHandler.getSuperHeatedSteam(1L)) >= aProcessingPower;
    }

    public boolean consumeSuperheatedSteam(int aProcessingPower) {
        if (aProcessingPower <= 0) return true;
        // The total is checked first, so nothing is drained when the sources cannot cover the
        // whole amount. Success then requires the drain to return at least the requested litres.
        if (!hasEnoughSuperheatedSteam(aProcessingPower)) return false;
        return drain(steamSources(), GTModHandler.getSuperHeatedSteam(1L), aProcessingPower) >= aProcessingPower;
    }

    private static int airFor(long power) {
        // A quarter of the EU/t in litres of air, rounded down but never below 1. For example, 30
        // EU/t needs 7 L and 3 EU/t needs 1 L.
        return (int) Math.max(1L, power / 4);
    }

    /**
     * The first blast furnace recipe the furnace is hot enough for, within its power, whose inputs
     * (and the air and steam for its first tick) are there and whose outputs fit.
     */
    @Override
    public CheckRecipeResult checkProcessing() {
        // Snapshots of the stored inputs, matched without consuming them (isRecipeInputEqual with
        // false). The real inputs are depleted only after a recipe passes every test.
        ItemStack[] items = getStoredInputs().toArray(new ItemStack[0]);
        FluidStack[] fluids = getStoredFluids().toArray(new FluidStack[0]);
        // Stays NO_RECIPE unless some recipe passes every test except the output test, which
        // changes it to ITEM_OUTPUT_FULL. The map is scanned in its own order and the first full
        // match wins.
        CheckRecipeResult result = CheckRecipeResultRegistry.NO_RECIPE;
        for (GTRecipe recipe : getRecipeMap().getAllRecipes()) {
            if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mEUt > MAX_POWER) continue;
            // mSpecialValue is the recipe's heat, compared in kelvin: an 1800 K recipe needs
            // mFurnaceTemperature of at least 1.8.
            if (recipe.mSpecialValue > mFurnaceTemperature * 1000.0D) continue;
            if (!recipe.isRecipeInputEqual(false, fluids, items)) continue;
            // Only the first tick's steam and air are checked here; onRunningTick pays the later
            // ticks, or stops the machine.
            if (!hasEnoughSuperheatedSteam((int) recipe.mEUt)
                || stored(mInputHatches, Materials.Air.getGas(1L)) < airFor(recipe.mEUt)) continue;
            if (!canOutputAll(recipe.mOutputs, recipe.mFluidOutputs)) {
                result = CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
                continue;
            }
            for (ItemStack input : recipe.mInputs) if (input != null && input.field_77994_a > 0) depleteInput(input);
            for (FluidStack input : recipe.mFluidInputs) if (input != null && input.amount > 0) depleteInput(input);
            // Output arrays are built fresh, so the recipe's own arrays are never stored as the
            // machine's outputs.
            mOutputItems = copies(recipe.mOutputs);
            mOutputFluids = copies(recipe.mFluidOutputs);
            mMaxProgresstime = Math.max(1, recipe.mDuration);
            mProgresstime = 0;
            // Efficiency is full from the start, and mEUt is stored negative as consumption.
            // onRunningTick negates it back to get the steam it burns.
            mEfficiency = 10000;
            mEfficiencyIncrease = 10000;
            mEUt = (int) -recipe.mEUt;
            return CheckRecipeResultRegistry.SUCCESSFUL;
        }
        return result;
    }

    private static ItemStack[] copies(ItemStack[] stacks) {
        ItemStack[] copies = new ItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) copies[i] = stacks[i] == null ? null : stacks[i].func_77946_l();
        return copies;
    }

    private static FluidStack[] copies(FluidStack[] stacks) {
        FluidStack[] copies = new FluidStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) copies[i] = stacks[i] == null ? null : stacks[i].copy();
        return copies;
    }

    /** The recipe's EU/t is paid in superheated steam, with air blown through. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        // Each tick burns one litre of superheated steam per EU/t and a quarter as much air. If
        // either falls short, the machine stops with POWER_LOSS.
        int power = -mEUt;
        if (!consumeSuperheatedSteam(power) || drain(mInputHatches, Materials.Air.getGas(1L), airFor(power)) < airFor(power)) {
            stopMachine(ShutDownReasonRegistry.POWER_LOSS);
            return false;
        }
        return true;
    }

    /** The furnace's own burner keeps it hot, burning steam whenever it is formed and enabled. */
    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Heating and cooling run only on the server side.
        if (!aBaseMetaTileEntity.isServerSide()) return;
        // The burner draws on the same steam sources as the recipe, so holding heat while running
        // a 100 EU/t recipe takes 132 L a tick. An unformed, disabled or starved furnace cools
        // instead, and the temperature stops at 0.
        if (mMachine && aBaseMetaTileEntity.isAllowedToWork() && consumeSuperheatedSteam(HEATING_STEAM)) {
            mFurnaceTemperature = Math.min(MAX_TEMPERATURE, mFurnaceTemperature + 0.001D);
        } else {
            mFurnaceTemperature = Math.max(0.0D, mFurnaceTemperature - 0.0005D);
        }
    }

    protected int getCasingTextureID() {
        return SteamCasings.STEEL_TEXTURE;
    }

    public void updateHatchTexture() {
        // Every hatch kind the machine holds, including output hatches, is given the steel casing
        // texture.
        List<MTEHatch> hatches = new ArrayList<>(steamSources());
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputBusses);
        hatches.addAll(mOutputHatches);
        for (MTEHatch hatch : hatches) hatch.updateTexture(getCasingTextureID());
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // Saved so the furnace keeps its heat across reloads instead of starting again from 0.
        aNBT.func_74780_a("mFurnaceTemperature", mFurnaceTemperature);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        mFurnaceTemperature = aNBT.func_74769_h("mFurnaceTemperature");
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
        return new MultiblockTooltipBuilder().addMachineType("Blast Furnace")
            .addInfo("Runs blast furnace recipes up to 128 EU/t on superheated steam, 1 L per EU")
            .addInfo("Heats to 2,000 K burning 32 L/t of superheated steam; needs the recipe's heat")
            .addInfo("Blows air through the melt: a quarter litre per EU")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
