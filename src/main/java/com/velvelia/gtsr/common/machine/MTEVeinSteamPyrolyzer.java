/*
 * Runs a steam multiblock that adds oil to GregTech's underground fluid veins in a square of
 * chunks around the controller at the end of each paid cycle. checkProcessing starts a cycle from
 * stored steam with a length set by casing tier, and burns limits the fuel to superheated steam.
 * onRunningTick detects the last tick and calls growVeins, which reads the range from the chip in
 * inventory slot 1 and visits every chunk in range. growVein then raises each existing vein's
 * stored amount by reflection into UndergroundOil's private chunk data.
 */
package com.velvelia.gtsr.common.machine;

import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRHatchElement;
import com.velvelia.gtsr.common.items.VeinPyrolyzerChip;
import com.velvelia.gtsr.common.machine.base.MTEGTSRSteamMultiBlockBase;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.util.GTSRUtils;
import com.velvelia.gtsr.main.GTSteamReborn;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTChunkAssociatedData;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.common.UndergroundOil;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidStack;

/**
 * Vein Steam Pyrolyzer: burns superheated steam (64 L/t) in its firebox tower to cook new oil
 * into the underground fluid veins below: each cycle (200 ticks on bronze, 100 on steel) adds
 * {@link #GROWTH} litres to the vein of its chunk and of every chunk within the range its
 * {@link VeinPyrolyzerChip} (in the controller) gives. Chunks without a vein stay empty.
 */
public class MTEVeinSteamPyrolyzer extends MTEGTSRSteamMultiBlockBase<MTEVeinSteamPyrolyzer> implements MachineVisualHost {

    /**
     * Column 2 and row 3 of the front layer, where the shape has '~'.
     */
    private static final int HORIZONTAL_OFF_SET = 2;
    private static final int VERTICAL_OFF_SET = 3;
    private static final int DEPTH_OFF_SET = 0;
    private static final int STEAM_PER_TICK = 64;
    private static final int GROWTH = 1000;
    /**
     * The box spans 5 wide, 6 high and 5 deep, the same extent as the shape's five-wide rows, six
     * rows and five layers.
     */
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("vein_steam_pyrolyzer", -2.5, -2.5, -0.5, 2.5, 3.5, 4.5);
    private static IStructureDefinition<MTEVeinSteamPyrolyzer> definition;

