/*
 * Keeps a worker machine's UI state in step between server and client and carries upgrade requests
 * the other way, as one ModularUI sync handler. On the server, detectAndSendChanges polls the
 * machine, encodes its snapshot and sends it only when the bytes differ, tagged with a rising
 * revision. On the client, readOnClient parks the newest snapshot and upgrade reply in atomic
 * slots, and consume later moves them into the public fields, dropping older revisions and replies
 * to earlier requests. upgrade sends a numbered request; readOnServer queues it through
 * Mui2ServerActions, which calls tryUpgrade only for a number above any already handled and sends
 * back the result. Every server-side step is gated by active.
 */
package com.velvelia.gtsr.common.gui.mui2.worker;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.machine.base.MTERemoteWorkerNode;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.FakePlayer;

public final class WorkerUiSession extends SyncHandler<WorkerUiSession> {

    public static final String SYNC_KEY = "worker_session";

    /**
     * SNAPSHOT and UPGRADE_RESULT travel server to client and UPGRADE client to server;
     * readOnServer ignores every id but UPGRADE.
     */
    private static final int SNAPSHOT = 0;
    private static final int UPGRADE = 1;
    private static final int UPGRADE_RESULT = 2;

    private final PosGuiData data;
    private final NetHandlerPlayServer connection;
    private final MTERemoteWorkerNode machine;
    private final TileEntity tile;
    /**
     * Set while one upgrade task is queued, so a second UPGRADE packet arriving before it runs is
     * dropped instead of queued twice.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Both slots are filled by readOnClient and emptied by consume, and each keeps one value, so
     * several packets between consume calls collapse into the newest.
     */
    private final AtomicReference<Incoming> incoming = new AtomicReference<>();
    private final AtomicReference<Reply> reply = new AtomicReference<>();

    public WorkerUiSnapshot snapshot;
    public boolean awaiting;
    public String receiptKey = "gtsr.mui2.hub.ready";
    /**
     * Long.MIN_VALUE means never polled, so the first poll is not throttled; resetting it forces
     * the next poll through.
     */
    private long lastPoll = Long.MIN_VALUE;
    private long revision;
    private long clientRevision;
    private byte[] lastSnapshot;
    /**
     * sequence is the client's request counter; handledSequence and handledResult are the server's
     * memory of the last request it ran.
     */
    private int sequence;
    private int handledSequence;
    private boolean handledResult;

    public WorkerUiSession(PosGuiData data, MTERemoteWorkerNode machine) {
        this.data = data;
        this.connection = ServerPacketAuthority.connection(data.getPlayer());
        this.machine = machine;
        this.tile = data.getTileEntity();
        // Without this the client's UPGRADE message could not be sent to the server.
        this.allowC2S();
    }

    public boolean canUse() {
        // Remote opens are decided wholly by MachineTerminalHistory and skip the local checks
        // below.
        if (MachineTerminalHistory.remote(data)) {
            return MachineTerminalHistory.canUseRemote(data.getPlayer(), data);
        }
        if (tile == null || tile.func_145837_r()
            || data.getPlayer() == null
            || data.getPlayer().field_70128_L
            || data.getPlayer() instanceof FakePlayer
            || data.getPlayer().field_70170_p != tile.func_145831_w()
            || data.getTileEntity() != tile
            || !(tile instanceof IGregTechTileEntity)) {
            return false;
        }
        IGregTechTileEntity base = (IGregTechTileEntity) tile;
        // The tile must still hold this same worker instance, not a replacement placed since the
        // UI opened.
        return base.getMetaTileEntity() == machine && base.canAccessData()
            && base.func_70300_a(data.getPlayer());
    }

    /**
     * Server only; also needs the remoteWorkerNodes route switch on and the player's open
     * container to be this sync manager's container.
     */
    private boolean active() {
        return isValid() && !getSyncManager().isClient()
            && ServerPacketAuthority.isCurrentPlayer(data.getPlayer(), connection)
            && Mui2TerminalRoutes.remoteWorkerNodes && canUse()
            && data.getPlayer().field_71070_bA == getSyncManager().getContainer();
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        // Poll at most every 10 ticks unless this is the initial sync
        long now = TerminalServerSessions.currentServerTick();
        if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < 10L) return;
        // Stamped before the active check, so an inactive session also waits ten ticks. Example:
        // polled at tick 100, a call at 105 returns (5 < 10), one at 110 proceeds.
        lastPoll = now;
        if (!active()) return;

