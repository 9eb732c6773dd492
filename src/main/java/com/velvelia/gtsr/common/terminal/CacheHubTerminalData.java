/*
 * Builds the row list for a steam or water hub terminal. It walks the hub's stored cache node
 * positions, looks each one up in its dimension's world and writes a fixed-layout row, which is
 * blank when the node is not loaded. readList decodes that same layout on the receiving end.
 * executeAction reads a 16-byte x/y/z/dim header and requires the node to be both loaded and in
 * this hub's own position list. It then applies one setting and finishes by issuing a tile update.
 * write and read must stay in identical field order.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.machine.MTESteamHubArray;
import com.velvelia.gtsr.common.machine.MTEWaterHubArray;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import cpw.mods.fml.common.network.ByteBufUtils;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

/**
 * The node list of a steam or water hub terminal: one row per bound cache node (an empty type for a
 * node whose chunk is not loaded), and the actions on one node, named by its 16-byte position and
 * dimension header: 2 direction, 3 rename, 4 auto output, 5 teleport, 7 transfer rate, 8 capacity.
 */
public final class CacheHubTerminalData {

    /**
     * Caps the rows in both directions: assembleSnapshot keeps only the first 256 positions and
     * readList refuses a larger count.
     */
    public static final int MAX_ROWS = 256;

    private CacheHubTerminalData() {}

    /**
     * One terminal row; an unloaded node is sent with empty type, name and fluid and all numbers
     * zero, keeping only its position.
     */
    public static final class CacheNodeInfo {

        public final int x, y, z, dim;
        public final String type, name, fluid;
        public final long stored, cap;
        public final int rate, capPct;
        public final boolean out, auto, modeLocked;
        public final long actualRate, maxRate, maxCap;

