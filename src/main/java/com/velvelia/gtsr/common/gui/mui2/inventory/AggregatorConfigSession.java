/*
 * Syncs aggregator state and actions between client and server for one open config panel. On the
 * server, detectAndSendChanges polls at most once every 20 ticks and sends a revisioned snapshot
 * on id 0 only when its bytes change. The client keeps a snapshot only if its revision is newer
 * than the last one. submit sends one numbered action at a time on id 1. readOnServer validates it
 * and queues it through Mui2ServerActions, and the reply on id 2 sets the receipt key. Polling and
 * queued actions both re-check active() before they touch the machine.
 */
package com.velvelia.gtsr.common.gui.mui2.inventory;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.machine.MTECrustMatterAggregator;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.AggregatorTerminalData;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalNet;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public final class AggregatorConfigSession extends SyncHandler<AggregatorConfigSession> {

    public static final String KEY = "aggregator_session";

    /**
     * Upper bound on the snapshot length that readOnClient accepts.
     */
    private static final int MAX_SNAPSHOT_BYTES = 1_048_576;

    private final PosGuiData data;
    private final MTECrustMatterAggregator machine;
    private final TileEntity tile;
    private final NetHandlerPlayServer connection;
    /**
     * While one action is queued, further action packets for this session are dropped.
     */
    private final AtomicBoolean pending = new AtomicBoolean();

    /**
     * Stays null until the first id 0 packet that decodes and has a newer revision.
     */
    private volatile AggregatorTerminalData.Snapshot snapshot;
    private volatile String receipt = "gtsr.aggregator_config.mui2.ready";
    /**
     * sequence counts client requests and completedSequence is the last one answered. Together
     * with awaiting they block a new submit until the previous request has a reply.
     */
    private volatile int completedSequence;
    private int sequence;
    private int appliedSequence;
    private int clientRevision;
    private boolean awaiting;
    /**
     * Long.MIN_VALUE means "never polled", so the first non-init poll is not throttled.
     */
    private long lastPoll = Long.MIN_VALUE;
    private byte[] lastSnapshot;

    public AggregatorConfigSession(PosGuiData data, MTECrustMatterAggregator machine) {
        this.data = data;
        // Captured once, so active() can require through ServerPacketAuthority.isCurrentPlayer
        // that the player is still on this connection.
        this.connection = ServerPacketAuthority.connection(data.getPlayer());
        this.machine = machine;
        this.tile = data.getTileEntity();
        allowC2S();
    }

    public AggregatorTerminalData.Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Side effect: clears awaiting once the latest request has been answered, which is why submit
     * calls it first.
     */
    public String receiptKey() {
        if (completedSequence == sequence) {
            awaiting = false;
        }
        return receipt;
    }

    public void submit(int action, AggregatorTerminalData.OreEntry ore) {
        if (!getSyncManager().isClient()) {
            return;
        }
        // Clears the awaiting flag once the last request has been answered.
        receiptKey();
        // Actions outside 1 to 7 are dropped. Actions 3 and 6 also need an ore whose uniqueId has
        // at most 256 characters; returning early there consumes no sequence number.
        if (awaiting || action < 1 || action > 7) {
            return;
        }
        ByteBuf payload = Unpooled.buffer();
        try {
            if (action == 3 || action == 6) {
                if (ore == null || ore.uniqueId == null || ore.uniqueId.length() > 256) return;
                ByteBufUtils.writeUTF8String(payload, ore.uniqueId);
                payload.writeInt(ore.meta);
            }
            byte[] bytes = new byte[payload.readableBytes()];
            payload.readBytes(bytes);
            // The sequence is incremented only after the payload is built. The wire format is
            // request int, action byte, length int, then the bytes, which readOnServer checks
            // field by field.
            int request = ++sequence;
            awaiting = true;
            receipt = "gtsr.aggregator_config.mui2.pending";
            syncToServer(1, buffer -> {
                buffer.writeInt(request);
                buffer.writeByte(action);
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes);
            });
        } finally {
            // Runs on every path, including the early return for a bad ore.
            payload.release();
        }
    }

    /**
     * True only on the server while the player is still on the captured connection, still has this
     * sync manager's container open, is in the tile's world (unless viewing remotely), the
     * position still holds the same tile and machine, and the factory's access check passes.
     */
    private boolean active() {
        return isValid()
                && !getSyncManager().isClient()
                && ServerPacketAuthority.isCurrentPlayer(data.getPlayer(), connection)
                && data.getPlayer().field_71070_bA == getSyncManager().getContainer()
                && (MachineTerminalHistory.remote(data) || data.getPlayer().field_70170_p == tile.func_145831_w())
                && data.getTileEntity() == tile
                && AggregatorConfigFactory.machine(data) == machine
                && AggregatorConfigFactory.canUse(data);
    }

    public void detectAndSendChanges(boolean init) {
        long now = TerminalServerSessions.currentServerTick();
        // With lastPoll at 100, a call at tick 119 is skipped and one at tick 120 proceeds. init
        // bypasses the throttle. lastPoll is updated before active() is checked, so an inactive
        // session also waits 20 ticks.
        if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < 20L) return;
        lastPoll = now;
        if (!active()) return;
        byte[] bytes = AggregatorTerminalData.assembleSnapshot(machine);
        // Identical snapshot bytes are not resent unless this is the initial sync.
        if (!init && Arrays.equals(bytes, lastSnapshot)) return;
        lastSnapshot = bytes;
        int revision = TerminalNet.nextSnapshotVersion();
        syncToClient(0, buffer -> {
            buffer.writeInt(revision);
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
        });
    }

    public void readOnServer(int id, PacketBuffer buffer) throws IOException {
        // 9 bytes is the minimum header: request int, action byte and length int.
        if (id != 1 || buffer.readableBytes() < Integer.BYTES * 2 + Byte.BYTES) return;
        int request = buffer.readInt();
        int action = buffer.readUnsignedByte();
        int length = buffer.readInt();
        // The declared length must equal exactly the remaining bytes and be at most 1024.
        if (request < 1 || action < 1 || action > 7 || length < 0 || length > 1024
                || length != buffer.readableBytes()) {
            return;
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        if (!validPayload(action, bytes) || !pending.compareAndSet(false, true)) {
            return;
        }
        Mui2ServerActions.enqueue(() -> {
            try {
                if (!active()) return;
                // A request number that is not above the last applied one is answered with
                // accepted false, without running the action, so replays do nothing.
                boolean accepted = request > appliedSequence;
                if (accepted) {
                    appliedSequence = request;
                    AggregatorTerminalData.executeAction(machine, data.getPlayer(), action, bytes);
                    // Clearing both fields makes the next detectAndSendChanges send a fresh
                    // snapshot straight away.
                    lastSnapshot = null;
                    lastPoll = Long.MIN_VALUE;
                }
                syncToClient(2, reply -> {
                    reply.writeInt(request);
                    reply.writeBoolean(accepted);
                });
            } finally {
                // Cleared even when active() fails or the action throws, so the session can accept
                // later actions.
                pending.set(false);
            }
        });
    }

    /**
     * Actions other than 3 and 6 must carry no bytes. Actions 3 and 6 need a non-empty name of at
     * most 256 characters with a colon after its first character, followed by exactly four bytes.
     */
    private static boolean validPayload(int action, byte[] bytes) {
        if (action != 3 && action != 6) {
            return bytes.length == 0;
        }
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        try {
            String name = ByteBufUtils.readUTF8String(buf);
            if (name.isEmpty()
                    || name.length() > 256
                    || name.indexOf(':') < 1
                    || buf.readableBytes() != Integer.BYTES) {
                return false;
            }
            buf.readInt();
            return true;
        } catch (RuntimeException malformed) {
            return false;
        } finally {
            buf.release();
        }
    }

    public void readOnClient(int id, PacketBuffer buffer) throws IOException {
        if (id == 0 && buffer.readableBytes() >= Integer.BYTES * 2) {
            int revision = buffer.readInt();
            int length = buffer.readInt();
            // An empty snapshot, an oversized one or a length mismatch is ignored.
            if (length < 1 || length > MAX_SNAPSHOT_BYTES || length != buffer.readableBytes()) return;
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            AggregatorTerminalData.Snapshot decoded = AggregatorTerminalData.readSnapshot(bytes);
            // Revisions come from TerminalNet.nextSnapshotVersion; an older or undecodable
            // snapshot leaves the current one in place.
            if (decoded != null && revision > clientRevision) {
                clientRevision = revision;
                snapshot = decoded;
            }
        } else if (id == 2 && buffer.readableBytes() == Integer.BYTES + Byte.BYTES) {
            int request = buffer.readInt();
            boolean accepted = buffer.readBoolean();
            // Replies to anything but the newest request are ignored, so a late answer cannot
            // overwrite the receipt.
            if (request != sequence) return;
            receipt = accepted
                    ? "gtsr.aggregator_config.mui2.applied"
                    : "gtsr.aggregator_config.mui2.rejected";
            completedSequence = request;
        }
    }
}
