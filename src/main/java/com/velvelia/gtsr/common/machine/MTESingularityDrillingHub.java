/*
 * Controls a 3×3×3 steam multiblock that pays for and collects from bound remote worker nodes.
 * Nodes are registered by position and dimension through registerNode, kept in registration order,
 * and written to NBT. A right click while holding a worker node item binds that node through
 * HubNodeLink. Readiness, steam payment, the hub's own chunk and a player check for status actions
 * are exposed as public methods.
 */
package com.velvelia.gtsr.common.machine;

import static gregtech.api.enums.HatchElement.InputHatch;
import static gregtech.api.enums.HatchElement.OutputBus;
import static gregtech.api.enums.HatchElement.OutputHatch;

import com.gtnewhorizon.structurelib.alignment.constructable.ISurvivalConstructable;
import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.gtnewhorizon.structurelib.structure.ISurvivalBuildEnvironment;
import com.gtnewhorizon.structurelib.structure.StructureDefinition;
import com.velvelia.gtsr.common.machine.base.HubNodeLink;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTStructureUtility;
import gregtech.api.util.MultiblockTooltipBuilder;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTESteamMultiBlockBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The singularity drilling hub: a 3×3×3 solid steel casing shell that pays its bound remote worker
 * nodes' operations in steam (from its steam hatches, or steam or superheated steam in its input
 * hatches) and takes their yield into its output buses and hatches.
 */
