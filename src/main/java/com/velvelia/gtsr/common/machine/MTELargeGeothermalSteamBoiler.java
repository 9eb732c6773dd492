/*
 * Runs a lava-fired boiler on the heat-boiler base. checkProcessing starts a cycle through
 * boilCycle only when the input hatches hold one tick's lava and there is water. During the cycle,
 * onRunningTick drains lava each tick, moves mHeat and calls the base's boil. onPostTick lets the
 * heat fall whenever no cycle is running. The structure definition is built once from the cell
 * function and shared by every instance, and mainOffsets tells the base where the controller
 * stands in that shape.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.base.MTEGTSRHeatBoilerBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Large Geothermal Steam Boiler: lava in its fireboxes heats it, and its heat boils water (or
 * distilled water) into steam. While lava burns ({@link #LAVA_PER_TICK} litres a tick per tier)
 * {@code mHeat} climbs by 0.001 a tick up to 1 (1.5 with a Geothermal Overheat Chip in the
 * controller); without lava it sinks by 0.002 a tick. It boils {@code 800 × tier × mHeat} litres
 * of steam a tick, paying one litre of water for every 160 of steam as they add up.
 */
public class MTELargeGeothermalSteamBoiler extends MTEGTSRHeatBoilerBase<MTELargeGeothermalSteamBoiler>
    implements MachineVisualHost {

    /**
     * These three offsets point at the controller cell that cell() returns, a 3, b 6, c 1, so the
     * shape is laid out around the controller.
     */
    private static final int HORIZONTAL_OFF_SET = 3;
    private static final int VERTICAL_OFF_SET = 6;
    private static final int DEPTH_OFF_SET = 1;
    /**
     * Scaled by the casing tier, so a tier 3 boiler needs and burns 12 litres of lava a tick.
     */
    private static final int LAVA_PER_TICK = 4;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("large_geothermal_steam_boiler", -2.5, -1.5, -0.5, 2.5, 6.5, 4.5);
    /**
     * Static, so the first instance to ask builds it and every later instance reuses the same
     * definition.
     */
    private static IStructureDefinition<MTELargeGeothermalSteamBoiler> definition;

    public MTELargeGeothermalSteamBoiler(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTELargeGeothermalSteamBoiler(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTELargeGeothermalSteamBoiler(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTELargeGeothermalSteamBoiler> getStructureDefinition() {
        if (definition == null) {
            definition = StructureDefinition.<MTELargeGeothermalSteamBoiler>builder()
                .addShape(MAIN, shape(8, MTELargeGeothermalSteamBoiler::cell))
                .addElement(
                    'C',
                    ofChain(
                        buildHatchAdder(MTELargeGeothermalSteamBoiler.class)
                            .atLeast(HatchElement.InputHatch, HatchElement.OutputHatch)
                            .anyOf(HatchElement.OutputBus)
                            .casingIndex(SteamCasings.BRONZE_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
                        casing(SteamCasings.CASINGS)))
                .addElement('G', casing(SteamCasings.PIPES))
                .addElement('F', casing(SteamCasings.FIREBOXES))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    /**
     * A five-by-five boiler (a, c from 1 to 5) on a bed of fireboxes (b 7, corners left out), its
     * steam drum of pipes under its open roof (b 1, the steam rising out at b 0), the controller
     * in the middle of the front wall.
     */
    private static char cell(int a, int b, int c) {
        // Cells outside the five-by-five footprint give ' ', which the structure check skips.
        if (a < 1 || a > 5 || c < 1 || c > 5) return ' ';
        boolean edge = a == 1 || a == 5 || c == 1 || c == 5;
        // The firebox layer leaves out only its four corners, so (1, 7, 1) gives ' ' while (2, 7,
        // 1) gives a firebox.
        if (b == 7) return (a == 1 || a == 5) && (c == 1 || c == 5) ? ' ' : 'F';
        // This test must come before the edge test, because the controller cell also lies on the
        // front wall and would otherwise become a casing.
        if (b == 6 && a == 3 && c == 1) return '~';
        // Walls are casings, and the 'C' chain lets hatches or redstone hatches stand in their
        // place.
        if (edge) return 'C';
        // Inside the walls only layer 1 holds pipes; every other inner layer, the top one
        // included, must be air.
        return b == 1 ? 'G' : 'A';
    }

    @Override
    protected int[] mainOffsets() {
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    private double maxHeat() {
        // The chip counts only in controller slot 1, and only once the item list entry has been
        // set, so any other stack caps the heat at 1.
        ItemStack chip = mInventory[1];
        return GTSRItemList.GeothermalOverheatChip.hasBeenSet() && GTSRItemList.GeothermalOverheatChip.isStackEqual(chip)
            ? 1.5D : 1.0D;
    }

    private static FluidStack lava(long amount) {
        // Called with 1 to name the fluid for the stored and drain lookups, and with larger
        // amounts truncated to int.
        return new FluidStack(FluidRegistry.LAVA, (int) amount);
    }

    /** The boiler runs in one-second cycles while lava and water are there. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // A casing tier below 1 counts as 1, so the lava demand never drops to zero.
        int tier = Math.max(1, mCasingTier);
        // A tier 2 boiler with only 7 litres of lava waits, since one tick needs 8.
        if (stored(mInputHatches, lava(1)) < LAVA_PER_TICK * tier || water() <= 0) {
            return CheckRecipeResultRegistry.NO_RECIPE;
        }
        return boilCycle();
    }

    /** Burns the tick's lava, heats, and boils what the heat and the water allow. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        int tier = Math.max(1, mCasingTier);
        // A short drain cools the boiler as if no lava had burnt, but boil still runs at whatever
        // heat remains.
        if (drain(mInputHatches, lava(1), LAVA_PER_TICK * tier) < LAVA_PER_TICK * tier) {
            mHeat = Math.max(0.0D, mHeat - 0.002D);
        } else {
            mHeat = Math.min(maxHeat(), mHeat + 0.001D);
        }
        // The base turns this rate, the tier and mHeat into the steam made and the water paid.
        boil(800);
        return true;
    }

    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Only the server changes heat, and only outside a cycle, because during a cycle
        // onRunningTick already moves it each tick.
        if (aBaseMetaTileEntity.isServerSide() && mMaxProgresstime <= 0) mHeat = Math.max(0.0D, mHeat - 0.002D);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Boiler")
            .addInfo("Boils water with the heat of lava: 800 L/t of steam per casing tier at full heat")
            .addInfo("Heats up while lava burns, cools without; a Geothermal Overheat Chip allows 150%")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
