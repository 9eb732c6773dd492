/*
 * Gives every cluster unit the shared shape of a 3 × 3 × 3 casing cube, the tier its casing sets,
 * and the link back to the cluster that bound it. The cluster calls bind and unbind while
 * rebuilding its topology. getCluster, usable and getUnitStatus read that link live through the
 * cluster's holds check, so a unit that has dropped out of the topology acts unbound even before
 * unbind runs. Subclasses choose the casing cell's element, whether an energy port is needed, and
 * their topology code.
 */
package com.velvelia.gtsr.common.machine.cluster;

import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofBlocksTiered;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.ofChain;
import static com.gtnewhorizon.structurelib.structure.StructureUtility.withChannel;
import static gregtech.api.util.GTStructureUtility.buildHatchAdder;

import com.google.common.collect.ImmutableList;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.IStructureElementChain;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;
import gregtech.common.tileentities.machines.IDualInputHatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A unit mounted on a cluster pad: a small multiblock of its own (3 × 3 × 3, the controller at the
 * bottom of the front face) whose casing sets its tier. The cluster binds the units it finds on
 * its pads, and its batches use them.
 */
public abstract class MTEClusterUnitBase extends MTEEnhancedMultiBlockBase<MTEClusterUnitBase> {

    /** The cluster casings by tier: bronze plated bricks, solid steel, stable titanium, robust tungstensteel. */
    static final List<Pair<Block, Integer>> CASINGS = ImmutableList.of(
        Pair.of(GregTechAPI.sBlockCasings1, 10), Pair.of(GregTechAPI.sBlockCasings2, 0),
        Pair.of(GregTechAPI.sBlockCasings4, 2), Pair.of(GregTechAPI.sBlockCasings4, 0));

    /**
     * One structure definition per concrete unit class, built on first use; isPowered and
     * tieredCasingElement differ between subclasses, so one shared definition would give every
     * kind the same ports.
     */
    private static final Map<Class<?>, IStructureDefinition<MTEClusterUnitBase>> DEFINITIONS = new HashMap<>();

    /**
     * Holds -1 until the structure check sees a casing; the tiered casing element writes the index
     * into CASINGS here, so it is 0..3 while formed.
     */
    protected Integer mUnitTier = -1;
    private MTESteamMineralLogisticsCluster cluster;
    /**
     * The segment of the cluster pad this unit sits on, reported only while the cluster still
     * holds the unit.
     */
    private int segment = -1;
    /**
     * Written by the cluster each tick; getUnitStatus shows it only while the unit is usable.
     */
    ClusterUnitStatus status = ClusterUnitStatus.OFFLINE;

    protected MTEClusterUnitBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    protected MTEClusterUnitBase(String name) {
        super(name);
    }

    /** The tier of a casing block, or null. */
    static Integer casingTier(Block block, int meta) {
        // Returns the index into CASINGS. Example: solid steel casing (sBlockCasings2, meta 0)
        // matches index 1, so tier 1; any other block or meta falls through to null.
        for (int tier = 0; tier < CASINGS.size(); tier++) {
            if (CASINGS.get(tier).getKey() == block && CASINGS.get(tier).getValue() == meta) return tier;
        }
        return null;
    }

    /** The casing texture of a tier, tier 0 when unset. */
    static int casingTexture(int tier) {
        // Clamps into 0..3, so the unset tier -1 gets the bronze texture and a too large tier gets
        // the last casing's.
        Pair<Block, Integer> casing = CASINGS.get(Math.max(0, Math.min(CASINGS.size() - 1, tier)));
        return GTUtility.getCasingTextureIndex(casing.getKey(), casing.getValue());
    }

    /** Hatches that take two kinds of input at once are not unit ports. */
    static boolean singleInput(IGregTechTileEntity tile) {
        return tile != null && !(tile.getMetaTileEntity() instanceof IDualInputHatch);
    }

    protected IStructureElement<MTEClusterUnitBase> casing() {
        return withChannel("tier", ofBlocksTiered(MTEClusterUnitBase::casingTier, CASINGS, -1,
            (unit, tier) -> unit.mUnitTier = tier, unit -> unit.mUnitTier));
    }

    /** The casing cell: the unit's ports first when it has any, else the tiered casing. */
    protected IStructureElementChain<MTEClusterUnitBase> tieredCasingElement() {
        return ofChain(casing());
    }

    /** Whether the back centre cell is the energy port 'P'. */
    protected boolean isPowered() {
        return false;
    }

