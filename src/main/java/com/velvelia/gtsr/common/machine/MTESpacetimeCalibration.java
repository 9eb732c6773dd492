/*
 * Runs an LuV multiblock that places a spacetime singularity block in the world and keeps track of
 * it. getStructureDefinition builds the ring shape in loops. checkProcessing starts either a
 * 600-tick calibration or a 20-tick hold, depending on portalActive. onRunningTick calls
 * openPortal on the last tick of a calibration, and openPortal records the placed block in
 * portalActive and coreX/Y/Z, the state every other method reads. closePortal clears that state
 * and removes the block; it is reached from a failed structure check, stopMachine, onPostTick when
 * switched off with no cycle left, and onRemoval, and the state goes to NBT so a reloaded machine
 * still knows its own block.
 */
package com.velvelia.gtsr.common.machine;

import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.blocks.BlocksGTSR;
import com.velvelia.gtsr.common.machine.base.MTEGTSRMultiBlockBase;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSpace;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.GTValues;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.api.util.shutdown.ShutDownReason;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Spacetime Calibration: a ring of solid steel 47 blocks wide and 49 high, four blocks behind
 * its controller at the ring's bottom left corner. On LuV power ({@link #EU_PER_TICK} EU/t) it
 * calibrates for {@link #CALIBRATION_TICKS} ticks, then holds a spacetime singularity in the
 * middle of the ring (local 23, 24, 4) for as long as it is powered; stopping, switching it off,
 * losing power or breaking the ring lets the singularity go. Only the singularity the machine placed is its own.
 */
public class MTESpacetimeCalibration extends MTEGTSRMultiBlockBase<MTESpacetimeCalibration> {

    /**
     * Name of the only shape; construct, survivalConstruct and checkMachine all use it with the
     * same three offsets.
     */
    private static final String MAIN = "main";
    private static final int HORIZONTAL_OFF_SET = 0;
    /**
     * The shape puts '~' in its last row, index RING_HEIGHT - 1 = 48, so this offset anchors every
     * check and build on the controller's row.
     */
    private static final int VERTICAL_OFF_SET = 48;
    private static final int DEPTH_OFF_SET = 0;
    private static final int RING_WIDTH = 47;
    private static final int RING_HEIGHT = 49;
    private static final int RING_DEPTH = 4;
    /**
     * Drawn on every tick of both calibration and hold; checkProcessing refuses to start unless
     * getMaxInputEu reaches it.
     */
    private static final int EU_PER_TICK = 30720;
    /**
     * 600 ticks is the 30 s the tooltip states.
     */
    private static final int CALIBRATION_TICKS = 600;
    /**
     * One second, so a holding machine rechecks power every 20 ticks.
     */
    private static final int HOLD_TICKS = 20;
    private static final int CASING_TEXTURE = GTUtility.getCasingTextureIndex(GregTechAPI.sBlockCasings2, 0);
    /**
     * Built once on first use and shared by every instance.
     */
    private static IStructureDefinition<MTESpacetimeCalibration> definition;

    /**
     * Set only by openPortal and cleared by closePortal or by loading; while it is true,
     * checkProcessing starts holds instead of calibrations.
     */
    private boolean portalActive;
    /**
     * The block where openPortal placed the singularity; it is kept after closing but only read
     * together with portalActive.
     */
    private int coreX, coreY, coreZ;

    public MTESpacetimeCalibration(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
    }

    public MTESpacetimeCalibration(String aName) {
        super(aName);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTESpacetimeCalibration(mName);
    }

    @Override
    public IStructureDefinition<MTESpacetimeCalibration> getStructureDefinition() {
        if (definition == null) {
            // Indexed [depth][row], with one RING_WIDTH-character string per row; depth 0 holds
            // the controller and depth RING_DEPTH holds the ring.
            String[][] shape = new String[RING_DEPTH + 1][RING_HEIGHT];
            for (int c = 0; c <= RING_DEPTH; c++) {
                for (int b = 0; b < RING_HEIGHT; b++) {
                    StringBuilder row = new StringBuilder();
                    for (int a = 0; a < RING_WIDTH; a++) {
                        // Only the last slice has the ring: every cell on the border of the 47 by
                        // 49 face, so the face's middle is left blank.
                        boolean ring = c == RING_DEPTH && (a == 0 || a == RING_WIDTH - 1 || b == 0 || b == RING_HEIGHT - 1);
                        // The arm runs along column 0 of the bottom row through depths 1 to 3,
                        // joining the controller to the ring's corner at depth 4, which the ring
                        // already covers.
                        boolean arm = a == 0 && b == RING_HEIGHT - 1 && c > 0;
                        // The controller alone is '~', at depth 0 in the first column of the
                        // bottom row; every other depth-0 cell is blank.
                        row.append(a == 0 && b == RING_HEIGHT - 1 && c == 0 ? '~' : ring || arm ? 'C' : ' ');
                    }
                    shape[c][b] = row.toString();
                }
            }
            // Every ring and arm cell may be a casing or a hatch; the energy and maintenance
            // minimums are enforced again in checkMachine.
            definition = StructureDefinition.<MTESpacetimeCalibration>builder()
                .addShape(MAIN, shape)
                .addElement('C', buildHatchAdder(MTESpacetimeCalibration.class)
                    .atLeast(HatchElement.Energy, HatchElement.Maintenance)
                    .casingIndex(CASING_TEXTURE)
                    .hint(1)
                    .buildAndChain(GregTechAPI.sBlockCasings2, 0))
                .build();
        }
        return definition;
    }

    @Override
    public void checkMachine(IGregTechTileEntity aBaseMetaTileEntity, ItemStack aStack, List<StructureError> errors) {
        // Besides the shape, at least one energy hatch and one maintenance hatch must have been
        // collected by checkPiece.
        if (!checkPiece(MAIN, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET) || mEnergyHatches.isEmpty()
            || mMaintenanceHatches.isEmpty()) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            // A broken or incomplete ring releases any held singularity straight away, not only at
            // the next recipe check.
            closePortal();
        }
    }

    /** A point given in the machine's own frame (right, up, back from the controller's corner) in the world. */
    public Vec3 localToWorld(double x, double y, double z) {
        IGregTechTileEntity tile = getBaseMetaTileEntity();
        // The half-block shifts before and after the facing transform make it turn about the
        // controller block's centre instead of its corner.
        double[] offset = MachineVisualSpace.transform(getExtendedFacing(), x - 0.5D, y - 0.5D, z - 0.5D);
        return Vec3.func_72443_a(tile.getXCoord() + 0.5D + offset[0], tile.getYCoord() + 0.5D + offset[1],
            tile.getZCoord() + 0.5D + offset[2]);
    }

    public boolean isPortalActive() {
        // Both the flag and the block must agree. If something else removed the block at the core,
        // this reports false even though portalActive is still set.
        return portalActive && getBaseMetaTileEntity().getWorld().func_147439_a(coreX, coreY, coreZ)
            == BlocksGTSR.spacetimeSingularity;
    }

    /** Whether the singularity at this block is the one this machine holds. */
    public boolean ownsSingularity(int x, int y, int z) {
        // Any other singularity block, even one of the same kind, is not this machine's.
        return isPortalActive() && x == coreX && y == coreY && z == coreZ;
    }

    /** Calibration first, then one-second holds while the singularity stands. */
    @Override
    public CheckRecipeResult checkProcessing() {
        // Both limits must be met: the LuV voltage GTValues.V[6] and enough input EU for
        // EU_PER_TICK; otherwise nothing starts.
        if (getMaxInputVoltage() < GTValues.V[6] || getMaxInputEu() < EU_PER_TICK) {
            return CheckRecipeResultRegistry.NO_RECIPE;
        }
        // Example: on a first start portalActive is false, giving a 600-tick calibration; once the
        // singularity is open, every cycle is a 20-tick hold.
        mMaxProgresstime = portalActive ? HOLD_TICKS : CALIBRATION_TICKS;
        mProgresstime = 0;
        // Full efficiency from the first tick, so there is no ramp-up.
        mEfficiency = 10000;
        mEfficiencyIncrease = 10000;
        // A negative mEUt is a draw: 30,720 EU on every tick of the cycle.
        mEUt = -EU_PER_TICK;
        return CheckRecipeResultRegistry.SUCCESSFUL;
    }

    /** The last paid tick of the calibration opens the singularity. */
    @Override
    public boolean onRunningTick(ItemStack aStack) {
        // An unpaid tick returns before opening, so the singularity only appears after the
        // calibration has been paid to its end.
        if (!super.onRunningTick(aStack)) return false;
        // mProgresstime + 1 reaching the maximum marks the cycle's last tick, e.g. 599 of a
        // 600-tick calibration; holds skip this because portalActive is already true.
        if (!portalActive && mProgresstime + 1 >= mMaxProgresstime) openPortal();
        return true;
    }

    private void openPortal() {
        // Local (23.5, 24.5, 4.5) is the centre of the ring's middle block: column 23 of 0–46 and
        // row 24 of 0–48, in the ring's depth 4.
        Vec3 core = localToWorld(23.5D, 24.5D, 4.5D);
        World world = getBaseMetaTileEntity().getWorld();
        int x = (int) Math.floor(core.field_72450_a), y = (int) Math.floor(core.field_72448_b);
        int z = (int) Math.floor(core.field_72449_c);
        // An occupied spot places nothing and leaves portalActive false, so the next
        // checkProcessing starts another full 600-tick calibration.
        if (!world.func_147437_c(x, y, z)) return;
        world.func_147465_d(x, y, z, BlocksGTSR.spacetimeSingularity, 0, 3);
        coreX = x;
        coreY = y;
        coreZ = z;
        portalActive = true;
    }

    private void closePortal() {
        // Repeated calls do nothing, so every shutdown path can call this without checking first.
        if (!portalActive) return;
        // The flag drops before the block is touched, so the machine gives up the spot even when
        // the block is already gone.
        portalActive = false;
        World world = getBaseMetaTileEntity().getWorld();
        // Only a singularity block is removed; anything else now standing at the recorded spot is
        // left alone, and without a world nothing is touched.
        if (world != null && world.func_147439_a(coreX, coreY, coreZ) == BlocksGTSR.spacetimeSingularity) {
            world.func_147468_f(coreX, coreY, coreZ);
        }
    }

    @Override
    public void stopMachine(ShutDownReason reason) {
        // The base stop runs first; then the singularity is released, whatever the reason.
        super.stopMachine(reason);
        closePortal();
    }

    /** Switched off, it holds no more once its last paid cycle has ended. */
    @Override
    public void onPostTick(IGregTechTileEntity aBaseMetaTileEntity, long aTick) {
        super.onPostTick(aBaseMetaTileEntity, aTick);
        // Server side only. mMaxProgresstime <= 0 means no cycle is running, so a hold that was
        // already paid runs out its up to 20 ticks before the singularity goes.
        if (aBaseMetaTileEntity.isServerSide() && !aBaseMetaTileEntity.isAllowedToWork() && mMaxProgresstime <= 0) {
            closePortal();
        }
    }

    @Override
    public void onRemoval() {
        closePortal();
        super.onRemoval();
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // The flag and coordinates persist together, so a reloaded machine still recognises its
        // own singularity and can remove it.
        aNBT.func_74757_a("portalActive", portalActive);
        aNBT.func_74768_a("coreX", coreX);
        aNBT.func_74768_a("coreY", coreY);
        aNBT.func_74768_a("coreZ", coreZ);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        // A compound without these keys loads as false and 0, i.e. not holding anything.
        portalActive = aNBT.func_74767_n("portalActive");
        coreX = aNBT.func_74762_e("coreX");
        coreY = aNBT.func_74762_e("coreY");
        coreZ = aNBT.func_74762_e("coreZ");
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        // Same offsets as checkMachine, so the built ring matches what the check expects.
        buildPiece(MAIN, stackSize, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack stackSize, int elementBudget, ISurvivalBuildEnvironment env) {
        return survivalBuildPiece(MAIN, stackSize, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        // The 30 s is CALIBRATION_TICKS at 20 ticks a second.
        return new MultiblockTooltipBuilder().addMachineType("Spacetime Calibrator")
            .addInfo("On LuV power (30,720 EU/t) calibrates for 30 s, then holds a spacetime singularity")
            .addInfo("in the middle of its ring while powered")
            .addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
    }
}