        public CacheNodeInfo(int x, int y, int z, int dim, String type, String name, String fluid, long stored,
            long cap, int rate, int capPct, boolean out, boolean auto, boolean modeLocked, long actualRate,
            long maxRate, long maxCap) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dim = dim;
            this.type = type;
            this.name = name;
            this.fluid = fluid;
            this.stored = stored;
            this.cap = cap;
            this.rate = rate;
            this.capPct = capPct;
            this.out = out;
            this.auto = auto;
            this.modeLocked = modeLocked;
            this.actualRate = actualRate;
            this.maxRate = maxRate;
            this.maxCap = maxCap;
        }
    }

    /**
     * Wire order of a row: four ints, three strings, two longs, two ints, three booleans, three
     * longs; read() must consume them in the same order.
     */
    public static void write(PacketBuffer out, CacheNodeInfo info) {
        out.writeInt(info.x);
        out.writeInt(info.y);
        out.writeInt(info.z);
        out.writeInt(info.dim);
        ByteBufUtils.writeUTF8String(out, info.type);
        ByteBufUtils.writeUTF8String(out, info.name);
        ByteBufUtils.writeUTF8String(out, info.fluid);
        out.writeLong(info.stored);
        out.writeLong(info.cap);
        out.writeInt(info.rate);
        out.writeInt(info.capPct);
        out.writeBoolean(info.out);
        out.writeBoolean(info.auto);
        out.writeBoolean(info.modeLocked);
        out.writeLong(info.actualRate);
        out.writeLong(info.maxRate);
        out.writeLong(info.maxCap);
    }

    private static CacheNodeInfo read(PacketBuffer in) {
        // Java evaluates constructor arguments left to right, so these reads happen in exactly the
        // order write() produced them.
        return new CacheNodeInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
            ByteBufUtils.readUTF8String(in), ByteBufUtils.readUTF8String(in), ByteBufUtils.readUTF8String(in),
            in.readLong(), in.readLong(), in.readInt(), in.readInt(), in.readBoolean(), in.readBoolean(),
            in.readBoolean(), in.readLong(), in.readLong(), in.readLong());
    }

    /** A count then the rows; null for a bad count, a short payload or bytes left over. */
    public static List<CacheNodeInfo> readList(byte[] payload) {
        if (payload == null) return null;
        try {
            PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            // The row count is a VarInt.
            int count = in.func_150792_a();
            // Bounding the count before the list is allocated stops a forged count from reserving
            // a huge list.
            if (count < 0 || count > MAX_ROWS) return null;
            List<CacheNodeInfo> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) rows.add(read(in));
            // Bytes left after the last row mean a layout mismatch, so the whole list is refused.
            return in.isReadable() ? null : rows;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** The hub of the terminal's type, or null. */
    private static MTEHubArrayBase<?> hub(TerminalUiType type, IMetaTileEntity machine) {
        // The terminal type must match the machine's class, so a steam terminal pointed at a water
        // hub gets null.
        if (type == TerminalUiType.STEAM_HUB && machine instanceof MTESteamHubArray hub) return hub;
        if (type == TerminalUiType.WATER_HUB && machine instanceof MTEWaterHubArray hub) return hub;
        return null;
    }

    /** The loaded cache node at a position, or null. */
    static IGregTechTileEntity node(int x, int y, int z, int dim) {
        // DimensionManager.getWorld gives null for a dimension that is not loaded.
        World world = DimensionManager.getWorld(dim);
        // The position is checked before the tile is fetched, so a position that is not loaded
        // yields null instead of a tile.
        if (world == null || !world.func_72899_e(x, y, z)) return null;
        TileEntity tile = world.func_147438_o(x, y, z);
        // Only a tile whose meta tile is an IHubCacheNode is returned, so another machine now
        // standing at a stored position is treated as absent.
        return tile instanceof IGregTechTileEntity base && base.getMetaTileEntity() instanceof IHubCacheNode ? base
            : null;
    }

    public static byte[] assembleSnapshot(TerminalUiType type, IMetaTileEntity machine) {
        MTEHubArrayBase<?> hub = hub(type, machine);
        if (hub == null) return null;
        List<List<Integer>> positions = hub.getCacheNodePositions();
        // The count written must equal the number of rows that follow, so both come from this one
        // truncated value.
        int count = Math.min(MAX_ROWS, positions.size());
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        out.func_150787_b(count);
        for (List<Integer> p : positions.subList(0, count)) {
            // Each stored position is a four-element list in the order x, y, z, dimension.
            int x = p.get(0), y = p.get(1), z = p.get(2), dim = p.get(3);
            IGregTechTileEntity base = node(x, y, z, dim);
            if (base == null) {
                // A placeholder row keeps the unloaded node visible in the list under its
                // position.
                write(out, new CacheNodeInfo(x, y, z, dim, "", "", "", 0, 0, 0, 0, false, false, false, 0, 0, 0));
                continue;
            }
            // node() only returns tiles whose meta tile implements IHubCacheNode, so this cast
            // matches what node() checked.
            IHubCacheNode node = (IHubCacheNode) base.getMetaTileEntity();
            write(out, new CacheNodeInfo(x, y, z, dim, node.getHubNodeType(), node.getCustomName(),
                node.getStoredFluidName(), node.getStoredFluidAmount(), node.getFluidCapacityLong(),
                node.getTransferRatePercent(), node.getCapacityLimitPercent(), node.isOutputMode(),
                node.isAutoOutput(), node.isOutputModeLocked(), node.getEffectiveHubTransferRate(),
                node.getMaximumHubTransferRate(), node.getMaximumFluidCapacity()));
        }
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /**
     * Applies one action to a node of this hub's list that is loaded; anything else (another hub's
     * node, a bad payload, a locked mode, a value out of range) changes nothing.
     */
    public static void executeAction(TerminalUiType type, IMetaTileEntity machine, EntityPlayer player, int action,
        byte[] payload) {
        MTEHubArrayBase<?> hub = hub(type, machine);
        // Sixteen bytes are the four int header fields; anything shorter cannot name a node.
        if (hub == null || payload == null || payload.length < 16) return;
        PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
        int x = in.readInt(), y = in.readInt(), z = in.readInt(), dim = in.readInt();
        IGregTechTileEntity base = node(x, y, z, dim);
        // The node must also be in this hub's own list, so a payload naming another hub's node
        // does nothing; List.equals compares the stored lists element by element.
        if (base == null || !hub.getCacheNodePositions().contains(List.of(x, y, z, dim))) return;
        IHubCacheNode node = (IHubCacheNode) base.getMetaTileEntity();
        // The bytes left after the header decide whether each action's argument has the exact size
        // it expects.
        int left = in.readableBytes();
        switch (action) {
            case 2 -> {
                // Needs exactly one boolean, and a node with a locked mode refuses the change.
                if (left != 1 || node.isOutputModeLocked()) return;
                node.setOutputMode(in.readBoolean());
                // The hub's record is updated after the node, using the negation of the mode the
                // node now reports.
                hub.updateCacheNodeMode(x, y, z, dim, !node.isOutputMode());
            }
            case 3 -> {
                if (left == 0) return;
                String name = ByteBufUtils.readUTF8String(in);
                // Trailing bytes after the name reject the rename; the name that is kept goes
                // through sanitizeCustomName.
                if (in.isReadable()) return;
                node.setCustomName(MTERemoteWorkerNode.sanitizeCustomName(name));
            }
            case 4 -> {
                if (left != 1) return;
                node.setAutoOutput(in.readBoolean());
            }
            case 5 -> {
                // Teleport needs no argument and only works inside the node's own dimension.
                if (left != 0 || player == null || player.field_71093_bK != dim) return;
                // Places the player on the block above the node, centred: a node at (10, 64, -3)
                // sends the player to (10.5, 65, -2.5).
                player.func_70634_a(x + 0.5, y + 1, z + 0.5);
                // Returns before the tile update because no node state changed.
                return;
            }
            case 7 -> {
                if (left != 8) return;
                long rate = in.readLong();
                // The rate must lie between 0 and the node's maximum transfer rate, both ends
                // included.
                if (rate < 0 || rate > node.getMaximumHubTransferRate()) return;
                node.setHubTransferRate(rate);
            }
            case 8 -> {
                if (left != 8 || !node.supportsCapacityTier()) return;
                long capacity = in.readLong();
                // The capacity must lie between 1 and the node's maximum, and only nodes that
                // support a capacity tier accept it.
                if (capacity < 1 || capacity > node.getMaximumFluidCapacity()) return;
                node.setFluidCapacityLimit(capacity);
            }
            default -> {
                return;
            }
        }
        // Every applied change ends with a tile update; every rejection returned earlier and skips
        // it.
        base.issueTileUpdate();
    }
}