        WorkerUiSnapshot current = machine.getWorkerUiSnapshot();
        if (current == null) return;
        PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
        current.write(encoded);
        byte[] bytes = new byte[encoded.readableBytes()];
        encoded.readBytes(bytes);
        // Comparing encoded bytes means an unchanged snapshot sends nothing.
        if (!init && Arrays.equals(bytes, lastSnapshot)) {
            return;
        }
        lastSnapshot = bytes;
        // Revision rises only when a snapshot is actually sent.
        long rev = ++revision;
        syncToClient(SNAPSHOT, out -> {
            out.writeLong(rev);
            // The length lets the client check the payload exactly; a frame is 8 + 4 + n bytes.
            out.writeInt(bytes.length);
            out.writeBytes(bytes);
        });
    }

    public void upgrade() {
        // Only one request may be outstanding; consume clears awaiting when the matching reply
        // arrives.
        if (awaiting) return;
        awaiting = true;
        receiptKey = "gtsr.mui2.hub.pending";
        // Numbering starts at 1, so the server's seq <= 0 check never rejects a real request.
        int request = ++sequence;
        sync(UPGRADE, out -> out.writeInt(request));
    }

    public void consume() {
        Incoming update = incoming.getAndSet(null);
        if (update != null && update.revision > clientRevision) {
            clientRevision = update.revision;
            snapshot = update.snapshot;
        }
        Reply result = reply.getAndSet(null);
        // A reply to an older sequence is drained but leaves awaiting set.
        if (result != null && result.sequence == sequence) {
            awaiting = false;
            receiptKey = result.accepted ? "gtsr.mui2.worker.upgraded" : "gtsr.mui2.hub.rejected";
        }
    }

    @Override
    public void readOnServer(int id, PacketBuffer in) throws IOException {
        // The payload must be exactly one int.
        if (id != UPGRADE || in.readableBytes() != 4) return;
        int seq = in.readInt();
        if (seq <= 0 || !pending.compareAndSet(false, true)) return;
        Mui2ServerActions.enqueue(() -> {
            try {
                // The task runs later, so the session is checked again at that point.
                if (!active()) return;
                boolean accepted;
                // A repeated request replays its stored result; older ones are rejected
                if (seq == handledSequence) {
                    accepted = handledResult;
                } else if (seq < handledSequence) {
                    accepted = false;
                } else {
                    handledSequence = seq;
                    accepted = machine.tryUpgrade(data.getPlayer());
                    handledResult = accepted;
                    lastPoll = Long.MIN_VALUE;
                    // Clearing both makes the next detectAndSendChanges poll at once and resend
                    // even unchanged bytes, so the client sees the upgrade's effect.
                    lastSnapshot = null;
                }
                boolean result = accepted;
                syncToClient(UPGRADE_RESULT, out -> {
                    out.writeInt(seq);
                    out.writeBoolean(result);
                });
            } finally {
                // Releases the guard even when the session is inactive or tryUpgrade throws.
                pending.set(false);
            }
        });
    }

    @Override
    public void readOnClient(int id, PacketBuffer in) throws IOException {
        if (id == SNAPSHOT) {
            // 12 bytes is the 8-byte revision plus the 4-byte length.
            if (in.readableBytes() < 12) return;
            long rev = in.readLong();
            int length = in.readInt();
            if (length < 0 || length > 4096 || length != in.readableBytes()) return;
            try {
                // A decoding error throws, and the catch discards the packet.
                WorkerUiSnapshot value = WorkerUiSnapshot.read(in);
                // Accepted only if decoding used every byte; the merge keeps whichever of the two
                // has the higher revision.
                if (!in.isReadable()) incoming.accumulateAndGet(
                    new Incoming(rev, value),
                    (old, update) -> old == null || update.revision > old.revision ? update : old);
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // 5 bytes is the int sequence plus one boolean.
        if (id == UPGRADE_RESULT && in.readableBytes() == 5) {
            Reply next = new Reply(in.readInt(), in.readBoolean());
            // The >= lets a reply with the same sequence replace the earlier one.
            reply.accumulateAndGet(next, (old, update) -> old == null || update.sequence >= old.sequence
                ? update
                : old);
        }
    }

    @Override
    public void dispose() {
        // Unconsumed client updates are dropped so nothing is applied after teardown.
        incoming.set(null);
        reply.set(null);
        super.dispose();
    }

    private static final class Incoming {

        final long revision;
        final WorkerUiSnapshot snapshot;

        Incoming(long revision, WorkerUiSnapshot snapshot) {
            this.revision = revision;
            this.snapshot = snapshot;
        }
    }

    private static final class Reply {

        final int sequence;
        final boolean accepted;

        Reply(int sequence, boolean accepted) {
            this.sequence = sequence;
            this.accepted = accepted;
        }
    }
}
