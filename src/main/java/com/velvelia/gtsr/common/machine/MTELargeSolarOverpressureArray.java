/*
 * Runs a sun-heated boiler on the heat-boiler base. Every server tick, onPostTick reads the
 * daylight on the roof into mSunRatio and moves mHeat from it, and does so before the base's tick
 * runs. checkProcessing starts a cycle only while that ratio is above zero and there is water, and
 * onRunningTick just boils at the current heat. The structure definition is built once from the
 * cell function and shared, and mSunRatio is kept in NBT beside the base's data.
 */
package com.velvelia.gtsr.common.machine;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.isAir;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlock;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTEGTSRHeatBoilerBase;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.machine.base.SteamCasings;
import com.velvelia.gtsr.common.machinevisual.MachineVisualDefinition;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSpace;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.util.MultiblockTooltipBuilder;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * Large Solar Overpressure Array: sunlight through its glass roof heats a drum of pipes that
 * boils water (or distilled water) into steam. {@code mSunRatio} is the daylight reaching the roof
 * (1 at a clear noon, less as the sky darkens or rain falls, 0 at night or under a cover);
 * {@code mHeat} climbs by {@code 0.0005 × mSunRatio} a tick up to 1 and sinks by 0.001 a tick
 * in the dark. It boils {@code 400 × tier × mHeat} litres of steam a tick, paying one litre of
 * water for every 160 of steam as they add up.
 */
public class MTELargeSolarOverpressureArray extends MTEGTSRHeatBoilerBase<MTELargeSolarOverpressureArray>
    implements MachineVisualHost {

    /**
     * These offsets name the controller cell from cell(), a 3, b 4, c 1, at the middle of the
     * floor's front edge.
     */
    private static final int HORIZONTAL_OFF_SET = 3;
    private static final int VERTICAL_OFF_SET = 4;
    private static final int DEPTH_OFF_SET = 1;
    private static final MachineVisualDefinition VISUAL = MachineVisualDefinition
        .effects("large_solar_overpressure_array", -2.5, -0.5, -0.5, 2.5, 4.5, 4.5);
    /**
     * Static and built on first request, then shared by all instances.
     */
    private static IStructureDefinition<MTELargeSolarOverpressureArray> definition;

    /**
     * Rewritten every server tick, and set to 0 while the structure is not formed.
     */
    public double mSunRatio;

    public MTELargeSolarOverpressureArray(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTELargeSolarOverpressureArray(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTELargeSolarOverpressureArray(mName);
    }

    @Override
    public MachineVisualDefinition visualDefinition() {
        return VISUAL;
    }

    @Override
    public IStructureDefinition<MTELargeSolarOverpressureArray> getStructureDefinition() {
        if (definition == null) {
            definition = StructureDefinition.<MTELargeSolarOverpressureArray>builder()
                .addShape(MAIN, shape(5, MTELargeSolarOverpressureArray::cell))
                .addElement(
                    'C',
                    ofChain(
                        buildHatchAdder(MTELargeSolarOverpressureArray.class)
                            .atLeast(HatchElement.InputHatch, HatchElement.OutputHatch)
                            .casingIndex(SteamCasings.BRONZE_TEXTURE)
                            .hint(1)
                            .build(),
                        MTEGTSRRedstoneHatch.element(SteamCasings.BRONZE_TEXTURE),
                        casing(SteamCasings.CASINGS)))
                .addElement('F', casing(SteamCasings.PIPES))
                .addElement('G', ofBlock(Blocks.field_150359_w, 0))
                .addElement('A', isAir())
                .build();
        }
        return definition;
    }

    /**
     * A five-by-five hall (a, c from 1 to 5) under a glass roof (b 0), its drum of pipes on the
     * floor (b 3, the steam rising in the hall above it), the floor with the controller in its
     * front edge (b 4).
     */
    private static char cell(int a, int b, int c) {
        // Cells outside the five-by-five footprint give ' ', which the check skips.
        if (a < 1 || a > 5 || c < 1 || c > 5) return ' ';
        // The floor test comes first, so the whole floor is casing, edges included, except the
        // controller cell.
        if (b == 4) return a == 3 && c == 1 ? '~' : 'C';
        // The whole roof layer, edges too, is glass.
        if (b == 0) return 'G';
        if (a == 1 || a == 5 || c == 1 || c == 5) return 'C';
        // Inside the walls, layer 3 holds the pipes and layers 1 and 2 must be air.
        return b == 3 ? 'F' : 'A';
    }

    @Override
    protected int[] mainOffsets() {
        return new int[] { HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET };
    }

    /** The daylight on the roof: none under a cover or by night, less as the sky darkens. */
    private double sunRatio() {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        World world = tile.getWorld();
        // By night the ratio is 0 without scanning the sky.
        if (!world.func_72935_r()) return 0.0D;
        // The roof point two cells deep at the roof's height is mapped through the machine's
        // facing into offsets from the controller's coordinates.
        int[] roof = MachineVisualSpace.transform(getExtendedFacing(), 0, VERTICAL_OFF_SET, 2);
        int x = tile.getXCoord() + roof[0], z = tile.getZCoord() + roof[2];
        // Only the one column above that roof point is scanned, up to height 255, and any non-air
        // block in it blocks the sun completely.
        for (int y = tile.getYCoord() + roof[1] + 1; y < 256; y++) if (!world.func_147437_c(x, y, z)) return 0.0D;
        // The world's darkening at full partial tick, out of 11, lowers the ratio: 0 gives 1, and
        // 3 gives 1 − 3/11 ≈ 0.73.
        return Math.max(0.0D, 1.0D - world.func_72967_a(1.0F) / 11.0D);
    }

    /** The array runs in one-second cycles while the sun shines on it and there is water. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // The ratio is read from the last post-tick, so a cycle never starts in the dark.
        if (mSunRatio <= 0.0D || water() <= 0) return CheckRecipeResultRegistry.NO_RECIPE;
        return boilCycle();
    }

    /** Boils what the heat and the water allow. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        // Heat is not touched here, because onPostTick already moves it every tick whether or not
        // a cycle runs.
        boil(400);
        return true;
    }

    /** The sun is read and the heat follows it every tick. */
    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        // Heat changes only on the server.
        if (aBaseMetaTileEntity.isServerSide()) {
            mSunRatio = mMachine ? sunRatio() : 0.0D;
            // At a ratio of 0.5 the heat climbs 0.00025 a tick, so it takes 4000 ticks to go from
            // 0 to 1. In the dark it falls from 1 to 0 in 1000 ticks.
            mHeat = mSunRatio > 0.0D ? Math.min(1.0D, mHeat + 0.0005D * mSunRatio) : Math.max(0.0D, mHeat - 0.001D);
        }
        // The base runs after the sun and heat are updated, so a cycle check in this tick sees
        // this tick's values.
        super.onPostTick(aBaseMetaTileEntity, aTick);
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // Stored so the ratio survives a reload until the next server tick rewrites it.
        aNBT.func_74780_a("mSunRatio", mSunRatio);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        mSunRatio = aNBT.func_74769_h("mSunRatio");
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Solar Boiler")
            .addInfo("Boils water with sunlight: 400 L/t of steam per casing tier at full heat")
            .addInfo("Heats up under a clear sky by day, cools in the dark; needs an open sky above its roof")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