    @Override
    public IStructureDefinition<MTEClusterUnitBase> getStructureDefinition() {
        // The '~' is the controller in the front layer, the centre cell '-' has no element, and
        // 'P' replaces the back centre casing only for powered kinds.
        return DEFINITIONS.computeIfAbsent(getClass(), type -> StructureDefinition.<MTEClusterUnitBase>builder()
            .addShape("main", new String[][] {
                { "CCC", "CCC", "C~C" },
                { "CCC", "C-C", "CCC" },
                { "CCC", isPowered() ? "CPC" : "CCC", "CCC" } })
            .addElement('C', tieredCasingElement())
            .addElement('P', buildHatchAdder(MTEClusterUnitBase.class).atLeast(HatchElement.Energy)
                .casingIndex(casingTexture(0)).dot(2).build())
            .build());
    }

    /**
     * The three offsets place the controller '~' in the shape: index 1 in its row string, row
     * string 2 of its layer, layer 0.
     */
    protected int getStructureOffsetA() {
        return 1;
    }

    protected int getStructureOffsetB() {
        return 2;
    }

    protected int getStructureOffsetC() {
        return 0;
    }

    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Reset first so that a tier from an earlier check cannot count a unit as formed once its
        // casing is gone.
        mUnitTier = -1;
        boolean formed = checkPiece("main", getStructureOffsetA(), getStructureOffsetB(), getStructureOffsetC())
            && mUnitTier >= 0 && hasRequiredPorts();
        // Runs even when the check failed; casingTexture clamps an unset tier to the tier 0
        // texture.
        for (MTEHatch hatch : allHatches()) hatch.updateTexture(casingTexture(mUnitTier));
        return formed;
    }

    /** The ports this kind of unit needs besides its casing. */
    protected boolean hasRequiredPorts() {
        // Unpowered kinds always pass; a powered kind needs at least one energy hatch, found on
        // 'P'.
        return !isPowered() || !mEnergyHatches.isEmpty();
    }

    private List<MTEHatch> allHatches() {
        List<MTEHatch> hatches = new ArrayList<>();
        hatches.addAll(mInputHatches);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mInputBusses);
        hatches.addAll(mOutputBusses);
        hatches.addAll(mEnergyHatches);
        return hatches;
    }

    @Override
    public void construct(ItemStack stackSize, boolean hintsOnly) {
        buildPiece("main", stackSize, hintsOnly, getStructureOffsetA(), getStructureOffsetB(), getStructureOffsetC());
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType(StatCollector.func_74838_a("gtsr.cluster.unit.type"))
            .addInfo(StatCollector.func_74838_a("gtsr.cluster.unit.info"))
            .beginStructureBlock(3, 3, 3, true)
            .toolTipFinisher();
    }

    /** The topology code the terminal draws this unit with. */
    public abstract int getTopologyType();

    /** The bound cluster, while it still holds this unit on one of its pads. */
    public MTESteamMineralLogisticsCluster getCluster() {
        // A stale reference is ignored: once the cluster is invalid or its topology no longer
        // lists this unit, this returns null, and getClusterTier and getSegmentIndex follow it.
        return cluster != null && cluster.holds(this) ? cluster : null;
    }

    void bind(MTESteamMineralLogisticsCluster cluster, int segment) {
        this.cluster = cluster;
        this.segment = segment;
    }

    void unbind(MTESteamMineralLogisticsCluster from) {
        // Only the cluster this unit is bound to can clear the binding, so another cluster's
        // rebuild never detaches a unit that it saw as foreign.
        if (cluster == from) {
            cluster = null;
            segment = -1;
            status = ClusterUnitStatus.OFFLINE;
        }
    }

    public boolean isUnitStructureFormed() {
        return mMachine;
    }

    /** A unit must be of at least its cluster's tier. */
    public boolean isTierValidForConnection() {
        MTESteamMineralLogisticsCluster owner = getCluster();
        // Example: a tier 1 cluster accepts units of tier 1, 2 or 3 and rejects a tier 0 unit; an
        // unset tier -1 is always rejected.
        return owner != null && mUnitTier >= 0 && mUnitTier >= owner.getStructureTierIndex();
    }

    public int getUnitStructureTier() {
        return mUnitTier;
    }

    public int getClusterTier() {
        MTESteamMineralLogisticsCluster owner = getCluster();
        return owner == null ? -1 : owner.getStructureTierIndex();
    }

    public int getSegmentIndex() {
        return getCluster() == null ? -1 : segment;
    }

    public ClusterUnitStatus getUnitStatus() {
        return usable() ? status : ClusterUnitStatus.OFFLINE;
    }

    /** Bound, formed, of a valid tier and switched on. */
    boolean usable() {
        // The cluster checks this before it ticks a logistics unit or counts a working unit as a
        // provider of a link.
        return getCluster() != null && mMachine && isTierValidForConnection() && isAllowedToWork();
    }
}