    public MTEVeinSteamPyrolyzer(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTEVeinSteamPyrolyzer(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEVeinSteamPyrolyzer(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTEVeinSteamPyrolyzer> getStructureDefinition() {
        if (definition == null) {
            // Five layers of six rows. Casing and controller appear only in the front layer's
            // fourth row, fireboxes narrow upward to a single central column, and one pipe sits
            // under the centre. The shape requires no particular hatch; checkMachine requires some
            // input.
            definition = StructureDefinition.<MTEVeinSteamPyrolyzer>builder()
                .addShape(MAIN, new String[][] {
                    { "     ", "     ", "     ", " C~C ", " F F ", "     " },
                    { "     ", "     ", "  F  ", " FFF ", "FFFFF", "     " },
                    { "  F  ", "  F  ", " FFF ", " FFF ", " FFF ", "  P  " },
                    { "     ", "     ", "  F  ", " FFF ", "FFFFF", "     " },
                    { "     ", "     ", "     ", "     ", " F F ", "     " } })
                .addElement(
                    'C',
                    hatchOrCasing(buildHatchAdder(MTEVeinSteamPyrolyzer.class)
                        .anyOf(HatchElement.InputHatch, GTSRHatchElement.SteamInputHatch,
                            GTSRHatchElement.PressureSteamInputHatch,
                            GTSRHatchElement.SteamCoolingHatch, GTSRHatchElement.PressureSteamCoolingHatch)))
                .addElement('F', tiered(SteamCasings.FIREBOXES))
                .addElement('P', tiered(SteamCasings.PIPES))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Shape first, then at least one steam input or input hatch.
        if (!checkMain()
            || mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    protected int getCasingTextureID() {
        return SteamCasings.texture(mCasingTier);
    }

    public void updateAllHatchTextures() {
        retexture(getCasingTextureID());
    }

    @Override
    protected boolean burns(FluidStack fluid) {
        // Only superheated steam counts as fuel for this machine.
        return GTModHandler.isSuperHeatedSteam(fluid);
    }

    @Override
    public CheckRecipeResult checkProcessing() {
        // Only one tick's 64 L must be stored to start.
        if (getTotalSteamStored() < STEAM_PER_TICK) return CheckRecipeResultRegistry.NO_RECIPE;
        // Tier 1 gives 200 ticks and tier 2 gives 100; tier 0 counts as 1, so it also gets 200.
        return startCycle(200 / Math.max(1, mCasingTier), STEAM_PER_TICK);
    }

    /** The last paid tick of a cycle cooks new oil into the veins in range. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        if (!super.onRunningTick(aStack)) return false;
        // Each cycle grows the veins once, on its last paid tick; an unpaid tick returns before
        // reaching this.
        if (mProgresstime + 1 >= mMaxProgresstime) growVeins();
        return true;
    }

    private void growVeins() {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        // Slot 1 is read for the chip; an empty slot or any other item gives range 0.
        ItemStack chip = mInventory[1];
        // A negative bonus is clamped to 0, which still grows the machine's own chunk.
        int range = chip != null && chip.func_77973_b() instanceof VeinPyrolyzerChip pyrolyzerChip
            ? Math.max(0, pyrolyzerChip.getRangeBonus()) : 0;
        // Shifting by 4 gives a block's chunk and rounds down for negatives too: x = -1 is in
        // chunk -1.
        int chunkX = tile.getXCoord() >> 4, chunkZ = tile.getZCoord() >> 4;
        // Visits a square of (2 × range + 1)² chunks: range 2 covers 25 chunks, and each gets
        // GROWTH.
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) growVein(tile.getWorld(), chunkX + dx, chunkZ + dz);
        }
    }

    /**
     * GT keeps a chunk's vein in its underground fluid store, which it lets pumps drain but not
     * fill, so the amount is raised on GT's own chunk record.
     */
    private static void growVein(World world, int chunkX, int chunkZ) {
        // A null result means the chunk has no vein, so it is skipped and no vein is ever created.
        if (UndergroundOil.undergroundOil(world, chunkX, chunkZ, -1F) == null) return;
        try {
            // A missing field or refused access ends in the catch below.
            Field storage = UndergroundOil.class.getDeclaredField("STORAGE");
            storage.setAccessible(true);
            // Reads the static STORAGE store and fetches this chunk's record from it.
            Object data = ((GTChunkAssociatedData<?>) storage.get(null)).get(world, chunkX, chunkZ);
            Field amount = data.getClass().getDeclaredField("amount");
            amount.setAccessible(true);
            // The sum is done in long and capped: 2,147,483,000 plus 1,000 stops at 2,147,483,647
            // instead of wrapping negative.
            amount.setInt(data, (int) Math.min(Integer.MAX_VALUE, (long) amount.getInt(data) + GROWTH));
        } catch (ReflectiveOperationException e) {
            // Each failing chunk logs its own warning and is skipped; the loop over the other
            // chunks carries on.
            GTSteamReborn.LOG.warn("Vein Steam Pyrolyzer cannot reach GT's underground fluid store: " + e);
        }
    }

    @Override
    protected int[] mainOffsets() {
        // Must match where '~' sits in the shape.
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        // The 1,000 L is GROWTH, and steel's doubled speed comes from the tier division in
        // checkProcessing.
        return new MultiblockTooltipBuilder().addMachineType("Vein Pyrolyzer")
            .addInfo("Cooks 1,000 L of new oil into the veins in range each cycle")
            .addInfo("Burns 64 L/t of superheated steam; steel runs twice as fast")
            .addInfo("A Vein Pyrolyzer Chip in the controller widens the range")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
