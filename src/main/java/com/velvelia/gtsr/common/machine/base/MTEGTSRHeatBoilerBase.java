/*
 * Base class for heat boilers: the subclass sets mHeat and calls boilCycle to start each
 * one-second cycle and boil to make steam. checkMachine resets the casing tier and checks piece
 * "main" at the subclass's offsets. The casing element records the tier it finds in mCasingTier,
 * which boil then uses to scale output. Water is charged through a running debt, steamOwed, which
 * NBT saves.
 */
package com.velvelia.gtsr.common.machine.base;

import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTModHandler;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The heat boilers (the geothermal boiler, the solar array): a seven-by-seven shell of steam casings
 * (piece "main", one tier on the "casing" channel) whose {@code mHeat} boils water (or distilled
 * water) into steam, paying one litre of water for every {@link #STEAM_PER_WATER} litres of steam
 * as they add up.
 */
public abstract class MTEGTSRHeatBoilerBase<T extends MTEGTSRHeatBoilerBase<T>> extends MTEGTSRMultiBlockBase<T> {

    protected static final String MAIN = "main";
    /**
     * Steam litres per litre of water, used for both charging and refunding in boil.
     */
    private static final int STEAM_PER_WATER = 160;

    /**
     * -1 means no casing has been matched yet; every structure check resets it.
     */
    public int mCasingTier = -1;
    public double mHeat;
    /**
     * Steam already made but not yet paid for in water; after a fully paid boil it is always below
     * 160.
     */
    private int steamOwed;

    protected MTEGTSRHeatBoilerBase(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    protected MTEGTSRHeatBoilerBase(String aName) {
        super(aName);
    }

    /** Where the controller stands in piece main: a, b, c. */
    protected abstract int[] mainOffsets();

    /** The cell letter at (a, b, c) of the shape. */
    protected interface Cells {
        char at(int a, int b, int c);
    }

    /** A shape seven wide and seven deep of the given height, rows c front to back, b top to bottom. */
    protected static String[][] shape(int height, Cells cells) {
        // Indexed [c][b], with each string running along a; height 3 gives 7 by 3 rows of 7
        // letters.
        String[][] shape = new String[7][height];
        for (int c = 0; c < 7; c++) {
            for (int b = 0; b < height; b++) {
                StringBuilder row = new StringBuilder();
                for (int a = 0; a < 7; a++) row.append(cells.at(a, b, c));
                shape[c][b] = row.toString();
            }
        }
        return shape;
    }

    protected static <T extends MTEGTSRHeatBoilerBase<T>> IStructureElement<T> casing(List<Pair<Block, Integer>> blocks) {
        // The tiered element records the matched tier in mCasingTier and reads it back for hints.
        return SteamCasings.tiered(blocks, (t, tier) -> t.mCasingTier = tier, t -> t.mCasingTier);
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Cleared first so the tier comes only from the casings of this check.
        mCasingTier = -1;
        int[] offsets = mainOffsets();
        if (!checkPiece(MAIN, offsets[0], offsets[1], offsets[2])) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
    }

    /** Starts one of the boiler's one-second cycles, on no power. */
    protected CheckRecipeResult boilCycle() {
        // A 20-tick cycle at full efficiency from the start, with no EU drawn.
        mMaxProgresstime = 20;
        mProgresstime = 0;
        mEfficiency = 10000;
        mEfficiencyIncrease = 10000;
        mEUt = 0;
        return CheckRecipeResultRegistry.SUCCESSFUL;
    }

    protected long water() {
        // Plain water and distilled water both count, summed over the live input hatches.
        return stored(mInputHatches, new FluidStack(FluidRegistry.WATER, 1))
            + stored(mInputHatches, GTModHandler.getDistilledWater(1L));
    }

    /** Boils what the heat and the water allow: {@code perTier × tier × mHeat} litres of steam a tick. */
    protected void boil(int perTier) {
        // An unset tier (-1) boils as tier 1.
        int tier = Math.max(1, mCasingTier);
        // Example: perTier 2, tier 3, mHeat 10 gives 60 L a tick; with no water at all there is no
        // steam and no debt.
        int steam = water() > 0 ? (int) (perTier * tier * mHeat) : 0;
        steamOwed += steam;
        long water = steamOwed / STEAM_PER_WATER;
        // Plain water is drained first and distilled water only covers the rest.
        long paid = drain(mInputHatches, new FluidStack(FluidRegistry.WATER, 1), water);
        paid += drain(mInputHatches, GTModHandler.getDistilledWater(1L), water - paid);
        steamOwed -= (int) (paid * STEAM_PER_WATER);
        // Example of a shortfall: debt 500 means 3 L is owed; with only 1 L paid, the steam drops
        // by 2 × 160 = 320 and the debt resets to 0.
        if (paid < water) {
            steam = (int) Math.max(0L, steam - (water - paid) * STEAM_PER_WATER);
            steamOwed = 0;
        }
        if (steam > 0) addOutput(GTModHandler.getSteam(steam));
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        aNBT.func_74780_a("mHeat", mHeat);
        // Saved so a debt of less than one litre survives a reload.
        aNBT.func_74768_a("steamOwed", steamOwed);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        mHeat = aNBT.func_74769_h("mHeat");
        steamOwed = aNBT.func_74762_e("steamOwed");
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        int[] offsets = mainOffsets();
        buildPiece(MAIN, stackSize, hintsOnly, offsets[0], offsets[1], offsets[2]);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        int[] offsets = mainOffsets();
        return survivalBuildPiece(MAIN, stackSize, offsets[0], offsets[1], offsets[2], elementBudget, env, false);
    }
}
