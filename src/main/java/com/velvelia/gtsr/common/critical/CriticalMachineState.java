/*
 * Runs a critical structure as a state machine ticked through updateEntity: startConstruction
 * registers a clearance scan that continueClearance spreads over ticks, beginJob freezes the
 * economy, foundationTick runs stages 1 to 3 and stageTick stages 4 to 9, and completeConstruction
 * hands over to completeTick, which samples the structure and calls produce. The ledger, stage and
 * cursor are shared by building, repair and dismantling; cursor is an index into the stage's cells
 * while building but a countdown over paidVoxels while dismantling. Positions are packed into
 * longs by CriticalWorldData, and writeToNBT, readFromNBT and the visual data persist and mirror
 * the journal.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.recipe.RecipeMatch;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.api.enums.GTValues;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchBulkCatalystHousing;
import gregtech.api.metatileentity.implementations.MTEHatchDataAccess;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTModHandler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

import tectech.thing.metaTileEntity.hatch.MTEHatchDynamoMulti;
import tectech.thing.metaTileEntity.hatch.MTEHatchEnergyMulti;

/**
 * The journal of one critical structure, held by its loom controller and shared with the machine
 * it builds: configuration, geometry in the world, the construction job (clearance check,
 * foundation, stages 4 to 9 paid from the loom's hatches), the formed structure's monitor,
 * protection and chunk loading, and the production runtimes.
 *
 * <p>States: 0 planned, 1 constructing, 2 complete, 3 dismantling, 4 repairing. Stages: 0 loom,
 * 1 to 3 foundation (pour, heat, cure), 4 to 6 body, 7 to 9 equipment and controller.</p>
 */
public final class CriticalMachineState {

    /** Layout revision of new builds: optional work ports and the raised render anchor. */
    public static final int LAYOUT_REVISION = 31;
    /**
     * Slots below OUTPUT_SLOT are never filled by deliver; slots 18 to 35 hold items waiting for
     * the output buses.
     */
    private static final int INVENTORY_SIZE = 36;
    private static final int OUTPUT_SLOT = 18;
    private static final int TANK_COUNT = 16;
    /**
     * drain only reads tanks 8 to 15; tanks 0 to 7 are never drained through it.
     */
    private static final int OUTPUT_TANK = 8;
    /** Target cells the clearance check reads per tick. */
    private static final int CLEARANCE_PER_TICK = 4096;
    /**
     * Caps the highlight snapshot at 1024 positions, so its array holds at most 3072 ints.
     */
    private static final int HIGHLIGHT_LIMIT = 1024;
    /** Blocks a dismantle or repair handles per tick. */
    private static final int REWORK_PER_TICK = 64;

    /**
     * Copied from the host tile by bindHost; blockWorld* and all world reads use these values.
     */
    public World worldObj;
    public int xCoord;
    public int yCoord;
    public int zCoord;
    private TileEntity host;

    /**
     * Picks the loom's controller Z in the layout, the facing rule in placeLayout, and whether
     * this journal may run a job at all.
     */
    private boolean loomController;
    /**
     * Default target until configure or presetKind replaces it: tier T3, SUN, no plugins.
     */
    private CriticalConfiguration configuration = new CriticalConfiguration(CriticalTier.T3,
        CriticalMachineKind.SUN, 0, 0, 0);
    /**
     * Empty means no explicit owner; ownerId then falls back to the host's owner UUID.
     */
    private String owner = "";
    /**
     * 2 for the loom and released kinds, 1 for a main controller of an unreleased kind (see
     * presetKind).
     */
    private int geometryVersion = 2;
    private int layoutRevision = LAYOUT_REVISION;
    /**
     * A journal with this flag set is never a loom journal owner, so it cannot start or dismantle
     * a job.
     */
    private boolean legacyV2;
    private ForgeDirection facing = ForgeDirection.NORTH;
    /** World position of layout cell (0, 0, 0). */
    private int layoutX;
    private int layoutY;
    private int layoutZ;

    /**
     * Set on a main controller the loom placed; loomX/Y/Z then hold that loom's coordinates for
     * isLoomOwnedMainOf.
     */
    private boolean loomOwnedMain;
    private int loomX;
    private int loomY;
    private int loomZ;

    private int state;
    private int reasonCode;
    private String status = "";
    /**
     * Empty while nothing is built; beginJob gives it a fresh UUID that keys protection, change
     * and removal records in CriticalWorldData.
     */
    private String structureId = "";
    private String jobId = "";
    /**
     * Filled lazily by getVisualHostId and saved by writeToNBT.
     */
    private String visualHostId = "";
    private boolean enabled = true;
    private boolean productionEnabled = true;
    private boolean chunkLoadingEnabled = true;

    /**
     * stage runs 1 to 9 while building; cursor indexes stageVoxels then, and counts down over
     * paidVoxels during a dismantle.
     */
    private int stage;
    private int cursor;
    private final CriticalConstructionLedger ledger = new CriticalConstructionLedger();
    private final CriticalConstructionAccess access = new CriticalConstructionAccess();
    private int debugRequirements;
    private int debugSpeed;
    private boolean debugIgnoreEnergy;
    private boolean foundationRequired;
    /**
     * foundationChunks and foundation are parallel lists: entry i of one describes chunk column i
     * of the other.
     */
    private final List<ChunkCoordIntPair> foundationChunks = new ArrayList<>();
    private final List<CriticalFoundationChunk> foundation = new ArrayList<>();

    /**
     * True between the first startConstruction call and beginJob or cancelStart; updateEntity
     * keeps the clearance scan going while it holds.
     */
    private boolean startRequested;
    private int clearanceCursor;
    /**
     * Packed positions the clearance scan must find free, rebuilt whenever it is null or a restart
     * is flagged; never saved.
     */
    private List<Long> clearanceTargets;
    private boolean clearanceRestart;
    /**
     * True only around this journal's own block writes, so recordClearanceChange ignores them.
     */
    private boolean ownedWrite;

    private final CriticalStructureMonitor monitor = new CriticalStructureMonitor();
    private boolean structureValidated;
    /**
     * Packed positions seen broken by sampling or reported removed by CriticalWorldData; insertion
     * order is kept for the highlight.
     */
    private final Set<Long> broken = new LinkedHashSet<>();
    private boolean damageScanPending;
    private boolean dismantleRequested;
    /**
     * 0 no repair, 1 scanning the monitored cells, 2 rebuilding the cells found missing.
     */
    private int repairPhase;
    private int repairCursor;
    private List<CriticalGeometry.Voxel> repairMissing = new ArrayList<>();

    /**
     * Free-form runtime records that CriticalEnergyRuntime and CriticalStellarRuntime read and
     * write; keys such as funded and productionPaused are read here too.
     */
    private NBTTagCompound energyRuntime = new NBTTagCompound();
    private NBTTagCompound stellarRuntime = new NBTTagCompound();
    private int batchProgress;
    private int batchDuration;
    private long batchEuPerTick;
    private String runtimeStatusKey = "runtime.idle";
    private String runtimeBlockerKey = "";
    private String processingMode = "";
    /**
     * Non-null while a fusion batch is paid for and running; cleared when its outputs are
     * committed or the star is shut down.
     */
    private RecipeMatch fusionBatch;
    private String batchId = "";

    private final ItemStack[] inventory = new ItemStack[INVENTORY_SIZE];
    private final FluidStack[] tanks = new FluidStack[TANK_COUNT];
    private final CriticalChunkLoading chunkLoading = new CriticalChunkLoading();
    /**
     * Packed positions a player may not break, checked by protectsPlayerBreak and mirrored to
     * clients through the visual data.
     */
    private final Set<Long> protection = new LinkedHashSet<>();

    /**
     * knownTotal counts every damaged position even when positions holds only the first 1024.
     */
    public static final class DamageHighlightSnapshot {
        public final int knownTotal;
        public final boolean scanPending;
        /** x, y, z triples of at most 1024 damaged positions. */
        public final int[] positions;

        DamageHighlightSnapshot(int knownTotal, boolean scanPending, int[] positions) {
            this.knownTotal = knownTotal;
            this.scanPending = scanPending;
            this.positions = positions;
        }
    }

    // ---------------------------------------------------------------- identity and host

    /** The state of a controller or render anchor tile, or null. */
    public static CriticalMachineState resolve(TileEntity tile) {
        // A controller tile yields its machine's journal; a render anchor yields the copy it
        // holds; anything else yields null.
        if (tile instanceof IGregTechTileEntity gt && gt.getMetaTileEntity() instanceof MTECriticalMachine machine) {
            return machine.getCriticalState();
        }
        return tile instanceof TileEntityCriticalRenderAnchor anchor ? anchor.getVisualState() : null;
    }

    /** Released kinds are built on the V2 layout; the others keep their V1 shape. */
    public static boolean supportsV2Kind(CriticalMachineKind kind) {
        return kind != null && kind.isReleased();
    }

    public static boolean isSupportedHatchMeta(IMetaTileEntity meta) {
        // The full port set a formed structure accepts, wider than the loom's: it adds dynamos,
        // data access and bulk catalyst housings.
        return meta instanceof MTEHatchInputBus || meta instanceof MTEHatchOutputBus || meta instanceof MTEHatchInput
            || meta instanceof MTEHatchOutput || meta instanceof MTEHatchEnergy || meta instanceof MTEHatchEnergyMulti
            || meta instanceof MTEHatchDynamo || meta instanceof MTEHatchDynamoMulti
            || meta instanceof MTEHatchDataAccess || meta instanceof MTEHatchBulkCatalystHousing;
    }

    /** The loom pays and powers construction: it takes inputs, outputs and energy, no dynamos. */
    public static boolean isSupportedLoomHatchMeta(IMetaTileEntity meta) {
        return meta instanceof MTEHatchInputBus || meta instanceof MTEHatchOutputBus || meta instanceof MTEHatchInput
            || meta instanceof MTEHatchOutput || meta instanceof MTEHatchEnergy || meta instanceof MTEHatchEnergyMulti;
    }

    public static boolean isStandardHatchHost(TileEntity tile) {
        return tile instanceof IGregTechTileEntity gt && isSupportedHatchMeta(gt.getMetaTileEntity());
    }

    public static boolean isLoomHatchHost(TileEntity tile) {
        return tile instanceof IGregTechTileEntity gt && isSupportedLoomHatchMeta(gt.getMetaTileEntity());
    }

    /** Follows the controller tile; an idle journal also takes the controller's place and facing. */
    public void bindHost(TileEntity tile) {
        host = tile;
        // The world and coordinates follow the host every time it binds, even when the layout does
        // not move.
        worldObj = tile.func_145831_w();
        xCoord = tile.field_145851_c;
        yCoord = tile.field_145848_d;
        zCoord = tile.field_145849_e;
        // Only an idle journal re-anchors its layout, so a running job keeps its cells when the
        // controller's front facing changes.
        if (!hasJournal() && tile instanceof IGregTechTileEntity gt) placeLayout(gt.getFrontFacing());
    }

    public TileEntity getHost() {
        return host;
    }

    public World getWorldObj() {
        return worldObj;
    }

    public void setLoomController(boolean loom) {
        loomController = loom;
    }

    /** Only an idle journal takes a preset kind. */
    public void presetKind(CriticalMachineKind kind) {
        if (kind == null || hasJournal()) return;
        configuration = new CriticalConfiguration(configuration.tier, kind, configuration.parallel,
            configuration.speed, configuration.economy);
        // The loom always builds V2; a main controller gets V2 only for a released kind and V1
        // otherwise.
        geometryVersion = loomController || supportsV2Kind(kind) ? 2 : 1;
    }

    private boolean hasJournal() {
        // Any of these marks work in progress: a state other than planned, a loom-placed main, a
        // structure id, or a pending start.
        return state != 0 || loomOwnedMain || !structureId.isEmpty() || startRequested;
    }

    private MTECriticalMachine machine() {
        return host instanceof IGregTechTileEntity gt && gt.getMetaTileEntity() instanceof MTECriticalMachine machine
            ? machine : null;
    }

    // ---------------------------------------------------------------- geometry

