/*
 * Mines a weighted random ore block each cycle from a steam-fed multiblock. On the server's first
 * tick the dimension id is read once, and calculateDropMap fills two parallel lists (ore stacks
 * and their weights) and sets canMineInCurrentDim. Each time a cycle could start, checkProcessing
 * reads those lists, rolls a number below the weight total, walks the weights to pick a stack, and
 * hands the cycle to startCycle with a length taken from mCasingTier. The structure definition is
 * built lazily into a static field shared by every instance. checkMachine retextures hatches only
 * after the shape and a steam source are confirmed.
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
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Crust Steam Borer: bores into the crust of its dimension on steam and brings up one ore block
 * each cycle (100 ticks on bronze, 50 on steel), drawn by weight from the dimension's drop pool:
 * the Overworld's vanilla ores, the Nether's quartz. Elsewhere there is nothing to mine.
 */
public class MTECrustSteamBorer extends MTEGTSRSteamMultiBlockBase<MTECrustSteamBorer> implements MachineVisualHost {

    /**
     * These offsets give the controller's position in the shape. The '~' sits in column 1 of row 2
     * of the first slice, which gives offsets 1, 2 and 0, and mainOffsets passes them on in that
     * order.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 2;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * This value is both the minimum stored steam needed to start a cycle and the per-tick steam
     * handed to startCycle.
     */
    private static final int STEAM_PER_TICK = 24;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("crust_steam_borer", -1.5, -0.5, -0.5, 1.5, 2.5, 3.5);
    /**
     * The definition is built on the first getStructureDefinition call and then reused by every
     * borer.
     */
    private static IStructureDefinition<MTECrustSteamBorer> definition;

    /**
     * The dimension id is read only in onFirstTick on the server, so on the client it stays 0.
     */
    private int mCurrentDimId;
    private boolean canMineInCurrentDim;
    /**
     * dropMap and dropWeights are parallel lists: entry i of one belongs with entry i of the
     * other, and drop() always appends to both together.
     */
    private final List<ItemStack> dropMap = new ArrayList<>();
    private final List<Integer> dropWeights = new ArrayList<>();

    public MTECrustSteamBorer(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTECrustSteamBorer(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTECrustSteamBorer(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTECrustSteamBorer> getStructureDefinition() {
        if (definition == null) {
            definition = StructureDefinition.<MTECrustSteamBorer>builder()
                .addShape(MAIN, new String[][] {
                    { "CCC", "CCC", "C~C" },
                    { "FCF", "CCC", "CCC" },
                    { "CPC", "CPC", "CPC" },
                    { "FCF", "CCC", "CCC" } })
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTECrustSteamBorer.class)
                        .atLeast(HatchElement.OutputBus)
                        .anyOf(GTSRHatchElement.SteamOutputBus, HatchElement.InputHatch,
                            GTSRHatchElement.SteamInputHatch, GTSRHatchElement.PressureSteamInputHatch,
                            GTSRHatchElement.SteamCoolingHatch, GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('F', tiered(SteamCasings.FIREBOXES))
                .addElement('P', tiered(SteamCasings.PIPES))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Because && binds tighter than ||, the check fails when the shape fails, or when there
        // are neither steam input fluids nor input hatches.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        // Hatches are retextured only after a successful check, using the tier that the check
        // recorded.
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    @Override
    public void onFirstTick(IGregTechTileEntity aBaseMetaTileEntity) {
        super.onFirstTick(aBaseMetaTileEntity);
        // Only the server builds the pool, so on the client the lists stay empty and
        // canMineInCurrentDim stays false.
        if (aBaseMetaTileEntity.isServerSide()) {
            mCurrentDimId = aBaseMetaTileEntity.getWorld().field_73011_w.field_76574_g;
            calculateDropMap();
        }
    }

    /** The drop pool of {@code mCurrentDimId}; a dimension without one cannot be mined. */
    private void calculateDropMap() {
        // Both lists are cleared first so that a second call rebuilds the pool instead of
        // appending duplicates.
        dropMap.clear();
        dropWeights.clear();
        // Dimension 0 gets seven entries whose weights total 39; dimension -1 gets a single entry;
        // any other id leaves the pool empty.
        if (mCurrentDimId == 0) {
            drop(Blocks.field_150365_q, 16);
            drop(Blocks.field_150366_p, 12);
            drop(Blocks.field_150352_o, 3);
            drop(Blocks.field_150450_ax, 4);
            drop(Blocks.field_150369_x, 2);
            drop(Blocks.field_150482_ag, 1);
            drop(Blocks.field_150412_bA, 1);
        } else if (mCurrentDimId == -1) {
            drop(Blocks.field_150449_bY, 1);
        }
        // An empty pool is exactly what marks a dimension as unminable.
        canMineInCurrentDim = !dropMap.isEmpty();
    }

    private void drop(Block ore, int weight) {
        // Each pool entry is one block with metadata 0.
        dropMap.add(new ItemStack(ore, 1, 0));
        dropWeights.add(weight);
    }

    /** One ore per cycle from the pool, when there is one, the steam for a tick and room for it. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // Both guards must pass: the flag set at first tick and a non-empty pool.
        if (!canMineInCurrentDim || dropMap.isEmpty()) return CheckRecipeResultRegistry.NO_RECIPE;
        // Only one tick's worth of stored steam is needed to start; the ongoing draw is left to
        // startCycle.
        if (getTotalSteamStored() < STEAM_PER_TICK) return CheckRecipeResultRegistry.NO_RECIPE;
        // The weights are summed on every call rather than cached, so the roll always matches the
        // current lists.
        int total = 0;
        for (int weight : dropWeights) total += weight;
        int roll = getBaseMetaTileEntity().getRandomNumber(total);
        // The first entry is the fallback if the walk never goes below zero.
        ItemStack ore = dropMap.get(0);
        // The walk subtracts each weight in turn and takes the entry that first drives the roll
        // below zero. In the Overworld a roll of 30 becomes 14, then 2, then -1, which picks the
        // third entry.
        for (int i = 0; i < dropMap.size(); i++) {
            roll -= dropWeights.get(i);
            if (roll < 0) {
                ore = dropMap.get(i);
                break;
            }
        }
        ItemStack[] outputs = { ore.func_77946_l() };
        // Room for the output is checked before mOutputItems is set, so a full bus leaves the
        // machine idle instead of starting a cycle.
        if (!canOutputAll(outputs, null)) return CheckRecipeResultRegistry.ITEM_OUTPUT_FULL;
        mOutputItems = outputs;
        // Cycle length is 100 divided by the tier: tier 1 gives 100 ticks and tier 2 gives 50. The
        // Math.max call keeps a tier of 0 or -1 at 100 ticks instead of dividing by zero or going
        // negative.
        return startCycle(100 / Math.max(1, mCasingTier), STEAM_PER_TICK);
    }

    @Override
    protected int[] mainOffsets() {
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Crust Borer")
            .addInfo("Brings up one ore block per cycle from its dimension's crust")
            .addInfo("Overworld: vanilla ores; Nether: quartz")
            .addInfo("Burns 24 L/t of steam; steel bores twice as fast")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
