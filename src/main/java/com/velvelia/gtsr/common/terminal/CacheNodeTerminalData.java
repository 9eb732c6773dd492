/*
 * Serves a terminal screen for a cache node bound to a Hub. canUse gates access, assembleSnapshot
 * encodes the node's state for display, and executeAction applies one edit sent by the client.
 * Both of the latter return early when canUse fails, so they cast the metatileentity to
 * IHubCacheNode only after that check. Each edit is checked against the node's position, dimension
 * and limits, and a tile update is issued only after an accepted change.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.machine.base.IHubCacheNode;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;

import cpw.mods.fml.common.network.ByteBufUtils;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.common.util.FakePlayer;

public final class CacheNodeTerminalData
{
    private CacheNodeTerminalData() {}

    /**
     * A cache node bound to a Hub may be used either through a remote-access record, or by a
     * real player in the same dimension holding a Hub Terminal within eight blocks of it.
     * Every mutating action calls this again before touching the node.
     */
    public static boolean canUse(EntityPlayer player, IGregTechTileEntity base)
    {
        // Remote access skips the player, distance and held-item checks; only the Hub binding is
        // still required.
        if (MachineTerminalHistory.hasRemoteAccess(player, base)) {
            IMetaTileEntity meta = base.getMetaTileEntity();
            return meta instanceof IHubCacheNode && ((IHubCacheNode) meta).isBoundToHub();
        }
        // Rejects fake players, non-server players, a missing tile or world, a dimension mismatch
        // and failed tile access checks before the metatileentity is read.
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer || base == null
                || base.getWorld() == null
                || player.field_71093_bK != base.getWorld().field_73011_w.field_76574_g
                || !base.canAccessData() || !base.func_70300_a(player)) {
            return false;
        }
        IMetaTileEntity meta = base.getMetaTileEntity();
        return meta instanceof IHubCacheNode && ((IHubCacheNode) meta).isBoundToHub()
                && GTSRItemList.HubTerminal.isStackEqual(player.func_70694_bm(), false, true)
                && player.func_70092_e(base.getXCoord() + 0.5, base.getYCoord() + 0.5,
                        base.getZCoord() + 0.5) <= 64.0D;
    }

    public static byte[] assembleSnapshot(EntityPlayer player, IGregTechTileEntity base)
    {
        if (!canUse(player, base)) return null;
        IHubCacheNode node = (IHubCacheNode) base.getMetaTileEntity();
        PacketBuffer pb = new PacketBuffer(Unpooled.buffer());
        // A leading value of 1 is written before the node record.
        pb.func_150787_b(1);
        // The kind is "node" for nodes that support a capacity tier and "node_out" for the others.
        CacheHubTerminalData.write(pb, new CacheHubTerminalData.CacheNodeInfo(
                base.getXCoord(), base.getYCoord(), base.getZCoord(),
                base.getWorld().field_73011_w.field_76574_g,
                node.supportsCapacityTier() ? "node" : "node_out",
                node.getCustomName(), node.getStoredFluidName(), node.getStoredFluidAmount(),
                node.getFluidCapacityLong(), node.getTransferRatePercent(),
                node.getCapacityLimitPercent(), node.isOutputMode(), node.isAutoOutput(),
                node.isOutputModeLocked(), node.getEffectiveHubTransferRate(),
                node.getMaximumHubTransferRate(), node.getMaximumFluidCapacity()));
        // Copies only the readable bytes into a fresh array for sending.
        byte[] out = new byte[pb.readableBytes()]; pb.readBytes(out); return out;
    }

    public static void executeAction(EntityPlayer player, IGregTechTileEntity base, int action,
            byte[] payload)
    {
        // The 16-byte minimum covers the four ints for position and dimension that every action
        // starts with.
        if (!canUse(player, base) || payload == null || payload.length < 16) return;
        IHubCacheNode node = (IHubCacheNode) base.getMetaTileEntity();
        ByteBuf in = Unpooled.wrappedBuffer(payload);
        // The payload must name this node's own position and dimension, or the action is ignored.
        if (in.readInt() != base.getXCoord() || in.readInt() != base.getYCoord()
                || in.readInt() != base.getZCoord()
                || in.readInt() != base.getWorld().field_73011_w.field_76574_g) return;
        switch (action) {
            case 3 -> {
                // The name must use up the rest of the payload exactly, so trailing bytes reject
                // the action.
                if (!in.isReadable()) return;
                String name = ByteBufUtils.readUTF8String(in);
                if (in.isReadable()) return;
                node.setCustomName(MTERemoteWorkerNode.sanitizeCustomName(name));
            }
            case 7 -> {
                // Exactly one long must follow, and rates from 0 up to the node's maximum are
                // accepted.
                if (in.readableBytes() != 8) return;
                long rate = in.readLong();
                if (rate < 0 || rate > node.getMaximumHubTransferRate()) return;
                node.setHubTransferRate(rate);
            }
            case 8 -> {
                // Only nodes with a capacity tier accept a limit, which must be at least 1.
                if (!node.supportsCapacityTier() || in.readableBytes() != 8) return;
                long capacity = in.readLong();
                if (capacity < 1 || capacity > node.getMaximumFluidCapacity()) return;
                node.setFluidCapacityLimit(capacity);
            }
            // Unknown actions return before the tile update, so nothing is resent.
            default -> { return; }
        }
        base.issueTileUpdate();
    }
}