public class MTESingularityDrillingHub extends MTESteamMultiBlockBase<MTESingularityDrillingHub>
    implements ISurvivalConstructable {

    /**
     * The controller '~' is at slice 0, row 1, column 1 of the shape, the centre of the front
     * face.
     */
    private static final int HORIZONTAL_OFF_SET = 1;
    private static final int VERTICAL_OFF_SET = 1;
    private static final int DEPTH_OFF_SET = 0;
    /**
     * Casing texture index shared by the hatch adder and updateAllHatchTextures, so the hatches
     * match the shell.
     */
    private static final int CASING_TEXTURE = 16;
    private static IStructureDefinition<MTESingularityDrillingHub> definition;

    /** Bound worker nodes by position and dimension, in the order they first registered. */
    private final Set<List<Integer>> nodes = new LinkedHashSet<>();

    public MTESingularityDrillingHub(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTESingularityDrillingHub(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTESingularityDrillingHub(mName);
    }

    @Override
    public IStructureDefinition<MTESingularityDrillingHub> getStructureDefinition() {
        if (definition == null) {
            // Each C is either a hatch from the adder (input hatch, output bus or output hatch,
            // textured with CASING_TEXTURE) or the plain casing block. The middle slice's centre
            // is the '-' cell, not casing.
            definition = StructureDefinition.<MTESingularityDrillingHub>builder()
                .addShape("main", new String[][] { { "CCC", "C~C", "CCC" }, { "CCC", "C-C", "CCC" },
                    { "CCC", "CCC", "CCC" } })
                .addElement('C', GTStructureUtility.<MTESingularityDrillingHub>buildHatchAdder()
                    .atLeast(InputHatch, OutputBus, OutputHatch)
                    .casingIndex(CASING_TEXTURE)
                    .dot(1)
                    .buildAndChain(GregTechAPI.sBlockCasings2, 0))
                .build();
        }
        return definition;
    }

    /** Shell whole, with some steam input and an output bus and hatch for the yield. */
    @Override
    public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
        // Steam may come from steam hatches or input hatches, but the yield needs both an output
        // bus and an output hatch. If anything is missing, the hub stays unformed and its hatch
        // textures are left untouched.
        boolean formed = checkPiece("main", HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET)
            && !(mSteamInputFluids.isEmpty() && mInputHatches.isEmpty()) && !mOutputBusses.isEmpty()
            && !mOutputHatches.isEmpty();
        if (formed) updateAllHatchTextures();
        return formed;
    }

    protected int getCasingTextureID() {
        return CASING_TEXTURE;
    }

    public void updateAllHatchTextures() {
        List<MTEHatch> hatches = new ArrayList<>();
        hatches.addAll(mInputHatches);
        hatches.addAll(mOutputBusses);
        hatches.addAll(mOutputHatches);
        hatches.addAll(mSteamInputFluids);
        for (MTEHatch hatch : hatches) hatch.updateTexture(getCasingTextureID());
    }

    @Override
    public void construct(ItemStack trigger, boolean hintsOnly) {
        buildPiece("main", trigger, hintsOnly, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET);
    }

    @Override
    public int survivalConstruct(ItemStack trigger, int elementBudget, ISurvivalBuildEnvironment env) {
        // While the hub is formed, returns -1 at once and places nothing.
        if (mMachine) return -1;
        return survivalBuildPiece("main", trigger, HORIZONTAL_OFF_SET, VERTICAL_OFF_SET, DEPTH_OFF_SET,
            elementBudget, env, false);
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Singularity Drilling Hub").toolTipFinisher();
    }

    @Override
    public boolean getDefaultHasMaintenanceChecks() {
        return false;
    }

    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing,
        int colorIndex, boolean active, boolean redstoneLevel) {
        ITexture casing = TextureFactory.of(GregTechAPI.sBlockCasings2, 0);
        // Side faces show only the casing. The front adds the scanner overlay, using its active
        // variant when active is set.
        if (side != facing) return new ITexture[] { casing };
        return new ITexture[] { casing, TextureFactory.of(active ? Textures.BlockIcons.OVERLAY_FRONT_SCANNER_ACTIVE
            : Textures.BlockIcons.OVERLAY_FRONT_SCANNER) };
    }

    /** The hub takes its nodes' work while formed and switched on. */
    public boolean isReadyForWork() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // A missing base tile counts as not ready instead of throwing.
        return mMachine && base != null && base.isAllowedToWork();
    }

    /**
     * Pays one operation: from the steam hatches first, else steam or superheated steam, litre for
     * litre, from one input hatch.
     */
    public boolean consumeSteam(int amount) {
        // Each source is asked for the full amount on its own. For a 500 L operation, the steam
        // hatches are tried first, then 500 L of steam, then 500 L of superheated steam.
        if (tryConsumeSteam(amount)) return true;
        return depleteInput(GTModHandler.getSteam(amount)) || depleteInput(GTModHandler.getSuperHeatedSteam(amount));
    }

    /** The hub's own chunk, kept loaded while a bound node works. */
    public List<ChunkCoordIntPair> getChunkLoadingFootprint() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Shifting block coordinates right by 4 gives chunk coordinates, rounding down for
        // negatives: x 33 gives chunk 2, and x -1 gives chunk -1.
        return Collections.singletonList(new ChunkCoordIntPair(base.getXCoord() >> 4, base.getZCoord() >> 4));
    }

    public void registerNode(int x, int y, int z, int dim) {
        // Positions are stored as four-element lists, which compare by value. Registering the same
        // node again changes nothing and does not mark the tile dirty.
        if (nodes.add(Arrays.asList(x, y, z, dim))) markDirty();
    }

    public void unregisterCacheNode(int x, int y, int z, int dim) {
        // Removal uses the same value equality; only an actual removal marks the tile dirty.
        if (nodes.remove(Arrays.asList(x, y, z, dim))) markDirty();
    }

    /** The bound nodes as {x, y, z, dim}. */
    public List<List<Integer>> getNodePositions() {
        // A copy of the set in registration order, so callers cannot add or remove nodes through
        // it.
        return new ArrayList<>(nodes);
    }

    /** A right click with a worker node item binds it to this hub, as hubs bind cache nodes. */
    public boolean tryHandleNodeBindClick(IGregTechTileEntity tile, EntityPlayer player, boolean serverSide) {
        // Only MTERemoteWorkerNode metatiles are accepted for binding; HubNodeLink handles the
        // rest of the binding.
        return HubNodeLink.bindHeldNode(tile, player, serverSide, meta -> meta instanceof MTERemoteWorkerNode);
    }

    /** A right click with a node item binds it; any other is GT's (the controller's screen opens). */
    @Override
    public boolean onRightclick(IGregTechTileEntity base, EntityPlayer player, ForgeDirection side, float x, float y,
        float z) {
        // Short-circuits: once a bind is handled, GT's own right-click handling does not run.
        return tryHandleNodeBindClick(base, player, base.isServerSide()) || super.onRightclick(base, player, side, x, y, z);
    }

    /** Status actions of the hub terminal need a real player the machine lets in. */
    public boolean canUseStatusAction(EntityPlayer player) {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Refuses null and fake players, a missing or dead tile, and any player who fails the
        // tile's own player check.
        return player != null && !(player instanceof FakePlayer) && base != null && !base.isDead()
            && base.func_70300_a(player);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        NBTTagList list = new NBTTagList();
        for (List<Integer> node : nodes) {
            NBTTagCompound entry = new NBTTagCompound();
            // Each node becomes a compound holding its four coordinates as an int array under pos,
            // written in set order.
            entry.func_74783_a("pos", node.stream().mapToInt(Integer::intValue).toArray());
            list.func_74742_a(entry);
        }
        tag.func_74782_a("gtsr.workerNodes", list);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        // Cleared first, so loading replaces the current bindings instead of merging with them.
        nodes.clear();
        // Type 10 is the NBT compound tag, matching the entries saveNBTData writes.
        NBTTagList list = tag.func_150295_c("gtsr.workerNodes", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            int[] pos = list.func_150305_b(i).func_74759_k("pos");
            // Entries whose array is not exactly four ints are skipped, and going through
            // registerNode also drops duplicates.
            if (pos.length == 4) registerNode(pos[0], pos[1], pos[2], pos[3]);
        }
    }
}