    private void placeLayout(ForgeDirection front) {
        // facing is set before the offsets because rotateX and rotateZ use it; the layout origin
        // is chosen so blockWorldX(controllerX, controllerZ) gives xCoord back, and likewise for
        // Z, with layoutY = yCoord - controllerY.
        ForgeDirection horizontal = CriticalStructureAlignment.horizontal(front);
        // Matches getControllerFacing: the loom and V1 controllers face along the structure, a V2
        // main controller faces the other way.
        facing = loomController || geometryVersion != 2 ? horizontal : horizontal.getOpposite();
        CriticalLayoutDefinition layout = layout();
        layoutX = xCoord - CriticalStructureAlignment.rotateX(layout.controllerX(), getControllerZ(), facing);
        layoutY = yCoord - layout.controllerY();
        layoutZ = zCoord - CriticalStructureAlignment.rotateZ(layout.controllerX(), getControllerZ(), facing);
    }

    private CriticalLayoutDefinition layout() {
        return CriticalLayoutDefinition.forState(this);
    }

    public int getGeometryVersion() {
        return geometryVersion;
    }

    public int getV2LayoutRevision() {
        return layoutRevision;
    }

    public boolean usesLegacyV2Geometry() {
        return geometryVersion == 2 && legacyV2;
    }

    public ForgeDirection getStructureFacing() {
        return facing;
    }

    /** The loom controller faces the way the structure grows; the main controller faces back. */
    public ForgeDirection getControllerFacing(boolean selector) {
        return geometryVersion == 2 && !selector ? facing.getOpposite() : facing;
    }

    /**
     * a and c are the layout's x and z; rotation by facing turns them into a world offset from
     * layoutX and layoutZ.
     */
    public int blockWorldX(int a, int c) {
        return layoutX + CriticalStructureAlignment.rotateX(a, c, facing);
    }

    public int blockWorldZ(int a, int c) {
        return layoutZ + CriticalStructureAlignment.rotateZ(a, c, facing);
    }

    public int blockWorldX(CriticalGeometry.Voxel voxel) {
        return blockWorldX(voxel.x, voxel.z);
    }

    public int blockWorldZ(CriticalGeometry.Voxel voxel) {
        return blockWorldZ(voxel.x, voxel.z);
    }

    public int blockWorldY(int y) {
        return layoutY + y;
    }

    public int getRegionSize() {
        return layout().frameSize;
    }

    public int getRegionHeight() {
        return layout().frameHeight;
    }

    /** Lowest corner of the region the structure may occupy. */
    public int getOriginX() {
        // Rotation can turn an axis negative, so the two opposite corners are compared; if rotateX
        // gave -a, corner size - 1 would sit at layoutX - (size - 1), the smaller one.
        return Math.min(blockWorldX(0, 0), blockWorldX(getRegionSize() - 1, getRegionSize() - 1));
    }

    public int getOriginY() {
        return layoutY;
    }

    public int getOriginZ() {
        return Math.min(blockWorldZ(0, 0), blockWorldZ(getRegionSize() - 1, getRegionSize() - 1));
    }

    /** Where the meshes' layout origin sits: a mirrored axis starts at the far face of its block. */
    public int getMeshOriginX() {
        // Adds one block when rotating (1, 1) gives a negative X, so the mesh starts at the far
        // face of the origin block.
        return blockWorldX(0, 0) + (CriticalStructureAlignment.rotateX(1, 1, facing) < 0 ? 1 : 0);
    }

    public int getMeshOriginZ() {
        return blockWorldZ(0, 0) + (CriticalStructureAlignment.rotateZ(1, 1, facing) < 0 ? 1 : 0);
    }

    public AxisAlignedBB getRenderBoundingBox() {
        // The box spans the region from the origin corner to origin plus size on X and Z and plus
        // height on Y.
        return AxisAlignedBB.func_72330_a(getOriginX(), getOriginY(), getOriginZ(), getOriginX() + getRegionSize(),
            getOriginY() + getRegionHeight(), getOriginZ() + getRegionSize());
    }

    public int getControllerX() {
        return layout().controllerX();
    }

    public int getControllerY() {
        return layout().controllerY();
    }

    public int getControllerZ() {
        return layout().controllerZ(loomController);
    }

    public Iterable<CriticalGeometry.Voxel> getResourceHatchPorts() {
        return CriticalCompiledLayout.forState(this).hatchPorts();
    }

    public boolean isStandardHatch(CriticalGeometry.Voxel port) {
        if (worldObj == null) return false;
        int x = blockWorldX(port);
        int z = blockWorldZ(port);
        // The chunk test on x >> 4 and z >> 4 comes first, so the tile is only read in a loaded
        // chunk.
        return worldObj.func_72863_F().func_73149_a(x >> 4, z >> 4)
            && isStandardHatchHost(worldObj.func_147438_o(x, blockWorldY(port.y), z));
    }

