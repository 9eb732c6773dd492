/*
 * Connects a cluster-terminal GUI's server side to its client side through one sync handler. On
 * the server, detectAndSendChanges polls the cluster at most every 10 ticks. Each poll rebuilds a
 * 60-slot member table, bumps serverGeneration whenever the layout changes, and sends snapshot
 * packets with id 0. Client commands arrive as id 1 packets. They are checked, run one at a time
 * through the server action queue, and answered with id 2 result packets that carry a status and
 * the version of the snapshot sent after the command. On the client, readOnClient only queues
 * work. clientTick applies that work in order: it merges snapshots, tracks the selected logistics
 * slot and each slot's chain draft, and clears a draft's dirty flag only after a later snapshot
 * confirms the saved chain.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.ClusterTopology;
import com.velvelia.gtsr.common.machine.cluster.LogisticsChain;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.ClusterTerminalActions;
import com.velvelia.gtsr.common.terminal.ClusterTerminalData;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalNet;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public final class ClusterSessionSyncHandler extends SyncHandler<ClusterSessionSyncHandler> {

    public static final String SYNC_KEY = "cluster_session";
    /**
     * Minimum gap, in server ticks, between two polls that are not init polls.
     */
    private static final int SERVER_PERIOD_TICKS = 10;

    private final ClusterTerminalFactory.ClusterGuiData data;
    private final MTESteamMineralLogisticsCluster machine;
    private final TileEntity tile;
    private final NetHandlerPlayServer connection;
    /**
     * Set while a command is queued on the server, so a second command that arrives before the
     * first finishes is dropped and not queued.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Filled on the network thread by readOnClient and drained on the client thread by clientTick,
     * so snapshot and result handling runs in arrival order off the network thread.
     */
    private final ConcurrentLinkedQueue<Runnable> incoming = new ConcurrentLinkedQueue<>();
    /**
     * Server-side member table indexed by segment * 3 + pad; for example, segment 4 pad 2 lands at
     * 14. Command slots index into this array.
     */
    private final MTEClusterUnitBase[] members = new MTEClusterUnitBase[60];
    private byte[] memberTopology;
    private int memberSegments = -1;
    /**
     * Client-side chain drafts, keyed by the selected logistics slot, so edits made for one slot
     * survive while another slot is selected.
     */
    private final Map<Integer, ClusterDraftState> drafts = new HashMap<>();
    /**
     * Long.MIN_VALUE marks "never polled"; the first poll skips the interval check, which also
     * keeps now - lastPoll from overflowing.
     */
    private long lastPoll = Long.MIN_VALUE;
    /**
     * Server layout counter. Clients echo it with each command, and slot-targeted commands are
     * refused with status 3 when the echoed value is stale.
     */
    private long serverGeneration;
    private long sentGeneration;

    /**
     * Client copy of the server generation, taken from the latest applied snapshot and sent back
     * by submit.
     */
    private long generation;
    private boolean serverPrimed;
    /**
     * Client-side counter; each submitted command gets the next value, and only the result with
     * this value is accepted.
     */
    private int commandSequence;
    /**
     * Server-side highest sequence already executed, used to answer resent or out-of-order
     * commands without running them again.
     */
    private int processedSequence;
    private int lastResultStatus;
    private boolean awaiting;
    private ClusterDraftState submittedDraft;
    private int submittedRevision;
    private int submittedPeak;
    private int submittedSlot;
    private long submittedGeneration;
    private List<Integer> submittedChain;
    /**
     * Snapshot version reported with a save's result; confirmSaved waits until a snapshot at least
     * this new has been applied.
     */
    private int acceptedVersion = -1;
    private boolean saveAccepted;
    private long rejectUntil;
    private boolean clearArmed;
    private long clearDeadline;
    private String receipt = "gtsr.cluster.mui2.ready";
    private ClusterSnapshot snapshot;
    public final ClusterPerformanceModel performance = new ClusterPerformanceModel();
    /**
     * Five bytes per slot, read through topo.
     */
    private byte[] topology = new byte[0];
    private byte[] run = new byte[0];
    private int currentSelectedSlot = -1;
    private List<Integer> authorityChain = new ArrayList<>();
    private int authorityPeak;

    public ClusterSessionSyncHandler(
            ClusterTerminalFactory.ClusterGuiData data,
            MTESteamMineralLogisticsCluster machine) {
        this.data = data;
        this.connection = ServerPacketAuthority.connection(data.getPlayer());
        this.machine = machine;
        this.tile = data.getTileEntity();
        allowC2S();
    }

    private boolean active() {
        return isValid() && !getSyncManager().isClient()
                && ServerPacketAuthority.isCurrentPlayer(data.getPlayer(), connection)
                && data.getPlayer().field_71070_bA == getSyncManager().getContainer()
                && (MachineTerminalHistory.remote(data)
                    || data.getPlayer().field_70170_p == tile.func_145831_w())
                && data.getTileEntity() == tile
                && ClusterTerminalFactory.machine(data) == machine
                && ClusterTerminalFactory.canUse(data);
    }

    /**
     * Rebuilds the slot-to-unit table from the live topology and compares it, the structure bytes
     * and the segment count with the stored copies. A generation bump invalidates every slot index
     * clients hold.
     */
    private void refreshMembers() {
        MTEClusterUnitBase[] next = new MTEClusterUnitBase[60];
        for (ClusterTopology.SlotSnapshot slot : machine.getTopology().getSlots()) {
            int id = slot.segment * 3 + slot.pad;
            if (id >= 0 && id < 60) {
                next[id] = slot.unit;
            }
        }
        byte[] structure = machine.buildTopologySnapshot();
        int segments = machine.getTopology().getSegmentCount();
        // serverGeneration 0 forces the first call to bump it to 1, so a client's initial
        // generation of 0 never matches.
        if (serverGeneration == 0L || !Arrays.equals(next, members)
                || !Arrays.equals(structure, memberTopology) || segments != memberSegments) {
            System.arraycopy(next, 0, members, 0, 60);
            memberTopology = structure;
            memberSegments = segments;
            ++serverGeneration;
        }
    }

    // Polls at most once per SERVER_PERIOD_TICKS server ticks, except on init.
    @Override
    public void detectAndSendChanges(boolean init) {
        long now = TerminalServerSessions.currentServerTick();
        if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < SERVER_PERIOD_TICKS) {
            return;
        }
        // Checked after the throttle, so an inactive session costs only the tick comparison.
        if (!active()) {
            return;
        }
        // Registers this handler with the terminal data once per session; dispose releases the
        // registration only if this ran.
        if (!serverPrimed) {
            ClusterTerminalData.beginSession(data.getPlayer().func_110124_au(), this);
            serverPrimed = true;
        }
        lastPoll = now;
        refreshMembers();
        sendSnapshot();
    }

    /**
     * Returns the version number sent, or -1 when nothing was sent. readOnServer forwards that
     * value in the result packet.
     */
    private int sendSnapshot() {
        byte[] payload = ClusterTerminalData.assembleSnapshot(
                machine,
                data.getPlayer().func_110124_au());
        // Nothing is sent only when the payload's change mask is empty and no layout change has
        // gone out since the last send.
        if (ClusterSnapshot.mask(payload) == 0 && sentGeneration == serverGeneration) {
            return -1;
        }
        int version = TerminalNet.nextSnapshotVersion();
        sentGeneration = serverGeneration;
        // Header is 8 + 4 + 8 + 4 = 24 bytes, which matches the minimum readOnClient requires
        // before it reads the payload.
        syncToClient(0, b -> {
            b.writeLong(data.epoch);
            b.writeInt(version);
            b.writeLong(serverGeneration);
            b.writeInt(payload.length);
            b.writeBytes(payload);
        });
        return version;
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) throws IOException {
        // 29 is the fixed header: epoch 8, sequence 4, action 1, generation 8, slot 4, length 4.
        if (id != 1 || buf.readableBytes() < 29) {
            return;
        }
        long epoch = buf.readLong();
        int seq = buf.readInt();
        int ordinal = buf.readUnsignedByte();
        long expectedGeneration = buf.readLong();
        int slot = buf.readInt();
        int length = buf.readInt();
        // 72 is the largest valid payload, a SAVE_CHAIN with 16 links: 4 length bytes + 16 * 4
        // ordinal bytes + 4 peak bytes.
        if (epoch != data.epoch || seq < 1 || length < 0 || length > 72
                || buf.readableBytes() != length) {
            return;
        }
        byte[] payload = new byte[length];
        buf.readBytes(payload);
        // Any packet that arrives while a command is still queued is dropped without a result, and
        // the client keeps waiting.
        if (!pending.compareAndSet(false, true)) {
            return;
        }
        Mui2ServerActions.enqueue(() -> {
            try {
                if (!active()) {
                    return;
                }
                // A repeat of the last sequence resends its stored status; an older one gets
                // status 2, and version -1 tells the client no snapshot came with it.
                if (seq <= processedSequence) {
                    result(seq, seq == processedSequence ? lastResultStatus : 2, -1);
                    return;
                }
                // The sequence is recorded before execution, so a command that fails validation is
                // still answered from lastResultStatus if it is resent.
                processedSequence = seq;
                // Refreshed first so the generation check inside execute compares against the
                // current layout.
                refreshMembers();
                int status = execute(ordinal, slot, expectedGeneration, payload);
                lastResultStatus = status;
                int version = sendSnapshot();
                result(seq, status, version);
            } finally {
                pending.set(false);
            }
        });
    }

    /**
     * Returns 0 when applied, 1 for a malformed request, 2 when access or capability is refused,
     * and 3 when the target no longer matches. Only TOGGLE_POWER, CLEAR_STATS and the three slot
     * actions are accepted.
     */
    private int execute(int ordinal, int slot, long expectedGeneration, byte[] payload) {
        ClusterTerminalActions[] actions = ClusterTerminalActions.values();
        if (ordinal < 0 || ordinal >= actions.length) {
            return 1;
        }
        ClusterTerminalActions action = actions[ordinal];
        if (action == ClusterTerminalActions.TOGGLE_POWER
                || action == ClusterTerminalActions.CLEAR_STATS) {
            if (payload.length != 0) {
                return 1;
            }
        } else if (action == ClusterTerminalActions.SELECT_LOGISTICS
                || action == ClusterTerminalActions.SAVE_CHAIN
                || action == ClusterTerminalActions.TOGGLE_BATCH_MODE) {
            // A slot index is only meaningful under the generation the client saw, because
            // refreshMembers may have remapped the table since.
            if (slot < 0 || slot >= 60 || expectedGeneration != serverGeneration) {
                return 3;
            }
            MTEClusterUnitBase base = members[slot];
            // The table entry must still be a logistics unit listed in the live topology, not just
            // any member at that index.
            if (!(base instanceof MTEBasicLogisticsUnit unit)
                    || !machine.getTopology().getLogisticsUnits().contains(unit)) {
                return 3;
            }
            if (action == ClusterTerminalActions.SELECT_LOGISTICS) {
                if (payload.length != 0) {
                    return 1;
                }
                // The client's slot index becomes the unit's position in the logistics list,
                // written as a 4-byte int, before it goes to executeAction.
                PacketBuffer select = new PacketBuffer(Unpooled.buffer(4));
                select.writeInt(machine.getTopology().getLogisticsUnits().indexOf(unit));
                payload = new byte[4];
                select.readBytes(payload);
            } else if (action == ClusterTerminalActions.TOGGLE_BATCH_MODE) {
                if (payload.length != 0) {
                    return 1;
                }
                // Batch mode and chain saving apply only to the unit that is already selected, and
                // only while the structure has a tier index.
                if (machine.getSelectedLogisticsUnit() != unit
                        || machine.getStructureTierIndex() < 0) {
                    return 3;
                }
                if (!unit.supportsBatchMode()
                        || !machine.isAccessAllowed(data.getPlayer())
                        || !unit.isAccessAllowed(data.getPlayer())) {
                    return 2;
                }
                // Applied here directly and returned, without going through executeAction.
                unit.setBatchMode(!unit.isBatchModeEnabled());
                ClusterTerminalData.invalidateLogisticsSample(data.getPlayer().func_110124_au());
                return 0;
            } else {
                if (machine.getSelectedLogisticsUnit() != unit
                        || machine.getStructureTierIndex() < 0) {
                    return 3;
                }
                // 12 bytes is the smallest chain: a length field, one ordinal and the peak.
                if (payload.length < 12) {
                    return 1;
                }
                PacketBuffer chain = new PacketBuffer(Unpooled.wrappedBuffer(payload));
                int length = chain.readInt();
                // After the length field, length * 4 ordinal bytes plus 4 peak bytes must remain.
                // For length 3, 16 bytes must remain out of a 20-byte payload.
                if (length < 1 || length > 16 || chain.readableBytes() != length * 4 + 4) {
                    return 1;
                }
                int[] ordinals = new int[length];
                for (int i = 0; i < length; i++) {
                    ordinals[i] = chain.readInt();
                    if (ordinals[i] < 0 || ordinals[i] >= ChainLink.values().length) {
                        return 1;
                    }
                }
                // Each ordinal being in range is not enough; the chain built from them must also
                // form a valid structure.
                if (!LogisticsChain.fromOrdinalArray(ordinals).isValidStructure()) {
                    return 1;
                }
            }
        } else {
            return 1;
        }
        ClusterTerminalData.executeAction(machine, ordinal, payload);
        return 0;
    }

    /**
     * Result packet is 8 + 4 + 1 + 4 = 17 bytes, which is the exact size readOnClient accepts for
     * id 2.
     */
    private void result(int sequence, int status, int version) {
        syncToClient(2, b -> {
            b.writeLong(data.epoch);
            b.writeInt(sequence);
            b.writeByte(status);
            b.writeInt(version);
        });
    }

    @Override
    public void readOnClient(int id, PacketBuffer buf) throws IOException {
        // Only parses and queues on the network thread; all state changes happen later in
        // clientTick.
        if (id == 0 && buf.readableBytes() >= 24) {
            long epoch = buf.readLong();
            int version = buf.readInt();
            long nextGeneration = buf.readLong();
            int length = buf.readInt();
            // Packets from another epoch, or with a length over 32768 or one that does not match
            // the remaining bytes, are ignored.
            if (epoch != data.epoch || length < 0 || length > 32768
                    || buf.readableBytes() != length) {
                return;
            }
            byte[] payload = new byte[length];
            buf.readBytes(payload);
            incoming.offer(() -> applySnapshot(version, nextGeneration, payload));
        } else if (id == 2 && buf.readableBytes() == 17) {
            long epoch = buf.readLong();
            int seq = buf.readInt();
            int status = buf.readUnsignedByte();
            int version = buf.readInt();
            if (epoch == data.epoch) {
                incoming.offer(() -> applyResult(seq, status, version));
            }
        }
    }

    public void clientTick() {
        if (!isValid() || !getSyncManager().isClient()) {
            return;
        }
        Runnable task;
        while ((task = incoming.poll()) != null) {
            task.run();
        }
        // An armed clear that was not confirmed before its deadline is disarmed here, so a later
        // single press arms it again.
        if (clearArmed && now() >= clearDeadline) {
            clearArmed = false;
        }
        performance.update(snapshot);
    }

    private void applySnapshot(int version, long nextGeneration, byte[] payload) {
        ClusterSnapshot next = ClusterSnapshot.merge(snapshot, version, payload);
        // When merge returns the same instance, the packet was not applied, and none of the
        // derived state below changes.
        if (next == snapshot) {
            return;
        }
        snapshot = next;
        performance.update(snapshot);
        generation = nextGeneration;
        // Bits 10 and 11 of the change mask mark new topology and run bytes; otherwise the
        // previous arrays are kept.
        if ((next.changedMask & (1 << 10)) != 0) {
            topology = next.getBytes("cl.topo");
        }
        if ((next.changedMask & (1 << 11)) != 0) {
            run = next.getBytes("cl.run");
        }
        currentSelectedSlot = -1;
        int selected = integer("cl.selLogi", -1);
        // Only slots 2, 5, …, 59 are checked, pad 2 of each segment. A slot matches when its first
        // topology byte is 13 and its fifth byte equals the selected index; the last match wins.
        for (int slot = 2; slot < 60; slot += 3) {
            if (topo(slot, 0) == 13 && topo(slot, 4) == selected) {
                currentSelectedSlot = slot;
            }
        }
        authorityChain = parseChain();
        authorityPeak = parsePeak();
        // Dirty drafts edited under another generation are flagged, so receipt reports
        // target_changed and the edits are not silently moved onto a new layout.
        for (ClusterDraftState existing : drafts.values()) {
            if (existing.dirty && existing.generation != generation) {
                existing.invalidTarget = true;
            }
        }
        ClusterDraftState draft = draft();
        if (draft != null) {
            // Only the selected slot's draft is re-synced to the authoritative chain; what follow
            // keeps from local edits is decided by ClusterDraftState.
            draft.follow(chain(), peak(), generation);
        }
        confirmSaved();
    }

    /**
     * Results for any sequence other than the latest submitted one are ignored, including late
     * replies to earlier commands.
     */
    private void applyResult(int seq, int status, int version) {
        if (seq != commandSequence) {
            return;
        }
        awaiting = false;
        receipt = status == 0 ? "gtsr.cluster.mui2.applied"
                : status == 3 ? "gtsr.cluster.mui2.target_changed"
                : "gtsr.cluster.mui2.rejected";
        if (status != 0) {
            // Keeps the rejected message on screen for 1500 ms, because receipt checks rejectUntil
            // before anything else.
            rejectUntil = now() + 1500L;
        }
        // submittedDraft is non-null only after save, so the version is recorded only for chain
        // saves.
        if (submittedDraft != null) {
            saveAccepted = status == 0;
            acceptedVersion = version;
            confirmSaved();
        }
    }

    /**
     * A save counts as confirmed only after the server accepted it and a snapshot at least as new
     * as the accepted version, under the same generation and selected slot, shows the submitted
     * chain and peak.
     */
    private void confirmSaved() {
        if (!saveAccepted || submittedDraft == null || snapshot == null
                || generation != submittedGeneration || snapshot.version < acceptedVersion
                || selectedSlot() != submittedSlot) {
            return;
        }
        if (chain().equals(submittedChain) && peak() == submittedPeak) {
            // If the draft was edited after it was submitted, it stays dirty even though the
            // submitted copy was confirmed.
            if (submittedDraft.revision == submittedRevision) {
                submittedDraft.dirty = false;
            }
            submittedDraft = null;
            saveAccepted = false;
        }
    }

    /**
     * Allows one command in flight. Returns false while a reply is pending, before the first
     * snapshot, or after the handler is invalid, and in that case nothing is sent.
     */
    public boolean submit(ClusterTerminalActions action, int slot, byte[] payload) {
        if (awaiting || snapshot == null || !isValid()) {
            return false;
        }
        awaiting = true;
        receipt = "gtsr.cluster.mui2.pending";
        final int seq = ++commandSequence;
        sync(1, b -> {
            b.writeLong(data.epoch);
            b.writeInt(seq);
            b.writeByte(action.ordinal());
            // Echoes the last applied server generation, so slot actions fail with status 3 if the
            // layout changed in between.
            b.writeLong(generation);
            b.writeInt(slot);
            b.writeInt(payload.length);
            b.writeBytes(payload);
        });
        return true;
    }

    public void select(int slot) {
        submit(ClusterTerminalActions.SELECT_LOGISTICS, slot, new byte[0]);
    }

    public void toggleBatchMode() {
        if (selectedSlot() >= 0) {
            submit(ClusterTerminalActions.TOGGLE_BATCH_MODE, selectedSlot(), new byte[0]);
        }
    }

    /**
     * Drops the selected slot's draft; the next draft() call rebuilds it from the authoritative
     * chain.
     */
    public void discardDraft() {
        int slot = selectedSlot();
        if (slot >= 0) {
            drafts.remove(slot);
        }
        submittedDraft = null;
        saveAccepted = false;
    }

    /**
     * Payload is the link count, one int per link ordinal, then the peak, the layout execute
     * checks for SAVE_CHAIN.
     */
    public void save() {
        ClusterDraftState draft = draft();
        if (draft == null || !draft.valid()) {
            rejectUntil = now() + 1500L;
            return;
        }
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        buffer.writeInt(draft.ordinals.size());
        for (int value : draft.ordinals) {
            buffer.writeInt(value);
        }
        buffer.writeInt(draft.peak);
        byte[] payload = new byte[buffer.readableBytes()];
        buffer.readBytes(payload);
        if (submit(ClusterTerminalActions.SAVE_CHAIN, selectedSlot(), payload)) {
            // The submitted state is recorded only if the packet was actually sent.
            submittedDraft = draft;
            submittedRevision = draft.revision;
            submittedPeak = draft.peak;
            submittedSlot = selectedSlot();
            submittedChain = new ArrayList<>(draft.ordinals);
            saveAccepted = false;
            submittedGeneration = generation;
        }
    }

    /**
     * Two-press confirmation: the first press arms for 3000 ms, and a second press inside that
     * window sends CLEAR_STATS.
     */
    public void clearStats() {
        long now = now();
        if (clearArmed && now < clearDeadline) {
            if (submit(ClusterTerminalActions.CLEAR_STATS, -1, new byte[0])) {
                clearArmed = false;
            }
        } else {
            clearArmed = true;
            clearDeadline = now + 3000L;
        }
    }

    public boolean clearArmed() {
        return clearArmed && now() < clearDeadline;
    }

    /**
     * Priority is a recent rejection, then a draft whose target changed, then an unsaved draft
     * while no command is pending, then the last stored receipt.
     */
    public String receipt() {
        if (now() < rejectUntil) {
            return "gtsr.cluster.mui2.rejected";
        }
        ClusterDraftState draft = draft();
        if (draft != null && draft.invalidTarget) {
            return "gtsr.cluster.mui2.target_changed";
        }
        if (!awaiting && draft != null && draft.dirty) {
            return "gtsr.cluster.gui.link.chain.unsaved";
        }
        return receipt;
    }

    /**
     * Wall-clock milliseconds taken from the monotonic nano timer, so deadlines are not affected
     * by system clock changes.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public ClusterSnapshot snapshot() {
        return snapshot;
    }

    public int integer(String key, int fallback) {
        return snapshot == null ? fallback : snapshot.getInt(key, fallback);
    }

    public String string(String key) {
        return snapshot == null ? "" : snapshot.getStr(key, "");
    }

    /**
     * Returns 255 for anything out of range or not yet received. For example, slot 2 with offset 4
     * reads byte 14.
     */
    public int topo(int slot, int offset) {
        int index = slot * 5 + offset;
        return topology == null || slot < 0 || offset < 0 || offset >= 5
                || index >= topology.length ? 255 : topology[index] & 0xFF;
    }

    public int run(int slot) {
        return run == null || slot < 0 || slot >= run.length ? 255 : run[slot] & 0xFF;
    }

    public int selectedSlot() {
        return currentSelectedSlot;
    }

    /**
     * Creates a draft for the selected slot on first access, seeded from the current authoritative
     * chain, peak and generation; returns null when no slot is selected.
     */
    public ClusterDraftState draft() {
        int slot = selectedSlot();
        if (slot < 0) {
            return null;
        }
        ClusterDraftState draft = drafts.get(slot);
        if (draft == null) {
            draft = new ClusterDraftState();
            draft.follow(chain(), peak(), generation);
            drafts.put(slot, draft);
        }
        return draft;
    }

    private List<Integer> chain() {
        return authorityChain;
    }

    private int peak() {
        return authorityPeak;
    }

    /**
     * Non-numeric and out-of-range entries are skipped, so an empty or missing string gives an
     * empty chain.
     */
    private List<Integer> parseChain() {
        List<Integer> out = new ArrayList<>();
        for (String part : string("cl.le.chain").split(",")) {
            try {
                int value = Integer.parseInt(part.trim());
                if (value >= 0 && value < ChainLink.values().length) {
                    out.add(value);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Finds the colon-separated row whose first field equals the selected index, and returns the
     * integer part of its third field, clamped at 0. A value of "12.5" gives 12; no match gives 0.
     */
    private int parsePeak() {
        int selected = integer("cl.selLogi", -1);
        for (String row : string("cl.le.chains").split(",")) {
            String[] fields = row.split(":");
            try {
                if (fields.length >= 3 && Integer.parseInt(fields[0]) == selected) {
                    return Math.max(0, Integer.parseInt(fields[2].split("\\.")[0]));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    @Override
    public void dispose() {
        // The release is queued on the server action queue, so it runs after any command already
        // queued by this handler.
        if (isValid() && !getSyncManager().isClient() && serverPrimed) {
            Mui2ServerActions.enqueue(() -> ClusterTerminalData.releaseSession(
                    data.getPlayer().func_110124_au(), this));
        }
        incoming.clear();
        drafts.clear();
        super.dispose();
    }
}
