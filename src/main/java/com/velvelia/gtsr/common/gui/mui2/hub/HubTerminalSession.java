/*
 * Keeps a hub terminal GUI in sync between server and client through one ModularUI sync handler
 * that uses three packet ids. On the server, detectAndSendChanges polls at most every 10 ticks. It
 * builds a snapshot for the factory's terminal type and sends it with a rising revision only when
 * the bytes differ from the last send. readOnServer checks client actions, queues them through
 * Mui2ServerActions, and replies with the sequence and a status. On the client, submit sends one
 * action at a time, readOnClient parks the newest snapshot and reply, and consume moves them into
 * the view. active gates both polling and action execution.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.machine.MTESingularityDrillingHub;
import com.velvelia.gtsr.common.machine.base.MTEHubArrayBase;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.CacheHubTerminalData;
import com.velvelia.gtsr.common.terminal.CacheNodeTerminalData;
import com.velvelia.gtsr.common.terminal.SingularityHubTerminalData;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;
import com.velvelia.gtsr.common.terminal.TerminalUiType;

import cpw.mods.fml.common.network.ByteBufUtils;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public final class HubTerminalSession extends SyncHandler<HubTerminalSession> {

    public static final String SYNC_KEY = "hub_session";
    /**
     * The server skips snapshots above this size and the client drops them, so both sides must
     * agree on it.
     */
    public static final int MAX_SNAPSHOT_BYTES = 131_072;
    /**
     * The same cap is used by submit, readOnServer and validCommand.
     */
    public static final int MAX_ACTION_BYTES = 256;

    /**
     * Packet ids written by sync and syncToClient and dispatched in readOnServer and readOnClient.
     */
    private static final int SNAPSHOT = 0;
    private static final int ACTION = 1;
    private static final int REPLY = 2;
    /**
     * Reply statuses: consume shows the processed receipt only for PROCESSED and treats any other
     * value as rejected.
     */
    public static final int PROCESSED = 1;
    public static final int REJECTED = 2;

    private final HubTerminalFactory factory;
    private final PosGuiData data;
    private final IMetaTileEntity machine;
    private final TileEntity tile;
    private final NetHandlerPlayServer connection;
    /**
     * Set while a queued action has not finished running. readOnServer drops new actions until the
     * finally block clears it, so at most one action per session is ever queued.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Client handoff slots between readOnClient and consume, each holding only the newest value
     * not yet consumed.
     */
    private final AtomicReference<Snapshot> incoming = new AtomicReference<>();
    private final AtomicReference<Reply> incomingReply = new AtomicReference<>();
    public final HubTerminalViewState view;
    /**
     * Long.MIN_VALUE in lastPoll means "poll now"; revision counts snapshots actually sent.
     */
    private long lastPoll = Long.MIN_VALUE, revision;
    private byte[] lastSnapshot;
    /**
     * handledSequence and handledStatus let a repeated sequence get its earlier status without
     * running again; clientSequence is the client's own counter.
     */
    private int handledSequence, handledStatus, clientSequence;
    /**
     * Stays true from submit until consume sees a reply for the latest sequence, and blocks
     * further submits meanwhile.
     */
    public boolean awaiting;
    public String receiptKey = "gtsr.mui2.hub.ready";

    public HubTerminalSession(HubTerminalFactory factory, PosGuiData data, IMetaTileEntity machine) {
        this.factory = factory;
        this.data = data;
        this.connection = ServerPacketAuthority.connection(data.getPlayer());
        this.machine = machine;
        this.tile = data.getTileEntity();
        this.view = new HubTerminalViewState(
            factory.type == TerminalUiType.SINGULARITY_HUB,
            factory.type == TerminalUiType.CACHE_NODE);
        allowC2S();
    }

    /**
     * True only on the server while the player still holds the captured connection and the tile is
     * present and unchanged. The player's container field must still match this sync manager's
     * container, the factory must resolve the same machine, and interaction must be allowed.
     */
    public boolean active() {
        return isValid()
            && !getSyncManager()
                .isClient()
            && ServerPacketAuthority.isCurrentPlayer(
                data.getPlayer(),
                connection)
            && tile != null
            && !tile.func_145837_r()
            && data.getPlayer().field_71070_bA == getSyncManager().getContainer()
            && data.getTileEntity() == tile
            && factory.machine(data) == machine
            && factory.canInteractWith(data.getPlayer(), data);
    }

    /**
     * Cache nodes need the player and the tile, the singularity hub needs the machine, and every
     * other type goes to CacheHubTerminalData. A null result means nothing is sent.
     */
    private byte[] assemble() {
        return switch (factory.type) {
            case CACHE_NODE -> CacheNodeTerminalData.assembleSnapshot(
                data.getPlayer(),
                (IGregTechTileEntity) tile);
            case SINGULARITY_HUB -> SingularityHubTerminalData
                .assembleSnapshot((MTESingularityDrillingHub) machine);
            default -> CacheHubTerminalData.assembleSnapshot(factory.type, machine);
        };
    }

    public void detectAndSendChanges(boolean init) {
        long now = TerminalServerSessions.currentServerTick();

        // Throttle: with lastPoll 100, a call at tick 105 returns and one at tick 110 proceeds.
        // The sentinel check comes first so now - Long.MIN_VALUE is never computed.
        if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < 10L) return;
        // Updated before the active check, so an inactive session also re-checks only every 10
        // ticks.
        lastPoll = now;

        if (!active()) return;
        byte[] payload = assemble();
        // An oversized payload is dropped without touching lastSnapshot, so the next changed
        // snapshot that fits is still sent.
        if (payload == null || payload.length > MAX_SNAPSHOT_BYTES
            || (!init && Arrays.equals(lastSnapshot, payload))) return;
        lastSnapshot = payload;
        // Rises only when a snapshot is really sent; the client view ignores revisions not above
        // its own.
        long nextRevision = ++revision;
        syncToClient(SNAPSHOT, out -> {
            out.writeLong(nextRevision);
            out.writeInt(payload.length);
            out.writeBytes(payload);
        });
    }

    public void submit(int action, byte[] payload) {
        // Null or oversized payloads are ignored with no state change, and nothing is sent while a
        // reply is outstanding.
        if (awaiting || payload == null || payload.length > MAX_ACTION_BYTES) return;

        awaiting = true;
        receiptKey = "gtsr.mui2.hub.pending";
        // Sequences start at 1, which fits the server's rejection of seq <= 0.
        int seq = ++clientSequence;
        sync(ACTION, out -> {
            out.writeInt(seq);
            out.writeInt(action);
            out.writeInt(payload.length);
            out.writeBytes(payload);
        });
    }

    /**
     * Called on the client to apply parked data. A reply for an older sequence is discarded and
     * leaves awaiting set.
     */
    public void consume(HubTerminalViewState view) {
        Snapshot next = incoming.getAndSet(null);
        if (next != null && next.revision > view.revision) {
            view.replace(next.cache, next.drilling, next.revision);
        }
        Reply reply = incomingReply.getAndSet(null);
        if (reply != null && reply.sequence == clientSequence) {
            awaiting = false;
            receiptKey = reply.status == PROCESSED ? "gtsr.mui2.hub.processed"
                : "gtsr.mui2.hub.rejected";
        }
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) throws IOException {
        // 12 bytes is the header of sequence, action and length.
        if (id != ACTION || buf.readableBytes() < 12) return;
        int seq = buf.readInt(), action = buf.readInt(), length = buf.readInt();
        // Every command starts with a 16-byte position prefix, and the declared length must equal
        // exactly what is left in the buffer.
        if (seq <= 0 || length < 16 || length > MAX_ACTION_BYTES || buf.readableBytes() != length) return;
        byte[] payload = new byte[length];
        buf.readBytes(payload);
        // If an action is already queued this one is dropped and gets no reply.
        if (!validCommand(factory.type, action, payload) || !pending.compareAndSet(false, true)) return;
        Mui2ServerActions.enqueue(() -> {
            try {
                // Checked again because the queued task runs later. An inactive session sends no
                // reply.
                if (!active()) return;
                int status;
                // With handledSequence 5, sequence 5 repeats the stored status, sequence 4 is
                // REJECTED and sequence 6 executes.
                if (seq == handledSequence) status = handledStatus;
                else if (seq < handledSequence) status = REJECTED;
                else {
                    handledSequence = seq;
                    status = execute(action, payload);
                    handledStatus = status;
                    // Forces the next detectAndSendChanges to send a fresh snapshot at once, even
                    // if its bytes are unchanged.
                    lastPoll = Long.MIN_VALUE;
                    lastSnapshot = null;
                }
                int result = status;
                syncToClient(REPLY, out -> {
                    out.writeInt(seq);
                    out.writeInt(result);
                });
            } finally {
                pending.set(false);
            }
        });
    }

    /**
     * Cache node actions must match the GUI's x, y and z and the value read through
     * data.getWorld() in the payload's first four ints. The singularity hub has no check here.
     * PROCESSED is returned whenever executeAction was called.
     */
    private int execute(int action, byte[] payload) {
        if (factory.type == TerminalUiType.CACHE_NODE) {
            if (!CacheNodeTerminalData.canUse(data.getPlayer(), (IGregTechTileEntity) tile)) return REJECTED;

            PacketBuffer check = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            if (check.readInt() != data.getX() || check.readInt() != data.getY()
                || check.readInt() != data.getZ() || check.readInt() != data.getWorld().field_73011_w.field_76574_g)
                return REJECTED;

            CacheNodeTerminalData.executeAction(data.getPlayer(), (IGregTechTileEntity) tile, action, payload);
        } else if (factory.type == TerminalUiType.SINGULARITY_HUB) {
            SingularityHubTerminalData
                .executeAction((MTESingularityDrillingHub) machine, data.getPlayer(), action, payload);
        } else {
            if (!((MTEHubArrayBase) machine).canUseStatusAction(data.getPlayer())) return REJECTED;
            CacheHubTerminalData.executeAction(factory.type, machine, data.getPlayer(), action, payload);
        }
        return PROCESSED;
    }

    /**
     * Payloads must be 16 to 256 bytes, and cache nodes accept only actions 3, 7 and 8. Drilling
     * allows 1 to 5, others 1 to 8. Rename (4 drilling, 3 otherwise) is the prefix plus one UTF-8
     * string. Action 7 on a cache hub needs exactly 24 bytes.
     */
    public static boolean validCommand(TerminalUiType type, int action, byte[] payload) {
        if (payload == null || payload.length < 16 || payload.length > MAX_ACTION_BYTES) return false;
        boolean drilling = type == TerminalUiType.SINGULARITY_HUB, nodeEdit = type == TerminalUiType.CACHE_NODE;
        if (nodeEdit && action != 3 && action != 7 && action != 8) return false;
        if (action < 1 || action > (drilling ? 5 : 8)) return false;
        int rename = drilling ? 4 : 3;
        if (action == rename) {
            try {
                PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(payload));
                buffer.skipBytes(16);
                ByteBufUtils.readUTF8String(buffer);
                // Trailing bytes after the name make the command invalid.
                return !buffer.isReadable();
            } catch (RuntimeException error) {
                // A malformed string that reads past the end lands here.
                return false;
            }
        }
        // These actions carry one boolean after the prefix (17 bytes); 7 and 8 carry a long (24
        // bytes); everything else is the bare prefix.
        if ((!drilling && (action == 2 || action == 4)) || (drilling && action == 1)) return payload.length == 17;
        if (!drilling && (action == 7 || action == 8)) return payload.length == 24;
        return payload.length == 16;
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) throws IOException {
        if (id == SNAPSHOT) {
            // 12 bytes is the revision long plus the length int.
            if (buf.readableBytes() < 12) return;
            long rev = buf.readLong();
            int length = buf.readInt();
            if (length < 0 || length > MAX_SNAPSHOT_BYTES || buf.readableBytes() != length) return;
            byte[] payload = new byte[length];
            buf.readBytes(payload);
            List<CacheHubTerminalData.CacheNodeInfo> cache = null;
            List<SingularityHubTerminalData.HubNodeInfo> drilling = null;
            if (factory.type == TerminalUiType.SINGULARITY_HUB) drilling = SingularityHubTerminalData.readList(payload);
            else cache = CacheHubTerminalData.readList(payload);
            // A null result from readList means the payload could not be parsed, and the snapshot
            // is dropped.
            if (cache == null && drilling == null) return;
            Snapshot next = new Snapshot(rev, cache, drilling);
            incoming
                .accumulateAndGet(next, (old, update) -> old == null || update.revision > old.revision ? update : old);
        } else if (id == REPLY && buf.readableBytes() == 8) {
            Reply next = new Reply(buf.readInt(), buf.readInt());
            // Uses >= so a later reply with the same sequence replaces the parked one.
            incomingReply.accumulateAndGet(next, (old, update) -> old == null || update.sequence >= old.sequence ? update : old);
        }
    }

    @Override
    public void dispose() {
        incoming.set(null);
        incomingReply.set(null);
        super.dispose();
    }

    /**
     * Exactly one list is non-null, chosen by terminal type.
     */
    private static final class Snapshot {

        final long revision;
        final List<CacheHubTerminalData.CacheNodeInfo> cache;
        final List<SingularityHubTerminalData.HubNodeInfo> drilling;

        Snapshot(long revision, List<CacheHubTerminalData.CacheNodeInfo> cache,
            List<SingularityHubTerminalData.HubNodeInfo> drilling) {
            this.revision = revision;
            this.cache = cache;
            this.drilling = drilling;
        }
    }

    private static final class Reply {

        final int sequence, status;

        Reply(int sequence, int status) {
            this.sequence = sequence;
            this.status = status;
        }
    }
}