    public boolean areLoomChunksLoaded() {
        if (worldObj == null) return false;
        for (CriticalGeometry.Voxel voxel : CriticalLoomStructure.voxels(this)) {
            if (!worldObj.func_72863_F().func_73149_a(blockWorldX(voxel) >> 4, blockWorldZ(voxel) >> 4)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- configuration and access

    public CriticalMachineKind getKind() {
        return configuration.kind;
    }

    public CriticalMachineKind getMachineKind() {
        return configuration.kind;
    }

    public CriticalTier getTier() {
        return configuration.tier;
    }

    public CriticalConfiguration getConfiguration() {
        return configuration;
    }

    public int getParallelPlugins() {
        return configuration.parallel;
    }

    public int getSpeedPlugins() {
        return configuration.speed;
    }

    public int getEfficiencyPlugins() {
        return configuration.economy;
    }

    public boolean hasPhysicalPlugins() {
        // V1 geometry never counts plugins as physical, whatever their number.
        return geometryVersion == 2 && configuration.parallel + configuration.speed + configuration.economy > 0;
    }

    /**
     * Only an idle loom may change its target; a main controller keeps its kind. Plugin counts are
     * non-negative and share the base's eight slots.
     */
    public boolean configure(EntityPlayer player, CriticalTier tier, CriticalMachineKind kind, int parallel,
        int speed, int economy) {
        // Checks run in order: permission, idle journal, kind change allowed, then the built
        // configuration's validity; each refusal leaves status set by fail.
        if (!canUse(player)) return fail("无权配置该临界结构");
        if (hasJournal()) return fail("施工日志进行中，不能更改配置");
        if (!loomController && kind != configuration.kind) return fail("只有织机可以选择目标种类");
        CriticalConfiguration next = new CriticalConfiguration(tier, kind, parallel, speed, economy);
        // Unreleased kinds are refused here, so a loom can only be configured for SOLAR, TURBINE,
        // SUN or BATTERY.
        if (tier == null || !supportsV2Kind(kind) || !next.valid()) return fail("配置无效");
        configuration = next;
        // The first player to configure an unowned journal becomes its owner.
        if (owner.isEmpty() && player != null) owner = player.func_110124_au().toString();
        status = "配置完成";
        markDirty();
        return true;
    }

    /** The owner, an operator, or anyone while nobody owns it. */
    public boolean canUse(EntityPlayer player) {
        if (player == null) return false;
        String id = ownerId();
        // An empty owner id lets every player in; a matching UUID string lets the owner in.
        if (id.isEmpty() || id.equals(player.func_110124_au().toString())) return true;
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Otherwise only a running server whose func_152596_g accepts the player's profile lets
        // the player in.
        return server != null && server.func_71203_ab().func_152596_g(player.func_146103_bH());
    }

    public boolean permitsTerminalAccess(EntityPlayer player) {
        return canUse(player);
    }

    private String ownerId() {
        if (!owner.isEmpty()) return owner;
        // A journal without its own owner takes the GregTech tile's owner UUID when one is set.
        if (host instanceof IGregTechTileEntity gt && gt.getOwnerUuid() != null) return gt.getOwnerUuid().toString();
        return "";
    }

    /** A controller may go only while nothing is built, paid or running. */
    public boolean canRemove() {
        // Every part must be empty: no job or pending start, no spent items in the ledger, no
        // stellar assets, no funded energy batch, no chemical escrow.
        return state == 0 && !startRequested && !ledger.hasSpentItems()
            && !CriticalStellarRuntime.hasAssets(stellarRuntime) && !energyRuntime.func_74767_n("funded")
            && !CriticalEnergyRuntime.hasChemicalEscrow(energyRuntime);
    }

    public boolean canRemoveOrphanedMain(EntityPlayer player) {
        return loomOwnedMain && canUse(player);
    }

    public boolean isLoomJournalOwner() {
        return loomController && geometryVersion == 2 && !legacyV2;
    }

    public boolean isLoomOwnedMain() {
        return loomOwnedMain;
    }

    public boolean isLoomOwnedMainOf(CriticalMachineState journal) {
        // structureId must be non-empty, so two idle journals with empty ids never pair up; the
        // loom's coordinates must also match.
        return loomOwnedMain && journal != null && journal.xCoord == loomX && journal.yCoord == loomY
            && journal.zCoord == loomZ && !structureId.isEmpty() && structureId.equals(journal.structureId);
    }

    /** A main controller placed by a loom takes the loom's geometry and structure. */
    public void setLoomOwnedMain(CriticalMachineState journal) {
        // Copies ownership, configuration and geometry from the loom's journal; state, stage and
        // runtimes of this journal are left as they were.
        loomOwnedMain = true;
        loomX = journal.xCoord;
        loomY = journal.yCoord;
        loomZ = journal.zCoord;
        structureId = journal.structureId;
        configuration = journal.configuration;
        owner = journal.owner;
        geometryVersion = journal.geometryVersion;
        layoutRevision = journal.layoutRevision;
        legacyV2 = journal.legacyV2;
        facing = journal.facing;
        layoutX = journal.layoutX;
        layoutY = journal.layoutY;
        layoutZ = journal.layoutZ;
        markDirty();
    }

    public boolean isFabricationHostValid() {
        MTECriticalMachine machine = machine();
        return machine != null && machine.isLoomStructureValid();
    }

    // ---------------------------------------------------------------- switches

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConstructionEnabled() {
        return enabled;
    }

    public boolean isProductionEnabled() {
        // Both switches must be on: the main switch gates construction and production alike.
        return enabled && productionEnabled;
    }

    public boolean setEnabled(EntityPlayer player, boolean value) {
        if (!canUse(player)) return fail("无权操作该临界结构");
        enabled = value;
        // The controller's own switch follows, as production also waits on it.
        if (host instanceof IGregTechTileEntity gt) {
            if (value) gt.enableWorking();
            else gt.disableWorking();
        }
        // Turning the switch off may hand back a SOLAR structure's night demand through
        // updateSolarPowerDemand.
        if (!value) updateSolarPowerDemand();
        markDirty();
        return true;
    }

    public boolean setProductionEnabled(EntityPlayer player, boolean value) {
        if (!canUse(player)) return fail("无权操作该临界结构");
        productionEnabled = value;
        if (!value) updateSolarPowerDemand();
        markDirty();
        return true;
    }

    public boolean isChunkLoadingEnabled() {
        return chunkLoadingEnabled;
    }

    public void setChunkLoadingEnabled(boolean value) {
        chunkLoadingEnabled = value;
        chunkLoading.setEnabled(value);
        markDirty();
    }

    public CriticalChunkLoading getChunkLoading() {
        return chunkLoading;
    }

    /** Every chunk of the region the structure may occupy. */
    public List<ChunkCoordIntPair> getChunkLoadingFootprint() {
        // Covers every chunk column the region touches; with origin X 30 and size 20 the X columns
        // run from 30 >> 4 = 1 to 49 >> 4 = 3, three columns.
        List<ChunkCoordIntPair> chunks = new ArrayList<>();
        int minX = getOriginX() >> 4;
        int minZ = getOriginZ() >> 4;
        int maxX = (getOriginX() + getRegionSize() - 1) >> 4;
        int maxZ = (getOriginZ() + getRegionSize() - 1) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) chunks.add(new ChunkCoordIntPair(cx, cz));
        }
        return chunks;
    }

    public ChunkCoordIntPair getActiveConstructionChunk() {
        // While pouring, the active foundation chunk wins; later the chunk of the next cell at
        // cursor; null once the stage's cells are used up or outside construction.
        if (state != 1 || worldObj == null) return null;
        int chunk = getFoundationActiveChunkIndex();
        if (chunk >= 0) return foundationChunks.get(chunk);
        List<CriticalGeometry.Voxel> current = stageVoxels();
        if (cursor >= current.size()) return null;
        CriticalGeometry.Voxel next = current.get(cursor);
        return new ChunkCoordIntPair(blockWorldX(next) >> 4, blockWorldZ(next) >> 4);
    }

    // ---------------------------------------------------------------- construction debug

    /** Creative users may skip requirements (1 items, 2 fluids, 3 both), speed the job up and skip energy. */
    public boolean applyConstructionDebug(EntityPlayer player, int requirements, int speed, boolean ignoreEnergy) {
        // Refused unless the player may use the journal, the player's field_75098_d capability is
        // set, and both settings lie in 0 to 3.
        if (!canUse(player) || !player.field_71075_bZ.field_75098_d || requirements < 0 || requirements > 3
            || speed < 0 || speed > 3) return false;
        debugRequirements = requirements;
        debugSpeed = speed;
        debugIgnoreEnergy = ignoreEnergy;
        markDirty();
        return true;
    }

    public boolean resetConstructionDebug(EntityPlayer player) {
        return applyConstructionDebug(player, 0, 0, false);
    }

    public int getConstructionDebugRequirements() {
        return debugRequirements;
    }

    public int getConstructionDebugSpeed() {
        return debugSpeed;
    }

    public boolean getConstructionDebugIgnoreEnergy() {
        return debugIgnoreEnergy;
    }

    // ---------------------------------------------------------------- status

    public int getState() {
        return state;
    }

    public int getStatusCode() {
        return state;
    }

    /**
     * 0 none, 1 energy, 2 materials, 3 occupied or blocked cell, 4 awaiting validation, 5 chunks,
     * 6 permission, 7 disabled.
     */
    public int getReasonCode() {
        return reasonCode;
    }

    public String getStatus() {
        return status;
    }

    public String getDisplayStatusKey() {
        // A queued dismantle and a repair take display priority over the plain status.<state> key.
        if (dismantleRequested) return "ui.dismantle.queued";
        if (state == 4) return "ui.repair.scan";
        return "status." + state;
    }

    public String getRuntimeStatusKey() {
        return runtimeStatusKey;
    }

    public String getRuntimeBlockerKey() {
        return runtimeBlockerKey;
    }

    public String getSupplyTerraceNoticeKey() {
        return "";
    }

    public String getSupplyTerraceNoticeDetail() {
        return "";
    }

    /** Sets the status and answers false, so a refusal reads {@code return state.fail(...)}. */
    public boolean fail(String text) {
        status = text;
        // Only a complete structure gets a runtime blocker key; refusals before that only change
        // status.
        if (state == 2) runtimeBlockerKey = "runtime.blocked";
        return false;
    }

    public boolean failRuntime(String key, String fallback) {
        runtimeStatusKey = key;
        runtimeBlockerKey = "runtime.blocked";
        status = fallback;
        return false;
    }

    public void setRuntimeBatch(int progress, int duration, long eut, String text) {
        batchProgress = progress;
        batchDuration = duration;
        batchEuPerTick = eut;
        status = text;
        // A zero duration reads as idle, so setRuntimeBatch(0, 0, 0, text) is how runtimes report
        // no batch.
        runtimeStatusKey = duration > 0 ? "runtime.working" : "runtime.idle";
    }

    public String getStructureId() {
        return structureId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getVisualHostId() {
        // Created on first request; writeToNBT requests it, so the id is saved and stays stable
        // after the first save.
        if (visualHostId.isEmpty()) visualHostId = UUID.randomUUID().toString();
        return visualHostId;
    }

    public int getStage() {
        return stage;
    }

    public int getCursor() {
        return cursor;
    }

    public int getJobProgress() {
        return getConstructionPlaced();
    }

    /**
     * Counts cells of the current stage actually present in the world, not the cursor, so cells
     * already standing before the stage count as placed.
     */
    public int getConstructionPlaced() {
        if (state == 2) return getJobTotal();
        if (state != 1 || stage < 4) return 0;
        int count = 0;
        for (CriticalGeometry.Voxel voxel : stageVoxels()) if (installed(voxel)) count++;
        return count;
    }

    public int getJobTotal() {
        // Complete structures report every paid cell; construction before stage 4 reports 0.
        if (state == 2) return paidVoxels().size();
        return state == 1 && stage >= 4 ? stageVoxels().size() : 0;
    }

    public int getConstructionElapsedTicks() {
        if (state == 1 && stage == 2) {
            CriticalFoundationChunk chunk = activeFoundation(false);
            // Elapsed heating is the full heating duration minus what the active chunk still
            // needs; no active chunk gives 0.
            return chunk == null ? 0 : CriticalFoundationChunk.HEATING_DURATION - chunk.heatingRemaining();
        }
        return state == 1 && stage >= 4 ? ledger.elapsed() : 0;
    }

    public int getConstructionDurationTicks() {
        if (state == 1 && stage == 2) return CriticalFoundationChunk.HEATING_DURATION;
        return state == 1 && stage >= 4 ? ledger.stageDuration() : 0;
    }

    public boolean usesThreePartConstruction() {
        return !ledger.isPhysicalJob() || ledger.economyVersion() >= 5;
    }

    public boolean isWorking() {
        // && binds before ||: construction counts only while enabled and unblocked, dismantle and
        // repair always, a complete structure only with a running batch and no reason code.
        return state == 1 && enabled && reasonCode == 0 || state == 3 || state == 4
            || state == 2 && batchDuration > 0 && reasonCode == 0;
    }

    public boolean isStructureValidated() {
        return state == 2 && structureValidated;
    }

    public boolean isGeometryValidated() {
        return state == 2 && monitor.getStatus() == CriticalStructureMonitor.Status.VALID;
    }

    public boolean hasKnownStructureDamage() {
        return state == 2 && (monitor.hasKnownDamage() || !broken.isEmpty());
    }

    public boolean isLoomStructureValid() {
        MTECriticalMachine machine = machine();
        return machine != null && machine.isLoomStructureValid();
    }

    public boolean isDismantleRequested() {
        return dismantleRequested;
    }

    public int getRepairPhase() {
        return repairPhase;
    }

    public int getRepairScanProgress() {
        return repairPhase == 1 ? repairCursor : 0;
    }

    public int getRepairScanTotal() {
        return repairPhase == 1 ? monitoredVoxels().size() : 0;
    }

    // ---------------------------------------------------------------- energy

    public long energyCapacity() {
        // Sixteen times the tier's recipe voltage.
        return configuration.tier.recipeVoltage() * 16L;
    }

    public long getEnergyCapacity() {
        return energyCapacity();
    }

    public long getBufferedEnergy() {
        return host instanceof IGregTechTileEntity gt ? gt.getStoredEU() : 0L;
    }

    public long getEnergyStored() {
        return getBufferedEnergy();
    }

    public int getBatchProgress() {
        return batchProgress;
    }

    public int getBatchDuration() {
        return batchDuration;
    }

    public long getBatchEuPerTick() {
        return batchEuPerTick;
    }

    public String getBatchId() {
        return batchId;
    }

    // ---------------------------------------------------------------- the journal's tick

    /** Runs once per tick on the controller that drives this journal. */
    public void updateEntity() {
        // Nothing runs without a world or when worldObj.field_72995_K is set, the same test
        // markDirty uses.
        if (worldObj == null || worldObj.field_72995_K) return;
        // Cleared each tick, so the blocker only reflects refusals made during this tick.
        runtimeBlockerKey = "";
        if (startRequested && state == 0) continueClearance();
        // Chunk loading is kept up in every state except planned.
        if (state != 0) maintainChunks();
        if (state == 1) constructionTick();
        else if (state == 2) completeTick();
        else if (state == 3) dismantleTick();
        else if (state == 4) repairTick();
    }

    private void maintainChunks() {
        if (!chunkLoadingEnabled || !(host instanceof IGregTechTileEntity)) return;
        // Chunks are renewed every 20 world ticks, or at once while the chunk loader is not ready.
        if (worldObj.func_82737_E() % 20L == 0L || !chunkLoading.ready()) {
            chunkLoading.ensureAllStructureChunks(worldObj, host, getChunkLoadingFootprint());
        }
    }

    /** Whether every chunk of the footprint is loaded now. */
    private boolean footprintLoaded() {
        for (ChunkCoordIntPair chunk : getChunkLoadingFootprint()) {
            if (!worldObj.func_72863_F().func_73149_a(chunk.field_77276_a, chunk.field_77275_b)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- start and clearance

    /**
     * Starts the job once the loom is formed, the footprint is loaded and every cell the job
     * builds is free. The free-cell check reads at most 4096 cells a tick; until it is done the
     * answer is false with its progress in the status.
     */
    public boolean startConstruction(EntityPlayer player) {
        // Permission refusals set reason 6 before fail; the loom and kind checks below leave the
        // reason untouched.
        if (!canUse(player)) {
            reasonCode = 6;
            return fail("无权启动施工");
        }
        if (!isLoomJournalOwner()) return fail("只有织机控制器可以施工");
        if (state != 0) return fail("施工日志已在进行");
        if (!supportsV2Kind(configuration.kind)) return fail("该临界种类处于维护冻结");
        MTECriticalMachine machine = machine();
        if (machine == null || !machine.isLoomStructureValid()) {
            reasonCode = 4;
            return fail("织机结构未成形，不能施工");
        }
        // The first call only arms the start and registers the clearance; later calls reuse the
        // scan already under way.
        if (!startRequested) {
            startRequested = true;
            clearanceTargets = null;
            CriticalRuntime.registerClearance(this);
        }
        // One clearance round runs right away, so a footprint of at most 4096 cells can begin its
        // job in this very call.
        if (state == 0) continueClearance();
        return state == 1;
    }

    private void continueClearance() {
        MTECriticalMachine machine = machine();
        // A loom that falls apart during the scan drops the start entirely; the player must call
        // startConstruction again.
        if (machine == null || !machine.isLoomStructureValid()) {
            cancelStart();
            reasonCode = 4;
            fail("织机结构未成形，不能施工");
            return;
        }
        if (chunkLoadingEnabled) chunkLoading.ensureAllStructureChunks(worldObj, host, getChunkLoadingFootprint());
        // Waiting on chunks keeps the start armed; the scan resumes once the footprint is loaded.
        if (!footprintLoaded()) {
            reasonCode = 5;
            fail("等待施工区块加载");
            return;
        }
        // A flagged restart rebuilds the list and scans from zero. With 10000 cells the cursor
        // reaches 4096, 8192 and then 10000 over three ticks, and the job begins on the third.
        if (clearanceTargets == null || clearanceRestart) {
            clearanceTargets = new ArrayList<>();
            for (CriticalGeometry.Voxel voxel : paidVoxels()) {
                clearanceTargets.add(CriticalWorldData.pack(blockWorldX(voxel), blockWorldY(voxel.y), blockWorldZ(voxel)));
            }
            clearanceCursor = 0;
            clearanceRestart = false;
        }
        for (int read = 0; read < CLEARANCE_PER_TICK && clearanceCursor < clearanceTargets.size(); read++) {
            long target = clearanceTargets.get(clearanceCursor);
            int x = CriticalWorldData.unpackX(target);
            int y = CriticalWorldData.unpackY(target);
            int z = CriticalWorldData.unpackZ(target);
            // Any cell that fails the func_147437_c test cancels the start with reason 3 and its
            // coordinates in the status.
            if (!worldObj.func_147437_c(x, y, z)) {
                cancelStart();
                reasonCode = 3;
                fail("施工区域被占用 " + x + "," + y + "," + z);
                return;
            }
            clearanceCursor++;
        }
        // The status shows progress as cursor/total until the scan ends.
        if (clearanceCursor < clearanceTargets.size()) {
            fail("首次施工占位检查 " + clearanceCursor + "/" + clearanceTargets.size());
            return;
        }
        beginJob();
    }

    private void cancelStart() {
        startRequested = false;
        clearanceTargets = null;
        CriticalRuntime.unregisterClearance(this);
    }

    /** A block changed in the world while this journal watches its cells. */
    public void recordClearanceChange(int x, int y, int z) {
        // Own writes and journals without a running scan are ignored; a change on any target cell
        // restarts the scan from its first cell.
        if (ownedWrite || clearanceTargets == null) return;
        if (clearanceTargets.contains(CriticalWorldData.pack(x, y, z))) clearanceRestart = true;
    }

    private void beginJob() {
        List<CriticalGeometry.Voxel> paid = paidVoxels();
        // The ledger is wiped and then frozen with the current configuration, the paid cells and
        // the layout's cache key, so later configuration changes do not reprice this job.
        ledger.resetJob();
        ledger.freezeJob(CriticalConstructionEconomy.freeze(configuration, paid, layout().cacheKey()));
        startRequested = false;
        clearanceTargets = null;
        structureId = UUID.randomUUID().toString();
        jobId = UUID.randomUUID().toString();
        foundationChunks.clear();
        foundation.clear();
        // One foundation chunk per distinct chunk column under the base model, in first-seen
        // order; contains keeps duplicates out.
        for (CriticalGeometry.Voxel voxel : CriticalGeometry.getModel(layout().baseSlug).voxels) {
            ChunkCoordIntPair chunk = new ChunkCoordIntPair(blockWorldX(voxel) >> 4, blockWorldZ(voxel) >> 4);
            if (!foundationChunks.contains(chunk)) {
                foundationChunks.add(chunk);
                foundation.add(new CriticalFoundationChunk());
            }
        }
        foundationRequired = !foundationChunks.isEmpty();
        state = 1;
        // Without foundation chunks the job starts straight at stage 4.
        stage = foundationRequired ? 1 : 4;
        cursor = 0;
        enabled = true;
        reasonCode = 0;
        status = "施工开始";
        // Only the loom is protected at first; paid cells join the protection as place installs
        // them.
        CriticalWorldData.get(worldObj).protect(structureId, loomPositions());
        markDirty();
    }

    // ---------------------------------------------------------------- construction

    private void constructionTick() {
        // Gates are checked in order (switch, loom, chunks, energy) and each sets its own reason
        // code and status.
        if (!enabled) {
            reasonCode = 7;
            status = "施工已暂停";
            return;
        }
        MTECriticalMachine machine = machine();
        if (machine == null || !machine.isLoomStructureValid()) {
            reasonCode = 4;
            status = "等待织机成形";
            return;
        }
        if (!footprintLoaded()) {
            reasonCode = 5;
            status = "等待施工区块加载";
            return;
        }
        // The foundation draws the ninth entry of GTValues.V; body and equipment stages draw the
        // tier's construction voltage.
        long voltage = stage < 4 ? GTValues.V[9] : configuration.tier.constructionVoltage();
        if (!debugIgnoreEnergy && !machine.canConsumeCriticalEnergy(voltage)) {
            reasonCode = 1;
            status = "等待施工电力";
            return;
        }
        // Energy is drawn only on a tick that did work, so waiting for materials costs nothing.
        boolean worked = stage < 4 ? foundationTick(machine) : stageTick(machine);
        if (worked) {
            reasonCode = 0;
            if (!debugIgnoreEnergy) machine.consumeCriticalEnergy(voltage);
        }
        markDirty();
    }

    /** Work a tick does on a duration: plain, 2x, 10x, or the whole duration in 30 ticks. */
    private int work(int baseline, int duration) {
        return CriticalConstructionDebugPolicy.work(baseline, debugSpeed, duration);
    }

    private boolean pays(boolean fluids) {
        // Settings 1 and 3 waive items, 2 and 3 waive fluids: with 2, pays(false) is true and
        // pays(true) is false.
        return fluids ? debugRequirements != 2 && debugRequirements != 3
            : debugRequirements != 1 && debugRequirements != 3;
    }

    /** Pays from the loom's hatches and ME inputs, all or nothing; debug may waive either part. */
    private boolean payConstruction(ItemStack[] items, FluidStack[] fluids) {
        return fundCriticalInputs(pays(false) ? items : new ItemStack[0], pays(true) ? fluids : new FluidStack[0]);
    }

    private boolean foundationTick(MTECriticalMachine machine) {
        long tick = worldObj.func_82737_E();
        // At least 1, so a weak loom still makes progress each tick.
        int baseline = Math.max(1, CriticalFoundationChunk.overclockWork(GTValues.V[9], machine.criticalRecipeVoltage()));
        CriticalFoundationChunk pouring = activeFoundation(true);
        if (pouring != null) {
            stage = 1;
            if (!pouring.funded()) {
                // Items are billed only before a chunk's first cell; each cell pays concrete equal
                // to the total divided by CELLS with integer division.
                ItemStack[] items = pouring.completedCells() == 0
                    ? CriticalFoundationMaterials.items(CriticalFoundationChunk.VERSION) : new ItemStack[0];
                FluidStack concrete = CriticalFoundationMaterials.fluid(
                    CriticalFoundationMaterials.concreteAmount(CriticalFoundationChunk.VERSION) / CriticalFoundationChunk.CELLS);
                // A failed payment leaves the chunk unfunded and returns false, so the tick draws
                // no energy.
                if (!payConstruction(items, new FluidStack[] { concrete })) return waitMaterials();
                pouring.setFunded();
            }
            // The work rate is derived from the whole chunk's pour time, cellDuration times CELLS.
            pouring.pour(work(baseline, pouring.cellDuration() * CriticalFoundationChunk.CELLS), tick);
            status = "地基浇筑";
            return true;
        }
        // activeFoundation(true) must be null here, so every chunk is poured before any chunk
        // heats.
        CriticalFoundationChunk heating = activeFoundation(false);
        if (heating != null) {
            stage = 2;
            // The heat is worked out before funding, so the steam billed matches exactly the
            // heating this tick applies.
            int heat = heatingWork(heating, machine);
            if (!heating.heatingFunded()) {
                FluidStack steam = heatingSteam(heat);
                if (!payConstruction(new ItemStack[0], new FluidStack[] { steam })) return waitMaterials();
                heating.fundHeating(heat);
            }
            heating.heat(heat, tick);
            status = "地基加热";
            return true;
        }
        // Curing runs on all unfinished chunks at once, unlike pouring and heating which go one
        // chunk at a time.
        stage = 3;
        boolean curing = false;
        ItemStack singularity = GTSRItemList.CriticalSteamEntangledSingularity.get(1);
        // Every singularity in the loom's inputs is taken in one go, and that same count is
        // applied to each unfinished chunk.
        long accelerators = singularity == null ? 0L : machine.consumeAllCriticalInputItem(singularity).amount;
        for (CriticalFoundationChunk chunk : foundation) {
            if (chunk.complete()) continue;
            curing = true;
            if (accelerators > 0) chunk.accelerate(accelerators);
            chunk.cure(work(1, CriticalFoundationChunk.CURING_DURATION), tick);
        }
        if (curing && !foundationComplete()) {
            status = "地基养护";
            return true;
        }
        // Reached once every chunk is complete; stage 4 starts with a fresh stage in the ledger
        // and cursor 0.
        stage = 4;
        cursor = 0;
        ledger.resetStage();
        status = "地基完成";
        return true;
    }

    /** Heating work of the next tick: the foundation's baseline, sped up by debug, at most what is left. */
    private int heatingWork(CriticalFoundationChunk heating, MTECriticalMachine machine) {
        int baseline = Math.max(1, CriticalFoundationChunk.overclockWork(GTValues.V[9], machine.criticalRecipeVoltage()));
        // The work is clamped to what the chunk still needs, so the last tick never over-heats or
        // over-bills steam.
        return Math.min(heating.heatingRemaining(), work(baseline, CriticalFoundationChunk.HEATING_DURATION));
    }

    private static FluidStack heatingSteam(int heat) {
        // The multiplication is done in long so a large heat value cannot overflow int.
        return GTModHandler.getSuperHeatedSteam((long) CriticalFoundationChunk.HEATING_STEAM_PER_TICK * heat);
    }

    private boolean waitMaterials() {
        reasonCode = 2;
        status = "等待施工材料";
        return false;
    }

    /** The first chunk still pouring, or (for false) the first one still heating. */
    private CriticalFoundationChunk activeFoundation(boolean pour) {
        for (CriticalFoundationChunk chunk : foundation) {
            // A heating chunk must already be poured; chunks that finished heating are skipped.
            if (pour ? !chunk.poured() : chunk.poured() && chunk.heatingRemaining() > 0) return chunk;
        }
        return null;
    }

    private boolean foundationComplete() {
        for (CriticalFoundationChunk chunk : foundation) if (!chunk.complete()) return false;
        return true;
    }

    /** Rounds of the current stage: pay the round, let its time pass, place what the escrow covers. */
    private boolean stageTick(MTECriticalMachine machine) {
        List<CriticalGeometry.Voxel> current = stageVoxels();
        // A stage with no cells moves on at once.
        if (current.isEmpty()) return nextStage();
        // The stage's cells are snapshotted in the ledger once, on the stage's first tick.
        if (!ledger.hasStageSnapshot()) ledger.snapshotPhysicalStage(current);
        int budget = work(1, ledger.stageDuration());
        // One placement per tick, unless debug speed 3 lets the policy raise the budget from the
        // stage size.
        int placements = debugSpeed == 3 ? CriticalConstructionDebugPolicy.placementBudget(current.size()) : 1;
        boolean worked = false;
        while (budget > 0) {
            CriticalConstructionLedger.Round round = ledger.planPhysicalRound(budget, current);
            // A round is paid once; after that its funded flag lets later ticks keep placing
            // without paying again.
            if (!ledger.funded()) {
                ItemStack[] items = round.items();
                FluidStack[] fluids = round.fluids();
                if (!payConstruction(items, fluids)) {
                    status = "等待施工材料 " + machine.getCriticalInputOverviewForGui();
                    reasonCode = 2;
                    // A shortage returns whatever earlier rounds of this tick already did, so that
                    // work is still billed energy.
                    return worked;
                }
                ledger.recordRoundPayment(items, fluids);
            }
            // A round may cover fewer cells than its voxelEnd says when the stage is shorter.
            int end = Math.min(round.voxelEnd, current.size());
            while (cursor < end && placements > 0) {
                CriticalGeometry.Voxel voxel = current.get(cursor);
                // Cells already standing are skipped without using up a placement.
                if (!installed(voxel)) {
                    // A failed placement keeps cursor on the blocked cell, so the next tick tries
                    // it again.
                    if (!place(voxel, machine)) return worked;
                    placements--;
                }
                cursor++;
            }
            worked = true;
            ledger.advanceElapsed(round.next);
            budget -= round.advance;
            // A round closes only when its time has passed and its cells are placed; a round that
            // gives no time advance breaks the loop instead of spinning.
            if (ledger.elapsed() >= round.end && cursor >= end) {
                ledger.completeRound();
            } else if (round.advance == 0) {
                break;
            }
            // The stage ends when both its full duration and all its cells are done.
            if (ledger.elapsed() >= ledger.stageDuration() && cursor >= current.size()) return nextStage();
        }
        status = "施工阶段 " + stage + " " + getConstructionPlaced() + "/" + current.size();
        return worked;
    }

    private boolean nextStage() {
        ledger.resetStage();
        cursor = 0;
        // Stage 9 is the last: finishing it completes the construction instead of moving on.
        if (stage >= 9) {
            completeConstruction();
            return true;
        }
        stage++;
        return true;
    }

    private boolean installed(CriticalGeometry.Voxel voxel) {
        // The controller cell counts as installed only when this journal's own main controller
        // stands there.
        if (CriticalLayoutDefinition.isController(voxel)) return mainControllerStands();
        int x = blockWorldX(voxel);
        int y = blockWorldY(voxel.y);
        int z = blockWorldZ(voxel);
        // Same block as the layout and func_72805_g reading 0, the value place writes.
        return worldObj.func_147439_a(x, y, z) == voxel.block && worldObj.func_72805_g(x, y, z) == 0;
    }

    private boolean mainControllerStands() {
        CriticalGeometry.Voxel main = mainController();
        if (main == null) return false;
        TileEntity tile = worldObj.func_147438_o(blockWorldX(main), blockWorldY(main.y), blockWorldZ(main));
        // The tile must be a critical machine that is not a kind selector, presets this journal's
        // kind, and names this journal as its loom.
        return tile instanceof IGregTechTileEntity gt && gt.getMetaTileEntity() instanceof MTECriticalMachine other
            && !other.isKindSelector() && other.getPresetKind() == configuration.kind
            && other.getLocalCriticalState().isLoomOwnedMainOf(this);
    }

    private CriticalGeometry.Voxel mainController() {
        for (CriticalGeometry.Voxel voxel : paidVoxels()) if (CriticalLayoutDefinition.isController(voxel)) return voxel;
        return null;
    }

    /** Places one paid voxel; an occupied or protected cell stops the job there. */
    private boolean place(CriticalGeometry.Voxel voxel, MTECriticalMachine machine) {
        int x = blockWorldX(voxel);
        int y = blockWorldY(voxel.y);
        int z = blockWorldZ(voxel);
        // The cell is checked with func_147437_c first (reason 3), then for edit rights under the
        // owner (reason 6).
        if (!worldObj.func_147437_c(x, y, z)) {
            reasonCode = 3;
            status = "施工位置被占用 " + x + "," + y + "," + z;
            return false;
        }
        if (!access.canEdit(worldObj, ownerId(), x, y, z)) {
            reasonCode = 6;
            status = "施工者无权在此放置 " + x + "," + y + "," + z;
            return false;
        }
        boolean placed;
        // The finally block ends the owned write even if placement throws, so ownedWrite never
        // stays set.
        beginWrite(x, y, z);
        try {
            placed = CriticalLayoutDefinition.isController(voxel)
                ? new CriticalStructures.ControllerElement(false, configuration.kind).placeController(machine, worldObj, x, y, z)
                : worldObj.func_147465_d(x, y, z, voxel.block, 0, 3);
        } finally {
            endWrite(x, y, z);
        }
        if (!placed) {
            reasonCode = 3;
            status = "施工位置拒绝放置 " + x + "," + y + "," + z;
            return false;
        }
        // A placed cell is recorded in the ledger and protected straight away, both locally and in
        // the world's records.
        ledger.markPhysicalInstalled(voxel);
        protection.add(CriticalWorldData.pack(x, y, z));
        CriticalWorldData.get(worldObj).protect(structureId, allProtected());
        return true;
    }

    private void beginWrite(int x, int y, int z) {
        ownedWrite = true;
        CriticalBlockProtection.beginOwnedWrite(worldObj, x, y, z);
    }

    private void endWrite(int x, int y, int z) {
        CriticalBlockProtection.endOwnedWrite(worldObj, x, y, z);
        ownedWrite = false;
    }

    private void completeConstruction() {
        state = 2;
        stage = 9;
        cursor = 0;
        CriticalRuntime.unregisterClearance(this);
        // The monitor is primed for the full monitored count, and validation starts from its
        // status.
        monitor.primeConstruction(monitoredVoxels().size());
        structureValidated = monitor.getStatus() == CriticalStructureMonitor.Status.VALID;
        broken.clear();
        // Protection is rebuilt from allProtected, which in state 2 holds every paid cell plus the
        // loom.
        protection.clear();
        protection.addAll(allProtected());
        CriticalWorldData.get(worldObj).protect(structureId, protection);
        status = "施工完成，结构已校验";
        reasonCode = 0;
    }

    // ---------------------------------------------------------------- layout voxels

    /** Every voxel the job builds: the layout without the hand-built loom. */
    private List<CriticalGeometry.Voxel> paidVoxels() {
        // Recomputed on each call, in the compiled layout's order; dismantle walks this order
        // backwards.
        List<CriticalGeometry.Voxel> paid = new ArrayList<>();
        for (CriticalGeometry.Voxel voxel : CriticalCompiledLayout.forState(this).voxels()) {
            if (!CriticalLayoutDefinition.isLoom(voxel)) paid.add(voxel);
        }
        return paid;
    }

    private List<CriticalGeometry.Voxel> stageVoxels() {
        if (!ledger.isPhysicalJob()) return Collections.emptyList();
        List<CriticalGeometry.Voxel> result = new ArrayList<>();
        // A cell belongs to the stage the frozen physical job assigns it.
        for (CriticalGeometry.Voxel voxel : paidVoxels()) if (ledger.physicalJob().stage(voxel) == stage) result.add(voxel);
        return result;
    }

    /** The formed structure's cells: body, controllers and the loom except its hatch ports. */
    private List<CriticalGeometry.Voxel> monitoredVoxels() {
        // Paid cells plus the loom; the loom's hatch port cells are not monitored.
        List<CriticalGeometry.Voxel> result = new ArrayList<>(paidVoxels());
        for (CriticalGeometry.Voxel voxel : CriticalLoomStructure.voxels(this)) {
            if (!CriticalStructures.isHatchPosition(voxel)) result.add(voxel);
        }
        return result;
    }

    private Set<Long> loomPositions() {
        Set<Long> positions = new LinkedHashSet<>();
        for (CriticalGeometry.Voxel voxel : CriticalLoomStructure.voxels(this)) {
            if (!CriticalStructures.isHatchPosition(voxel)) positions.add(worldPosition(voxel));
        }
        return positions;
    }

    private Set<Long> allProtected() {
        Set<Long> positions = loomPositions();
        for (CriticalGeometry.Voxel voxel : paidVoxels()) {
            // && binds before ||: a complete structure protects every paid cell, a job in progress
            // only the cells already installed.
            if (state == 2 || ledger.isPhysicalJob() && installed(voxel)) positions.add(worldPosition(voxel));
        }
        return positions;
    }

    private long worldPosition(CriticalGeometry.Voxel voxel) {
        return CriticalWorldData.pack(blockWorldX(voxel), blockWorldY(voxel.y), blockWorldZ(voxel));
    }

    // ---------------------------------------------------------------- the formed structure

    private void completeTick() {
        CriticalWorldData data = CriticalWorldData.get(worldObj);
        // A reported change or a pending damage scan asks the monitor for a fast sweep.
        if (data.takeChanged(structureId) || damageScanPending) monitor.requestFastSweep();
        List<CriticalGeometry.Voxel> peers = monitoredVoxels();
        monitor.tickSamples(peers.size(), index -> sample(peers.get(index)));
        // A pending scan is satisfied once the monitor has settled on a status other than PENDING
        // or UNLOADED.
        if (monitor.getStatus() != CriticalStructureMonitor.Status.PENDING
            && monitor.getStatus() != CriticalStructureMonitor.Status.UNLOADED) damageScanPending = false;
        for (Long removed : data.removed(structureId)) broken.add(removed);
        // Valid needs both a VALID monitor and no known broken positions.
        structureValidated = monitor.getStatus() == CriticalStructureMonitor.Status.VALID && broken.isEmpty();
        if (!structureValidated) {
            reasonCode = 4;
            runtimeStatusKey = "runtime.unformed";
        } else if (reasonCode == 4) {
            reasonCode = 0;
        }
        produce();
    }

    private CriticalStructureMonitor.Sample sample(CriticalGeometry.Voxel voxel) {
        int x = blockWorldX(voxel);
        int y = blockWorldY(voxel.y);
        int z = blockWorldZ(voxel);
        // A cell in an unloaded chunk is reported as such and never marked broken.
        if (!worldObj.func_72863_F().func_73149_a(x >> 4, z >> 4)) return CriticalStructureMonitor.Sample.UNLOADED;
        // Loom cells are matched by the loom structure; paid cells by installed.
        boolean match = CriticalLayoutDefinition.isLoom(voxel) ? CriticalLoomStructure.matchesVoxel(this, voxel)
            : installed(voxel);
        long position = CriticalWorldData.pack(x, y, z);
        if (match) {
            // A cell that matches again leaves the broken set and is restored in the world's
            // records.
            if (broken.remove(position)) CriticalWorldData.get(worldObj).restore(structureId, position);
            return CriticalStructureMonitor.Sample.MATCH;
        }
        broken.add(position);
        return CriticalStructureMonitor.Sample.BROKEN;
    }

    // ---------------------------------------------------------------- production

    private void produce() {
        MTECriticalMachine machine = machine();
        CriticalMachineKind kind = configuration.kind;
        // SUN runs its stellar tick; kinds other than SOLAR, TURBINE and BATTERY produce nothing
        // here.
        if (kind == CriticalMachineKind.SUN) {
            stellarTick(machine);
            return;
        }
        if (kind != CriticalMachineKind.SOLAR && kind != CriticalMachineKind.TURBINE
            && kind != CriticalMachineKind.BATTERY) return;
        boolean allowed = isProductionEnabled() && structureValidated && machine != null
            && (((IGregTechTileEntity) host).isAllowedToWork() || machine.isStructureStopInProgress());
        if (allowed) {
            // A battery with chemical escrow, no funded batch and an empty chemical compound
            // payment list settles the escrow before the tick.
            if (kind == CriticalMachineKind.BATTERY && !energyRuntime.func_74767_n("funded")
                && CriticalEnergyRuntime.hasChemicalEscrow(energyRuntime)
                && energyRuntime.func_150295_c("chemicalCompoundPayment", 10).func_74745_c() == 0) {
                CriticalEnergyRuntime.settleChemicalEscrow(this, machine);
            }
            CriticalEnergyRuntime.tick(this, machine);
        } else {
            // When not allowed, the batch display is reset only if no batch is funded, so a funded
            // batch keeps its numbers.
            CriticalEnergyRuntime.idleTick(this);
            if (!energyRuntime.func_74767_n("funded")) {
                setRuntimeBatch(0, 0, 0L, structureValidated ? "生产已停止" : "结构待校验");
                updateSolarPowerDemand();
            }
            runtimeStatusKey = structureValidated ? "runtime.disabled" : "runtime.unformed";
        }
    }

    public NBTTagCompound energyRuntimeData() {
        return energyRuntime;
    }

    public NBTTagCompound getStellarRuntimeData() {
        return stellarRuntime;
    }

    public NBTTagCompound getStellarRuntimeSnapshot() {
        NBTTagCompound snapshot = CriticalStellarRuntime.snapshot(stellarRuntime);
        // The snapshot is extended with the pause flag and whether the machine has a stellar
        // refund output.
        snapshot.func_74757_a("productionPaused", stellarRuntime.func_74767_n("productionPaused"));
        MTECriticalMachine machine = machine();
        snapshot.func_74757_a("refundOutput", machine != null && machine.hasCriticalStellarRefundOutput());
        return snapshot;
    }

    /**
     * Bills ignition and sustain each tick; while the star burns and production is not paused it
     * runs native fusion batches of 400 ticks, paying their EU each tick after the sustain.
     */
    private void stellarTick(MTECriticalMachine machine) {
        if (machine == null) return;
        CriticalStellarRuntime.PowerPort port = machine.criticalStellarPowerPort();
        boolean running = isProductionEnabled() && ((IGregTechTileEntity) host).isAllowedToWork();
        // The runtime is billed every tick, whether or not production runs, with chunk load,
        // running and validation flags passed in.
        CriticalStellarRuntime.tick(stellarRuntime, port, structureId, worldObj.func_82737_E(), true,
            footprintLoaded(), running, structureValidated, false);
        if (!CriticalStellarRuntime.ready(stellarRuntime)) {
            runtimeStatusKey = stellarRuntime.func_74767_n("hot") ? "runtime.sun.sustain" : "runtime.sun.ignition";
            // While not ready, the batch display is reset only if no fusion batch is held.
            if (fusionBatch == null) setRuntimeBatch(0, 0, 0L, status);
            return;
        }
        if (fusionBatch == null) {
            // Pausing only stops new batches; a batch already running keeps going.
            if (stellarRuntime.func_74767_n("productionPaused") || !running) {
                runtimeStatusKey = "runtime.sun.paused";
                return;
            }
            RecipeMatch match = CriticalGTRecipes.matchFusion(this, machine);
            if (match == null) {
                setRuntimeBatch(0, 0, 0L, "恒星维持中，等待聚变原料");
                return;
            }
            // A failed funding leaves status and reason 2 set by fundCriticalInputs; no batch
            // opens.
            if (!fundCriticalInputs(match.itemInputs, match.fluidInputs)) return;
            fusionBatch = match;
            batchId = UUID.randomUUID().toString();
            batchProgress = 0;
        }
        // An unpaid tick does not advance the batch.
        if (!CriticalStellarRuntime.payProcessing(stellarRuntime, port, batchId, fusionBatch.euPerTick)) {
            runtimeStatusKey = "runtime.sun.processing_unpaid";
            return;
        }
        // Progress counts paid ticks; a 400-tick batch delivers on the tick progress reaches 400.
        setRuntimeBatch(batchProgress + 1, fusionBatch.durationTicks, fusionBatch.euPerTick,
            "聚变 " + (batchProgress + 1) + "/" + fusionBatch.durationTicks);
        if (batchProgress < fusionBatch.durationTicks) return;
        List<CriticalEnergyPorts.FluidAmount> fluids = new ArrayList<>();
        for (FluidStack fluid : fusionBatch.fluidOutputs) {
            if (fluid != null) fluids.add(new CriticalEnergyPorts.FluidAmount(fluid, BigInteger.valueOf(fluid.amount)));
        }
        CriticalEnergyPorts.OutputPlan plan = CriticalEnergyPorts.outputs(machine, fluids, fusionBatch.itemOutputs);
        if (plan == null) {
            // Progress is set back one tick, so the next paid tick reaches the duration again and
            // retries delivery: 400 becomes 399, then 400.
            batchProgress = fusionBatch.durationTicks - 1;
            failRuntime("runtime.output_blocked", "等待批次输出空间");
            return;
        }
        // Outputs are committed before the batch is finished in the runtime, then the batch is
        // dropped.
        plan.commit();
        CriticalStellarRuntime.finishBatch(stellarRuntime, port);
        fusionBatch = null;
        batchId = "";
        setRuntimeBatch(0, 0, 0L, "聚变批次交付完成");
    }

    public boolean selectStellarProductionPaused(EntityPlayer player) {
        if (!canUse(player) || configuration.kind != CriticalMachineKind.SUN) return false;
        // Each call flips the pause flag.
        stellarRuntime.func_74757_a("productionPaused", !stellarRuntime.func_74767_n("productionPaused"));
        markDirty();
        return true;
    }

    /** Puts the star out: the paid but unconsumed EU comes back, the running batch is dropped. */
    public boolean shutdownStellar(EntityPlayer player) {
        if (!canUse(player) || configuration.kind != CriticalMachineKind.SUN) return false;
        MTECriticalMachine machine = machine();
        if (machine == null) return false;
        CriticalStellarRuntime.shutdown(stellarRuntime, machine.criticalStellarPowerPort());
        fusionBatch = null;
        batchId = "";
        setRuntimeBatch(0, 0, 0L, "恒星已熄灭");
        markDirty();
        // The answer is false when the runtime marks the shutdown uncertain.
        return !stellarRuntime.func_74767_n("uncertain");
    }

    /** A batch an older version opened, which this journal holds no record of. */
    public boolean canCancelLegacyStellarBatch() {
        return configuration.kind == CriticalMachineKind.SUN && fusionBatch == null
            && !stellarRuntime.func_74779_i("processingBatch").isEmpty();
    }

    public boolean cancelLegacyStellarBatch(EntityPlayer player) {
        MTECriticalMachine machine = machine();
        if (!canUse(player) || !canCancelLegacyStellarBatch() || machine == null) return false;
        CriticalStellarRuntime.finishBatch(stellarRuntime, machine.criticalStellarPowerPort());
        markDirty();
        return true;
    }

    public int getSteamMode() {
        // floorMod keeps the mode in 0 to 5 even for a negative stored value: -1 reads as 5.
        return Math.floorMod(energyRuntime.func_74762_e("steamMode"), 6);
    }

    /** 0 water, 1 solar salt, 2 plasma. */
    public int getSolarRoute() {
        // Plasma wins when both flags are set.
        return energyRuntime.func_74767_n("solarPlasmaMode") ? 2 : energyRuntime.func_74767_n("solarSaltMode") ? 1 : 0;
    }

    public boolean selectSolarSaltMode(EntityPlayer player) {
        if (!canUse(player) || configuration.kind != CriticalMachineKind.SOLAR) return false;
        // Cycles water, salt, plasma, water: (2 + 1) % 3 = 0.
        int next = (getSolarRoute() + 1) % 3;
        energyRuntime.func_74757_a("solarSaltMode", next == 1);
        energyRuntime.func_74757_a("solarPlasmaMode", next == 2);
        markDirty();
        return true;
    }

    public boolean selectSteamMode(EntityPlayer player) {
        if (!canUse(player) || configuration.kind != CriticalMachineKind.SOLAR) return false;
        energyRuntime.func_74768_a("steamMode", (getSteamMode() + 1) % 6);
        markDirty();
        return true;
    }

    public String getProcessingMode() {
        return processingMode;
    }

    public boolean selectProcessingMode(EntityPlayer player, String mode) {
        if (!canUse(player) || !CriticalProcessingModes.isAllowed(configuration.kind, mode)) return false;
        processingMode = mode;
        markDirty();
        return true;
    }

    public boolean holdsNightForGui() {
        return worldObj != null && !structureId.isEmpty()
            && structureId.equals(CriticalWorldData.get(worldObj).nightHolder());
    }

    /** A solar boiler that stopped and holds no batch gives the night back. */
    public void updateSolarPowerDemand() {
        if (configuration.kind == CriticalMachineKind.SOLAR && !isProductionEnabled()
            && !energyRuntime.func_74767_n("funded")) releaseSolarNightDemand();
    }

    public void releaseSolarNightDemand() {
        if (worldObj != null && !worldObj.field_72995_K && !structureId.isEmpty()) {
            CriticalWorldData.get(worldObj).releaseNight(structureId);
        }
    }

    /** Takes the inputs from the journal host's hatches and ME inputs, all or nothing. */
    public boolean fundCriticalInputs(ItemStack[] items, FluidStack[] fluids) {
        // An empty bill succeeds without needing a machine.
        if (items.length == 0 && fluids.length == 0) return true;
        MTECriticalMachine machine = machine();
        if (machine == null) return fail("没有真实工作仓口");
        // Any result other than SUCCESS or SHORTAGE is reported as an uncertain deduction.
        CriticalNativeMEFunding.Result result = machine.fundCriticalHatchInputs(items, fluids);
        if (result == CriticalNativeMEFunding.Result.SUCCESS) return true;
        reasonCode = 2;
        return fail(result == CriticalNativeMEFunding.Result.SHORTAGE ? "等待输入材料" : "输入扣除结果不确定");
    }

    public boolean canDeliverScaledBatch(ItemStack[] items, List<CriticalEnergyPorts.FluidAmount> fluids) {
        MTECriticalMachine machine = machine();
        // Delivery is possible only when an output plan exists for every item and fluid.
        return machine != null && CriticalEnergyPorts.outputs(machine, fluids, items) != null;
    }

    // ---------------------------------------------------------------- repair and dismantle

    /** Rebuilds what went missing from a formed structure: a scan, then the missing cells paid again. */
    public boolean repairStructure(EntityPlayer player) {
        if (!canUse(player)) return fail("无权修复");
        // Repair needs a complete structure with known damage.
        if (state != 2 || !hasKnownStructureDamage()) return fail("结构没有已知损坏");
        state = 4;
        repairPhase = 1;
        repairCursor = 0;
        repairMissing = new ArrayList<>();
        markDirty();
        return true;
    }

    private void repairTick() {
        MTECriticalMachine machine = machine();
        List<CriticalGeometry.Voxel> peers = monitoredVoxels();
        if (repairPhase == 1) {
            // The scan reads up to 4096 monitored cells a tick; missing paid cells are marked
            // damaged in the ledger and queued, loom cells are not.
            for (int read = 0; read < CLEARANCE_PER_TICK && repairCursor < peers.size(); read++) {
                CriticalGeometry.Voxel voxel = peers.get(repairCursor++);
                if (!CriticalLayoutDefinition.isLoom(voxel) && !installed(voxel)) {
                    ledger.markPhysicalDamaged(voxel);
                    repairMissing.add(voxel);
                }
            }
            if (repairCursor < peers.size()) return;
            repairPhase = 2;
            repairCursor = 0;
        }
        // Up to 64 missing cells are rebuilt a tick, each billed on its own from the ledger's bill
        // for that cell.
        for (int done = 0; done < REWORK_PER_TICK && repairCursor < repairMissing.size(); done++) {
            CriticalGeometry.Voxel voxel = repairMissing.get(repairCursor);
            ItemStack[] bill = ledger.physicalJob().bill(voxel);
            if (!ledger.funded()) {
                if (!payConstruction(bill, new FluidStack[0])) {
                    waitMaterials();
                    return;
                }
                ledger.recordRoundPayment(bill, new FluidStack[0]);
            }
            // A missing machine or a failed placement leaves repairCursor on that cell for the
            // next tick.
            if (machine == null || !place(voxel, machine)) return;
            // ledger.resetStage runs after each rebuilt cell, before the next cell's ledger.funded
            // check.
            ledger.resetStage();
            CriticalWorldData.get(worldObj).restore(structureId, worldPosition(voxel));
            broken.remove(worldPosition(voxel));
            repairCursor++;
        }
        if (repairCursor < repairMissing.size()) return;
        // Once all are rebuilt the loom cells are restored in the world's records too, and the
        // structure goes back to complete with a fast sweep to validate it.
        broken.clear();
        for (CriticalGeometry.Voxel voxel : CriticalLoomStructure.voxels(this)) {
            CriticalWorldData.get(worldObj).restore(structureId, worldPosition(voxel));
        }
        repairPhase = 0;
        repairMissing = new ArrayList<>();
        state = 2;
        monitor.requestFastSweep();
        status = "修复完成，等待结构校验";
        markDirty();
    }

    /**
     * Takes the built structure down again, newest stage first. Escrow and the recoverable share
     * of the installed material come back into the loom's outputs; runtimes must hold nothing.
     */
    public boolean startDismantle(EntityPlayer player) {
        if (!canUse(player)) return fail("无权拆除");
        // || binds last: refused when the state is neither constructing nor complete, or the
        // journal is not the loom owner.
        if (state != 1 && state != 2 || !isLoomJournalOwner()) return fail("没有可拆除的施工");
        if (CriticalStellarRuntime.hasAssets(stellarRuntime) || energyRuntime.func_74767_n("funded")
            || CriticalEnergyRuntime.hasChemicalEscrow(energyRuntime)) return fail("运行账本未结清，不能拆除");
        dismantleRequested = true;
        state = 3;
        // The cursor starts past the last paid cell and counts down in dismantleTick.
        cursor = paidVoxels().size();
        releaseSolarNightDemand();
        markDirty();
        return true;
    }

    private void dismantleTick() {
        List<CriticalGeometry.Voxel> paid = paidVoxels();
        for (int done = 0; done < REWORK_PER_TICK && cursor > 0; done++) {
            // Cells not standing are skipped without counting against nothing but the loop's 64.
            CriticalGeometry.Voxel voxel = paid.get(--cursor);
            if (!installed(voxel)) continue;
            int x = blockWorldX(voxel);
            int y = blockWorldY(voxel.y);
            int z = blockWorldZ(voxel);
            beginWrite(x, y, z);
            try {
                worldObj.func_147468_f(x, y, z);
            } finally {
                endWrite(x, y, z);
            }
        }
        if (cursor > 0) return;
        // Recovery is paid out only after every cell is gone, then the ledger and world records
        // are cleared and the journal returns to planned.
        for (ItemStack item : ledger.recoveryItems(worldObj.func_82737_E())) deliver(item);
        ledger.clearSpentItems();
        ledger.clearPaidFluids();
        ledger.resetJob();
        CriticalWorldData.get(worldObj).release(structureId);
        CriticalRenderAnchors.remove(this);
        chunkLoading.release();
        structureId = "";
        jobId = "";
        state = 0;
        stage = 0;
        dismantleRequested = false;
        structureValidated = false;
        broken.clear();
        protection.clear();
        foundation.clear();
        foundationChunks.clear();
        monitor.reset();
        status = "拆除完成";
        markDirty();
    }

    /** Queues an item for the controller to hand to its output buses. */
    private void deliver(ItemStack item) {
        for (int slot = OUTPUT_SLOT; slot < INVENTORY_SIZE; slot++) {
            if (inventory[slot] == null) {
                inventory[slot] = item.func_77946_l();
                return;
            }
            if (inventory[slot].func_77969_a(item) && ItemStack.func_77970_a(inventory[slot], item)
                && (long) inventory[slot].field_77994_a + item.field_77994_a <= Integer.MAX_VALUE) {
                inventory[slot].field_77994_a += item.field_77994_a;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- damage highlight

    public boolean requestDamageHighlight(EntityPlayerMP player) {
        if (!canUse(player) || state == 0 || structureId.isEmpty()) return false;
        damageScanPending = true;
        return true;
    }

    public DamageHighlightSnapshot getDamageHighlightSnapshot() {
        // Joins locally known broken cells with those the world reports removed, without
        // duplicates.
        Set<Long> damaged = new LinkedHashSet<>(broken);
        if (worldObj != null && !structureId.isEmpty()) damaged.addAll(CriticalWorldData.get(worldObj).removed(structureId));
        // With 1500 damaged positions the array holds 1024 triples (3072 ints) while knownTotal
        // stays 1500.
        int count = Math.min(HIGHLIGHT_LIMIT, damaged.size());
        int[] positions = new int[count * 3];
        int index = 0;
        for (long position : damaged) {
            if (index >= count * 3) break;
            positions[index++] = CriticalWorldData.unpackX(position);
            positions[index++] = CriticalWorldData.unpackY(position);
            positions[index++] = CriticalWorldData.unpackZ(position);
        }
        return new DamageHighlightSnapshot(damaged.size(), damageScanPending, positions);
    }

    // ---------------------------------------------------------------- protection and visuals

    public boolean protectsPlayerBreak(int x, int y, int z) {
        return protection.contains(CriticalWorldData.pack(x, y, z));
    }

    public void readProtectionSnapshot(NBTTagCompound snapshot) {
        protection.clear();
        for (long position : readLongs(snapshot.func_74770_j("positions"))) protection.add(position);
    }

    /** A new descriptor for the render anchor; the caller may change it. */
    public NBTTagCompound getVisualData() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("structureId", structureId);
        tag.func_74757_a("valid", isStructureValidated());
        tag.func_74768_a("state", state);
        tag.func_74757_a("loomController", loomController);
        tag.func_74782_a("configuration", configuration.write());
        writeGeometry(tag);
        tag.func_74768_a("cycleTicks", batchProgress);
        tag.func_74768_a("constructionElapsed", getConstructionElapsedTicks());
        tag.func_74768_a("cursor", cursor);
        tag.func_74768_a("status", getStatusCode());
        // Protection positions go to clients only while the journal holds a job or structure.
        if (state != 0) {
            NBTTagCompound snapshot = new NBTTagCompound();
            snapshot.func_74773_a("positions", writeLongs(protection));
            tag.func_74782_a("protection", snapshot);
        }
        return tag;
    }

    public void readVisualData(NBTTagCompound tag) {
        structureId = tag.func_74779_i("structureId");
        visualHostId = tag.func_74779_i("visualHostId");
        state = tag.func_74762_e("state");
        structureValidated = tag.func_74767_n("valid");
        loomController = tag.func_74767_n("loomController");
        if (tag.func_74764_b("configuration")) configuration = CriticalConfiguration.read(tag.func_74775_l("configuration"));
        readGeometry(tag);
        batchProgress = tag.func_74762_e("cycleTicks");
        cursor = tag.func_74762_e("cursor");
        // Protection is read through CriticalBlockProtection rather than straight into the
        // protection set.
        CriticalBlockProtection.readClientSnapshot(this, tag);
    }

    private void writeGeometry(NBTTagCompound tag) {
        tag.func_74768_a("geometryVersion", geometryVersion);
        tag.func_74768_a("layoutRevision", layoutRevision);
        tag.func_74757_a("legacyV2", legacyV2);
        tag.func_74768_a("facing", facing.ordinal());
        tag.func_74768_a("layoutX", layoutX);
        tag.func_74768_a("layoutY", layoutY);
        tag.func_74768_a("layoutZ", layoutZ);
    }

    private void readGeometry(NBTTagCompound tag) {
        // A tag without these keys reads as geometry version 2 and the current layout revision.
        geometryVersion = tag.func_74764_b("geometryVersion") ? tag.func_74762_e("geometryVersion") : 2;
        layoutRevision = tag.func_74764_b("layoutRevision") ? tag.func_74762_e("layoutRevision") : LAYOUT_REVISION;
        legacyV2 = tag.func_74767_n("legacyV2");
        // The stored facing is forced horizontal on read.
        facing = CriticalStructureAlignment.horizontal(ForgeDirection.getOrientation(tag.func_74762_e("facing")));
        layoutX = tag.func_74762_e("layoutX");
        layoutY = tag.func_74762_e("layoutY");
        layoutZ = tag.func_74762_e("layoutZ");
    }

    // ---------------------------------------------------------------- foundation view

    public boolean isFoundationRequired() {
        return foundationRequired;
    }

    /** 0 none, 1 pouring, 4 heating, 2 curing, 3 complete. */
    public int getFoundationPhase() {
        // The numbering is not in progress order: heating reports 4, curing 2, complete 3.
        if (!foundationRequired || foundation.isEmpty()) return 0;
        if (activeFoundation(true) != null) return 1;
        if (activeFoundation(false) != null) return 4;
        return foundationComplete() ? 3 : 2;
    }

    public List<ChunkCoordIntPair> getFoundationChunks() {
        return Collections.unmodifiableList(foundationChunks);
    }

    public int getFoundationChunkCompletedCells(int index) {
        return foundation.get(index).completedCells();
    }

    public int getFoundationCompletedCells() {
        int cells = 0;
        for (CriticalFoundationChunk chunk : foundation) cells += chunk.completedCells();
        return cells;
    }

    public int getFoundationTotalCells() {
        return foundation.size() * CriticalFoundationChunk.CELLS;
    }

    public int getFoundationCellProgressTicks() {
        CriticalFoundationChunk chunk = activeFoundation(true);
        return chunk == null ? 0 : chunk.cellProgress();
    }

    public int getFoundationCellDurationTicks() {
        CriticalFoundationChunk chunk = activeFoundation(true);
        // With no chunk pouring, the default cell duration is reported.
        return chunk == null ? CriticalFoundationChunk.CELL_DURATION : chunk.cellDuration();
    }

    public int getFoundationCuringRemainingTicks() {
        int remaining = 0;
        for (CriticalFoundationChunk chunk : foundation) remaining = Math.max(remaining, chunk.curingRemaining());
        return remaining;
    }

    public int getFoundationCuringDurationTicks() {
        return CriticalFoundationChunk.CURING_DURATION;
    }

    public int getFoundationActiveChunkIndex() {
        CriticalFoundationChunk chunk = activeFoundation(true);
        return chunk == null ? -1 : foundation.indexOf(chunk);
    }

    public int getFoundationActiveCellIndex() {
        CriticalFoundationChunk chunk = activeFoundation(true);
        return chunk == null ? -1 : chunk.completedCells();
    }

    public int getFoundationScheduleVersion() {
        // With no foundation the current schedule version is reported; otherwise the first
        // chunk's.
        return foundation.isEmpty() ? CriticalFoundationChunk.VERSION : foundation.get(0).scheduleVersion();
    }

    public boolean isFoundationCellFunded() {
        CriticalFoundationChunk chunk = activeFoundation(true);
        return chunk != null && chunk.funded();
    }

    // ---------------------------------------------------------------- costs for the screens

    public NBTTagCompound getConstructionEconomySnapshot() {
        return ledger.guiSnapshot();
    }

    public ItemStack[] getConstructionNextItemCostsForGui() {
        if (state != 1) return new ItemStack[0];
        if (stage < 4) {
            CriticalFoundationChunk chunk = activeFoundation(true);
            // Foundation items are shown only for an unfunded chunk with no finished cells,
            // matching when foundationTick bills them.
            return chunk != null && chunk.completedCells() == 0 && !chunk.funded()
                ? CriticalFoundationMaterials.items(CriticalFoundationChunk.VERSION) : new ItemStack[0];
        }
        List<CriticalGeometry.Voxel> current = stageVoxels();
        return ledger.funded() || current.isEmpty() ? new ItemStack[0] : ledger.physicalNextItems(current);
    }

    public FluidStack[] getConstructionNextFluidCostsForGui() {
        if (state != 1) return new FluidStack[0];
        if (stage < 4) {
            CriticalFoundationChunk chunk = activeFoundation(true);
            if (chunk != null) return chunk.funded() ? new FluidStack[0] : new FluidStack[] {
                CriticalFoundationMaterials.fluid(CriticalFoundationMaterials.concreteAmount(CriticalFoundationChunk.VERSION)
                    / CriticalFoundationChunk.CELLS) };
            CriticalFoundationChunk heating = activeFoundation(false);
            MTECriticalMachine machine = machine();
            return heating == null || heating.heatingFunded() || machine == null ? new FluidStack[0]
                : new FluidStack[] { heatingSteam(heatingWork(heating, machine)) };
        }
        // Body stage fluids show only before the round is funded and after the stage snapshot
        // exists.
        return ledger.funded() || !ledger.hasStageSnapshot() ? new FluidStack[0] : ledger.nextStageFluids();
    }

    /** The next costs less what the loom's inputs hold now. */
    public ItemStack[] getConstructionMissingItemsForGui() {
        MTECriticalMachine machine = machine();
        ItemStack[] held = machine == null ? new ItemStack[0] : machine.criticalRecipeItemsSnapshot();
        List<ItemStack> missing = new ArrayList<>();
        for (ItemStack cost : getConstructionNextItemCostsForGui()) {
            long have = 0L;
            for (ItemStack stack : held) {
                // Held stacks of the same item and tag are summed in long; with a cost of 64 and
                // 40 held, 24 are reported missing.
                if (stack != null && stack.func_77969_a(cost) && ItemStack.func_77970_a(stack, cost)) have += stack.field_77994_a;
            }
            if (have < cost.field_77994_a) {
                ItemStack lack = cost.func_77946_l();
                lack.field_77994_a = (int) (cost.field_77994_a - have);
                missing.add(lack);
            }
        }
        return missing.toArray(new ItemStack[0]);
    }

    public FluidStack[] getConstructionMissingFluidsForGui() {
        MTECriticalMachine machine = machine();
        List<FluidStack> held = new ArrayList<>();
        if (machine != null) {
            Collections.addAll(held, machine.criticalPhysicalFluidsSnapshot());
            Collections.addAll(held, machine.criticalMEFluidsSnapshot());
        }
        List<FluidStack> missing = new ArrayList<>();
        for (FluidStack cost : getConstructionNextFluidCostsForGui()) {
            long have = 0L;
            // Fluids held in hatches and in ME are both counted.
            for (FluidStack stack : held) if (stack != null && stack.isFluidEqual(cost)) have += stack.amount;
            if (have < cost.amount) {
                FluidStack lack = cost.copy();
                lack.amount = (int) (cost.amount - have);
                missing.add(lack);
            }
        }
        return missing.toArray(new FluidStack[0]);
    }

    // ---------------------------------------------------------------- inventory and tanks

    public int func_70302_i_() {
        return INVENTORY_SIZE;
    }

    public ItemStack func_70301_a(int slot) {
        return inventory[slot];
    }

    public void func_70299_a(int slot, ItemStack stack) {
        inventory[slot] = stack;
        markDirty();
    }

    public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        FluidTankInfo[] info = new FluidTankInfo[TANK_COUNT];
        // Each tank is reported as a copy with an Integer.MAX_VALUE capacity.
        for (int i = 0; i < TANK_COUNT; i++) info[i] = new FluidTankInfo(tanks[i] == null ? null : tanks[i].copy(), Integer.MAX_VALUE);
        return info;
    }

    /** Drains the first output tank holding that fluid. */
    public FluidStack drain(ForgeDirection side, FluidStack resource, boolean doDrain) {
        if (resource == null) return null;
        for (int i = OUTPUT_TANK; i < TANK_COUNT; i++) {
            if (tanks[i] == null || !tanks[i].isFluidEqual(resource)) continue;
            FluidStack drained = tanks[i].copy();
            // Drains at most what the tank holds; without doDrain the tank is left as it was.
            drained.amount = Math.min(resource.amount, tanks[i].amount);
            if (doDrain) {
                tanks[i].amount -= drained.amount;
                // An emptied tank becomes null.
                if (tanks[i].amount <= 0) tanks[i] = null;
                markDirty();
            }
            return drained;
        }
        return null;
    }

    public void func_70296_d() {
        markDirty();
    }

    private void markDirty() {
        // Only a server-side host is marked for saving.
        if (host != null && worldObj != null && !worldObj.field_72995_K) host.func_70296_d();
    }

    // ---------------------------------------------------------------- lifecycle

    /** The controller is gone: the journal lets go of everything it holds in the world. */
    public void invalidate() {
        CriticalRuntime.unregisterClearance(this);
        chunkLoading.release();
        if (worldObj != null && !worldObj.field_72995_K) {
            CriticalRenderAnchors.remove(this);
            // Only the loom journal owner releases the structure's world records; a main
            // controller leaves them.
            if (!structureId.isEmpty() && isLoomJournalOwner()) CriticalWorldData.get(worldObj).release(structureId);
        }
    }

    public void onChunkUnload() {
        // Chunk unload only drops the clearance registration; chunk loading and world records are
        // kept.
        CriticalRuntime.unregisterClearance(this);
    }

    public void writeToNBT(NBTTagCompound tag) {
        tag.func_74757_a("loomController", loomController);
        tag.func_74782_a("configuration", configuration.write());
        tag.func_74778_a("owner", owner);
        writeGeometry(tag);
        tag.func_74757_a("loomOwnedMain", loomOwnedMain);
        tag.func_74768_a("loomX", loomX);
        tag.func_74768_a("loomY", loomY);
        tag.func_74768_a("loomZ", loomZ);
        tag.func_74768_a("state", state);
        tag.func_74768_a("reason", reasonCode);
        tag.func_74778_a("status", status);
        tag.func_74778_a("structureId", structureId);
        tag.func_74778_a("jobId", jobId);
        tag.func_74778_a("visualHostId", getVisualHostId());
        tag.func_74757_a("enabled", enabled);
        tag.func_74757_a("productionEnabled", productionEnabled);
        tag.func_74757_a("chunkLoading", chunkLoadingEnabled);
        tag.func_74768_a("stage", stage);
        tag.func_74768_a("cursor", cursor);
        ledger.write(tag);
        ledger.writeSpent(tag);
        tag.func_74768_a("debugRequirements", debugRequirements);
        tag.func_74768_a("debugSpeed", debugSpeed);
        tag.func_74757_a("debugIgnoreEnergy", debugIgnoreEnergy);
        tag.func_74757_a("foundationRequired", foundationRequired);
        NBTTagList chunks = new NBTTagList();
        // Each foundation entry is written with its chunk coordinates in one compound, so both
        // lists load in the same order.
        for (int i = 0; i < foundation.size(); i++) {
            NBTTagCompound chunk = new NBTTagCompound();
            chunk.func_74768_a("x", foundationChunks.get(i).field_77276_a);
            chunk.func_74768_a("z", foundationChunks.get(i).field_77275_b);
            foundation.get(i).write(chunk);
            chunks.func_74742_a(chunk);
        }
        tag.func_74782_a("foundation", chunks);
        tag.func_74757_a("startRequested", startRequested);
        tag.func_74757_a("validated", structureValidated);
        tag.func_74773_a("broken", writeLongs(broken));
        tag.func_74773_a("protection", writeLongs(protection));
        tag.func_74757_a("dismantle", dismantleRequested);
        tag.func_74768_a("repairPhase", repairPhase);
        tag.func_74782_a("criticalEnergyRuntime", energyRuntime.func_74737_b());
        tag.func_74782_a("criticalStellarRuntime", stellarRuntime.func_74737_b());
        tag.func_74768_a("batchProgress", batchProgress);
        tag.func_74768_a("batchDuration", batchDuration);
        tag.func_74772_a("batchEuPerTick", batchEuPerTick);
        tag.func_74778_a("runtimeStatus", runtimeStatusKey);
        tag.func_74778_a("processingMode", processingMode);
        tag.func_74778_a("batchId", batchId);
        if (fusionBatch != null) tag.func_74782_a("fusionBatch", writeBatch(fusionBatch));
        tag.func_74782_a("inventory", CriticalResourceNbt.writeItems(inventory));
        tag.func_74782_a("tanks", CriticalResourceNbt.writeFluids(tanks));
    }

    public void readFromNBT(NBTTagCompound tag) {
        loomController = tag.func_74767_n("loomController");
        configuration = CriticalConfiguration.read(tag.func_74775_l("configuration"));
        owner = tag.func_74779_i("owner");
        readGeometry(tag);
        loomOwnedMain = tag.func_74767_n("loomOwnedMain");
        loomX = tag.func_74762_e("loomX");
        loomY = tag.func_74762_e("loomY");
        loomZ = tag.func_74762_e("loomZ");
        state = tag.func_74762_e("state");
        reasonCode = tag.func_74762_e("reason");
        status = tag.func_74779_i("status");
        structureId = tag.func_74779_i("structureId");
        jobId = tag.func_74779_i("jobId");
        visualHostId = tag.func_74779_i("visualHostId");
        // A missing switch reads as on.
        enabled = !tag.func_74764_b("enabled") || tag.func_74767_n("enabled");
        productionEnabled = !tag.func_74764_b("productionEnabled") || tag.func_74767_n("productionEnabled");
        chunkLoadingEnabled = !tag.func_74764_b("chunkLoading") || tag.func_74767_n("chunkLoading");
        chunkLoading.setEnabled(chunkLoadingEnabled);
        stage = tag.func_74762_e("stage");
        cursor = tag.func_74762_e("cursor");
        ledger.read(tag);
        ledger.readSpent(tag);
        debugRequirements = tag.func_74762_e("debugRequirements");
        debugSpeed = tag.func_74762_e("debugSpeed");
        debugIgnoreEnergy = tag.func_74767_n("debugIgnoreEnergy");
        foundationRequired = tag.func_74767_n("foundationRequired");
        foundation.clear();
        foundationChunks.clear();
        NBTTagList chunks = tag.func_150295_c("foundation", 10);
        for (int i = 0; i < chunks.func_74745_c(); i++) {
            NBTTagCompound chunk = chunks.func_150305_b(i);
            foundationChunks.add(new ChunkCoordIntPair(chunk.func_74762_e("x"), chunk.func_74762_e("z")));
            CriticalFoundationChunk foundationChunk = new CriticalFoundationChunk();
            foundationChunk.read(chunk);
            foundation.add(foundationChunk);
        }
        startRequested = tag.func_74767_n("startRequested");
        // Clearance targets are not saved; the next clearance tick rebuilds them.
        clearanceTargets = null;
        structureValidated = tag.func_74767_n("validated");
        broken.clear();
        for (long position : readLongs(tag.func_74770_j("broken"))) broken.add(position);
        protection.clear();
        for (long position : readLongs(tag.func_74770_j("protection"))) protection.add(position);
        dismantleRequested = tag.func_74767_n("dismantle");
        repairPhase = tag.func_74762_e("repairPhase");
        // The repair scan position and missing list are not saved and start empty after loading.
        repairCursor = 0;
        repairMissing = new ArrayList<>();
        // The runtimes are copied out of the tag, so later changes to the tag do not reach them.
        energyRuntime = (NBTTagCompound) tag.func_74775_l("criticalEnergyRuntime").func_74737_b();
        stellarRuntime = (NBTTagCompound) tag.func_74775_l("criticalStellarRuntime").func_74737_b();
        batchProgress = tag.func_74762_e("batchProgress");
        batchDuration = tag.func_74762_e("batchDuration");
        batchEuPerTick = tag.func_74763_f("batchEuPerTick");
        runtimeStatusKey = tag.func_74764_b("runtimeStatus") ? tag.func_74779_i("runtimeStatus") : "runtime.idle";
        processingMode = tag.func_74779_i("processingMode");
        batchId = tag.func_74779_i("batchId");
        // A batch is restored only when the key holds a compound; otherwise none is running.
        fusionBatch = tag.func_150297_b("fusionBatch", 10) ? readBatch(tag.func_74775_l("fusionBatch")) : null;
        ItemStack[] items = CriticalResourceNbt.readItems(tag.func_150295_c("inventory", 10), INVENTORY_SIZE);
        // Copied into the final arrays, which keep their size of 36 and 16.
        System.arraycopy(items, 0, inventory, 0, INVENTORY_SIZE);
        FluidStack[] fluids = CriticalResourceNbt.readFluids(tag.func_150295_c("tanks", 10), TANK_COUNT);
        System.arraycopy(fluids, 0, tanks, 0, TANK_COUNT);
        // A loaded complete structure asks for a fast sweep to validate itself again.
        if (state == 2) monitor.requestFastSweep();
    }

    private static NBTTagCompound writeBatch(RecipeMatch batch) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", batch.id);
        tag.func_74782_a("itemInputs", CriticalResourceNbt.writeItems(batch.itemInputs));
        tag.func_74782_a("fluidInputs", CriticalResourceNbt.writeFluids(batch.fluidInputs));
        tag.func_74782_a("itemOutputs", CriticalResourceNbt.writeItems(batch.itemOutputs));
        tag.func_74782_a("fluidOutputs", CriticalResourceNbt.writeFluids(batch.fluidOutputs));
        tag.func_74768_a("duration", batch.durationTicks);
        tag.func_74772_a("eut", batch.euPerTick);
        tag.func_74772_a("prepaid", batch.prepaidEu);
        tag.func_74778_a("fingerprint", batch.fingerprint);
        tag.func_74768_a("nativeTicks", batch.nativeTicks);
        tag.func_74768_a("nativeEut", batch.nativeEut);
        tag.func_74772_a("threshold", batch.threshold);
        tag.func_74768_a("parallel", batch.parallel);
        tag.func_74768_a("version", batch.version);
        return tag;
    }

    private static RecipeMatch readBatch(NBTTagCompound tag) {
        return new RecipeMatch(tag.func_74779_i("id"),
            CriticalResourceNbt.readItems(tag.func_150295_c("itemInputs", 10), -1),
            CriticalResourceNbt.readFluids(tag.func_150295_c("fluidInputs", 10), -1),
            CriticalResourceNbt.readItems(tag.func_150295_c("itemOutputs", 10), -1),
            CriticalResourceNbt.readFluids(tag.func_150295_c("fluidOutputs", 10), -1),
            tag.func_74762_e("duration"), tag.func_74763_f("eut"), tag.func_74763_f("prepaid"),
            tag.func_74779_i("fingerprint"), tag.func_74762_e("nativeTicks"), tag.func_74762_e("nativeEut"),
            tag.func_74763_f("threshold"), tag.func_74762_e("parallel"), tag.func_74762_e("version"));
    }

    private static byte[] writeLongs(Set<Long> values) {
        // Eight bytes per long in ByteBuffer's default big-endian order; three positions give 24
        // bytes.
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(values.size() * 8);
        for (long value : values) buffer.putLong(value);
        return buffer.array();
    }

    private static long[] readLongs(byte[] bytes) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
        // Bytes past the last full group of eight are ignored.
        long[] values = new long[bytes.length / 8];
        for (int i = 0; i < values.length; i++) values[i] = buffer.getLong();
        return values;
    }
}
