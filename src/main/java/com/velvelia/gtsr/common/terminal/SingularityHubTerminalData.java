/*
 * Builds and reads the drilling hub terminal's worker list, and applies a player's actions to
 * single workers. assembleSnapshot walks the hub's node positions, looks each one up through
 * worker, and writes one HubNodeInfo per position after a leading count. readList parses those
 * bytes back into rows and rejects anything that does not parse exactly. executeAction reads the
 * same four-int position header, checks that the node is loaded and in this hub's own list, then
 * dispatches on the action number and calls issueTileUpdate after a change.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import cpw.mods.fml.common.network.ByteBufUtils;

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
 * The worker list of a drilling hub terminal (a row with no name and nothing set for a node whose
 * chunk is not loaded), and the actions on one worker, named by its 16-byte position and dimension
 * header: 1 start or stop, 2 recycle, 3 upgrade, 4 rename, 5 teleport.
 */
public final class SingularityHubTerminalData {

    private SingularityHubTerminalData() {}

    public static final class HubNodeInfo {

        public final int x, y, z, dim;
        public final boolean isMiner;
        public final int tier;
        public final boolean allowed, working, retractable, recyclable;
        public final String name;

        public HubNodeInfo(int x, int y, int z, int dim, boolean isMiner, int tier, boolean allowed, boolean working,
            boolean retractable, boolean recyclable, String name) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dim = dim;
            this.isMiner = isMiner;
            this.tier = tier;
            this.allowed = allowed;
            this.working = working;
            this.retractable = retractable;
            this.recyclable = recyclable;
            this.name = name;
        }
    }

    /**
     * The field order here is the wire format, and readList reads the same eleven values in the
     * same order, so a change must be made in both places.
     */
    public static void write(PacketBuffer out, HubNodeInfo info) {
        out.writeInt(info.x);
        out.writeInt(info.y);
        out.writeInt(info.z);
        out.writeInt(info.dim);
        out.writeBoolean(info.isMiner);
        out.writeInt(info.tier);
        out.writeBoolean(info.allowed);
        out.writeBoolean(info.working);
        out.writeBoolean(info.retractable);
        out.writeBoolean(info.recyclable);
        ByteBufUtils.writeUTF8String(out, info.name);
    }

    /** A count then the rows; null for a bad count, a short payload or bytes left over. */
    public static List<HubNodeInfo> readList(byte[] payload) {
        if (payload == null) return null;
        try {
            PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            int count = in.func_150792_a();
            // The count is checked against CacheHubTerminalData.MAX_ROWS, the same cap
            // assembleSnapshot applies, before the ArrayList is sized, so a huge count cannot size
            // it.
            if (count < 0 || count > CacheHubTerminalData.MAX_ROWS) return null;
            List<HubNodeInfo> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rows.add(new HubNodeInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean(),
                    in.readInt(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                    ByteBufUtils.readUTF8String(in)));
            }
            return in.isReadable() ? null : rows;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** The loaded worker node at a position, or null. */
    private static IGregTechTileEntity worker(int x, int y, int z, int dim) {
        World world = DimensionManager.getWorld(dim);
        if (world == null || !world.func_72899_e(x, y, z)) return null;
        TileEntity tile = world.func_147438_o(x, y, z);
        // Only tiles whose meta tile entity is an MTERemoteWorkerNode pass, which is what lets
        // assembleSnapshot and executeAction cast getMetaTileEntity() without a further check.
        return tile instanceof IGregTechTileEntity base && base.getMetaTileEntity() instanceof MTERemoteWorkerNode
            ? base
            : null;
    }

    public static byte[] assembleSnapshot(MTESingularityDrillingHub hub) {
        if (hub == null) return null;
        List<List<Integer>> positions = hub.getNodePositions();
        // Each position is a list of x, y, z and dim. Only the first MAX_ROWS positions are sent,
        // so the count written next always matches the rows that follow.
        int count = Math.min(CacheHubTerminalData.MAX_ROWS, positions.size());
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        out.func_150787_b(count);
        for (List<Integer> p : positions.subList(0, count)) {
            int x = p.get(0), y = p.get(1), z = p.get(2), dim = p.get(3);
            IGregTechTileEntity base = worker(x, y, z, dim);
            // The placeholder is written rather than skipped because the count has already been
            // written.
            if (base == null) {
                write(out, new HubNodeInfo(x, y, z, dim, false, 0, false, false, false, false, ""));
                continue;
            }
            MTERemoteWorkerNode node = (MTERemoteWorkerNode) base.getMetaTileEntity();
            write(out, new HubNodeInfo(x, y, z, dim, node.miner, node.getTier(), base.isAllowedToWork(),
                node.isWorking(), node.isRetractable(), node.isRecyclable(), node.getCustomName()));
        }
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /**
     * Applies one action to a loaded worker of this hub's list, for a player the hub lets in;
     * anything else changes nothing.
     */
    public static void executeAction(MTESingularityDrillingHub hub, EntityPlayer player, int action, byte[] payload) {
        // Sixteen bytes is the four-int position header. Anything shorter, or a player that
        // canUseStatusAction refuses, is dropped before any reading.
        if (hub == null || payload == null || payload.length < 16 || !hub.canUseStatusAction(player)) return;
        PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
        int x = in.readInt(), y = in.readInt(), z = in.readInt(), dim = in.readInt();
        IGregTechTileEntity base = worker(x, y, z, dim);
        // List.of compares element by element with the hub's position lists, so a loaded worker
        // that is not in this hub's list is ignored.
        if (base == null || !hub.getNodePositions().contains(List.of(x, y, z, dim))) return;
        MTERemoteWorkerNode node = (MTERemoteWorkerNode) base.getMetaTileEntity();
        // These are the bytes left after the header, and each action needs an exact remainder: 0
        // for recycle, upgrade and teleport, and 1 for start or stop.
        int left = in.readableBytes();
        switch (action) {
            case 1 -> {
                if (left != 1) return;
                if (in.readBoolean()) base.enableWorking();
                else base.disableWorking();
            }
            case 2 -> {
                // A false from recycle or tryUpgrade returns early, so no tile update is issued
                // for an action that did nothing.
                if (left != 0 || !node.recycle()) return;
            }
            case 3 -> {
                if (left != 0 || !node.tryUpgrade(player)) return;
            }
            case 4 -> {
                if (left == 0) return;
                String name = ByteBufUtils.readUTF8String(in);
                if (in.isReadable()) return;
                node.setCustomName(MTERemoteWorkerNode.sanitizeCustomName(name));
            }
            case 5 -> {
                if (left != 0 || player.field_71093_bK != dim) return;
                player.func_70634_a(x + 0.5, y + 1, z + 0.5);
                // Teleport changes nothing on the node, so it returns without a tile update. The
                // offsets x + 0.5 and z + 0.5 give the block's centre, and y + 1 gives one block
                // above it.
                return;
            }
            default -> {
                return;
            }
        }
        // Only actions 1 to 4 reach this line, and only after they changed the node.
        base.issueTileUpdate();
    }
}
