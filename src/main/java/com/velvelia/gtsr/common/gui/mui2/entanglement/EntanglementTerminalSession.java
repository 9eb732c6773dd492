/*
 * Holds per-panel state for the entanglement terminal on both sides and moves it over sync ids. On
 * the server, detectAndSendChanges polls the machine for the current page at most every 10 ticks
 * and sends the encoded snapshot on id 0 only when its bytes change. On the client, readOnClient
 * stores it in incoming, and refresh() promotes it to snapshot the next time the UI reads any
 * state. Edits collect in drafts keyed by row key. apply() sends id 1 with a sequence number,
 * revision, page and a limit for every row. The server validates this in a queued action and
 * answers on id 2 with the verdict and a fresh snapshot. Page changes travel on id 3 and are
 * refused while drafts exist.
 */
package com.velvelia.gtsr.common.gui.mui2.entanglement;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementInputs;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementMath;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementSnapshot;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

public final class EntanglementTerminalSession extends SyncHandler<EntanglementTerminalSession> {

    private final PosGuiData data;
    private final TileEntity tile;
    private final NetHandlerPlayServer connection;
    private final MTESingularityMachineBase machine;
    /**
     * Allows at most one queued apply per session; further id 1 packets are dropped until the
     * queued action finishes, and pagePending does the same for id 3.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private final AtomicBoolean pagePending = new AtomicBoolean();
    /**
     * Maps row key to the raw text typed for that row; rows without an entry fall back to the
     * snapshot's limit.
     */
    private final Map<String, String> drafts = new LinkedHashMap<String, String>();
    /**
     * incoming and reply are written by readOnClient and consumed by refresh(), which is where
     * they are promoted into the rest of the state.
     */
    private volatile EntanglementSnapshot incoming;
    private volatile Reply reply;
    private EntanglementSnapshot snapshot;
    /**
     * When set, rows without a draft are shown empty and sent as -1 instead of their current
     * limit.
     */
    private boolean defaults;
    private boolean conflict;
    private boolean awaiting;
    /**
     * Client-side counter increased once per apply; appliedSequence is the server's highest
     * accepted request, so replayed or older requests fail.
     */
    private int sequence;
    private int appliedSequence;
    private int page;
    private String receipt = "ready";
    /**
     * Last snapshot bytes sent to the client, used to skip unchanged sends.
     */
    private byte[] lastSnapshot;
    /**
     * Long.MIN_VALUE means "never"; it is also used to force the next poll.
     */
    private long lastPoll = Long.MIN_VALUE;
    private long lastAction = Long.MIN_VALUE;

    EntanglementTerminalSession(PosGuiData data, MTESingularityMachineBase machine) {
        this.data = data;
        this.connection = ServerPacketAuthority.connection(data.getPlayer());
        this.tile = data.getTileEntity();
        this.machine = machine;
        allowC2S();
    }

    public EntanglementSnapshot snapshot() {
        refresh();
        return snapshot;
    }

    /**
     * A reply is used only if it answers the latest apply; replies to older requests are dropped.
     * A rejected reply sets conflict, which blocks edit() and canApply() until discard().
     */
    private void refresh() {
        Reply response = reply;
        if (response != null) {
            reply = null;
            if (response.sequence == sequence) {
                awaiting = false;
                if (response.accepted) {
                    drafts.clear();
                    defaults = false;
                    conflict = false;
                    receipt = "applied";
                } else {
                    conflict = true;
                    receipt = "rejected";
                }
                // The reply's snapshot goes through incoming, so the promotion below handles it in
                // this same call.
                incoming = response.snapshot;
            }
        }
        EntanglementSnapshot next = incoming;
        // Compares by identity, so the same snapshot object is never processed twice.
        if (next == null || next == snapshot) return;
        // With unsaved drafts, any change of row keys, row order, row count or revision marks a
        // conflict, so drafts cannot be applied to different rows.
        if (snapshot != null && dirty()) {
            boolean sameRows = snapshot.rows.size() == next.rows.size();
            for (int i = 0; sameRows && i < snapshot.rows.size(); i++) {
                sameRows = snapshot.rows.get(i).key().equals(next.rows.get(i).key());
            }
            if (!sameRows || snapshot.revision != next.revision) {
                conflict = true;
                receipt = "conflict";
            }
        }
        snapshot = next;
    }

    public EntanglementSnapshot.Row row(int slot) {
        EntanglementSnapshot current = snapshot();
        return current == null || slot >= current.rows.size() ? null : current.rows.get(slot);
    }

    public String draft(int slot) {
        EntanglementSnapshot.Row row = row(slot);
        if (row == null) return "";
        // With no draft, shows the row's current limit, for example limit 500 shows "500". A
        // negative limit, or defaults mode, shows "".
        return drafts.getOrDefault(row.key(), !defaults && row.limit >= 0L ? Long.toString(row.limit) : "");
    }

    public void edit(int slot, String value) {
        EntanglementSnapshot.Row row = row(slot);
        if (row == null || conflict || awaiting) return;
        drafts.put(row.key(), value);
        receipt = "draft";
    }

    /**
     * Blank text means -1 (no limit), and null means invalid. Only 1 to 19 ASCII digits pass the
     * pattern, and 9999999999999999999 still fails parseLong because it exceeds Long.MAX_VALUE, so
     * it also returns null.
     */
    public static Long parse(String text) {
        String value = text.trim();
        if (value.isEmpty()) return -1L;
        if (!value.matches("[0-9]{1,19}")) return null;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * A single invalid draft makes the whole result null, which turns canApply() false and
     * receipt() to "invalid".
     */
    private Map<String, Long> parsed() {
        Map<String, Long> result = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, String> draft : drafts.entrySet()) {
            Long value = parse(draft.getValue());
            if (value == null) return null;
            result.put(draft.getKey(), value);
        }
        return result;
    }

    public EntanglementMath.Forecast forecast() {
        EntanglementSnapshot current = snapshot();
        Map<String, Long> changes = parsed();
        // Invalid drafts are forecast as if there were no changes, so the forecast stays available
        // while the user types.
        return current == null ? null : current.forecast(changes == null
            ? new LinkedHashMap<String, Long>()
            : changes, defaults);
    }

    public long[] requested() {
        EntanglementSnapshot current = snapshot();
        Map<String, Long> changes = parsed();
        // With no snapshot received yet, this returns six zeros.
        return current == null ? new long[6] : current.requested(changes == null
            ? new LinkedHashMap<String, Long>()
            : changes, defaults);
    }

    public long planned(int slot) {
        EntanglementSnapshot.Row row = row(slot);
        EntanglementMath.Forecast forecast = forecast();
        // Gives 0 unless the machine is formed and allowed. Rows of kind below 3 count only when
        // their kind equals the forecast grade, and an unparsable draft also gives 0.
        if (row == null || forecast == null || !snapshot.formed || !snapshot.allowed) return 0;
        if (row.kind < 3 && row.kind != forecast.grade) return 0;
        Long limit = parse(draft(slot));
        return limit == null ? 0 : row.requested(limit);
    }

    public boolean dirty() {
        return defaults || !drafts.isEmpty();
    }

    public boolean canApply() {
        refresh();
        return snapshot != null && !conflict && !awaiting && parsed() != null;
    }

    public String receipt() {
        refresh();
        if (parsed() == null) return "invalid";
        return receipt;
    }

    public void discard() {
        drafts.clear();
        defaults = false;
        conflict = false;
        receipt = "ready";
        // Jumps straight to the newest server snapshot; awaiting is left unchanged, so a pending
        // apply still resolves through refresh().
        snapshot = incoming;
    }

    public void defaults() {
        if (!awaiting) {
            discard();
            defaults = true;
            receipt = "default_draft";
        }
    }

    /**
     * Each row is sent with its draft value, otherwise -1 in reset mode, otherwise its current
     * limit, so the server always gets the full row set. Each row is 3 ints + 1 byte + 1 long = 21
     * bytes, after a 14-byte header.
     */
    public void apply() {
        if (!canApply()) return;
        Map<String, Long> changes = parsed();
        // The snapshot and reset flag are captured now, so the packet matches what the user saw
        // when pressing apply.
        final EntanglementSnapshot submitted = snapshot;
        final boolean reset = defaults;
        int request = ++sequence;
        awaiting = true;
        receipt = "pending";
        sync(1, buffer -> {
            buffer.writeInt(request);
            buffer.writeInt(submitted.revision);
            buffer.writeInt(submitted.page);
            buffer.writeBoolean(reset);
            buffer.writeByte(submitted.rows.size());
            for (EntanglementSnapshot.Row row : submitted.rows) {
                buffer.writeInt(row.x);
                buffer.writeInt(row.y);
                buffer.writeInt(row.z);
                buffer.writeByte(row.kind);
                buffer.writeLong(changes.getOrDefault(row.key(), reset ? -1L : row.limit));
            }
        });
    }

    public void page(int direction) {
        refresh();
        if (snapshot == null || awaiting) return;
        if (dirty()) {
            receipt = "save_first";
            return;
        }
        // Clamps to the valid range: with 3 pages, on page 2, direction +1 gives min(2, 3) = 2, so
        // no packet is sent.
        int next = Math.max(0, Math.min(snapshot.pages() - 1, snapshot.page + direction));
        if (next != snapshot.page) {
            sync(3, buffer -> buffer.writeInt(next));
        }
    }

    /**
     * Server-side only. The check requires the same network connection, the terminal's container
     * still open, the same world (unless remote), the same tile and machine, and the full
     * interaction check passing again.
     */
    private boolean active() {
        return isValid()
            && !getSyncManager().isClient()
            && ServerPacketAuthority.isCurrentPlayer(data.getPlayer(), connection)
            && data.getPlayer().field_71070_bA == getSyncManager().getContainer()
            && (MachineTerminalHistory.remote(data)
                || data.getPlayer().field_70170_p == tile.func_145831_w())
            && data.getTileEntity() == tile
            && EntanglementTerminalFactory.machine(data) == machine
            && EntanglementTerminalFactory.canUse(data);
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        long now = TerminalServerSessions.currentServerTick();
        // The init call bypasses the 10-tick throttle so the client gets a snapshot immediately on
        // opening.
        if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < 10L)
            return;
        lastPoll = now;
        if (!active()) return;
        byte[] payload = machine.entanglementSnapshot(page).encode();
        if (!init && Arrays.equals(payload, lastSnapshot)) return;
        lastSnapshot = payload;
        syncToClient(0, buffer -> writeSnapshot(buffer, payload));
    }

    private static void writeSnapshot(PacketBuffer buffer, byte[] payload) {
        buffer.writeInt(payload.length);
        buffer.writeBytes(payload);
    }

    private static EntanglementSnapshot readSnapshot(PacketBuffer buffer) throws IOException {
        // The length must lie between 0 and 2048 and match the remaining bytes exactly; anything
        // else throws.
        if (buffer.readableBytes() < 4) throw new IOException("Missing snapshot size");
        int length = buffer.readInt();
        if (length < 0 || length > 2048 || buffer.readableBytes() != length) {
            throw new IOException("Invalid snapshot size");
        }
        byte[] payload = new byte[length];
        buffer.readBytes(payload);
        return EntanglementSnapshot.decode(payload);
    }

    @Override
    public void readOnServer(int id, PacketBuffer buffer) throws IOException {
        // A page request must be exactly 4 bytes. The stored page is the one the machine reports,
        // which may differ from the requested one, and resetting lastPoll makes the next detect
        // call send that page.
        if (id == 3 && buffer.readableBytes() == 4) {
            int requestedPage = buffer.readInt();
            if (!pagePending.compareAndSet(false, true)) return;
            Mui2ServerActions.enqueue(() -> {
                try {
                    if (!active()) return;
                    page = machine.entanglementSnapshot(requestedPage).page;
                    lastPoll = Long.MIN_VALUE;
                } finally {
                    pagePending.set(false);
                }
            });
            return;
        }
        // 14-byte header (request, revision, page, reset, row count) plus up to 6 rows of 21 bytes
        if (id != 1 || buffer.readableBytes() < 14
            || buffer.readableBytes() > 140) return;
        int request = buffer.readInt();
        int revision = buffer.readInt();
        int requestedPage = buffer.readInt();
        boolean reset = buffer.readBoolean();
        int count = buffer.readUnsignedByte();
        // The body must be exactly 21 bytes per declared row, with no trailing data.
        if (count > 6 || buffer.readableBytes() != count * 21) return;
        Map<String, Long> changes = new LinkedHashMap<String, Long>();
        for (int i = 0; i < count; i++) {
            int x = buffer.readInt();
            int y = buffer.readInt();
            int z = buffer.readInt();
            int kind = buffer.readUnsignedByte();
            long limit = buffer.readLong();
            // Kinds must be below 6 and limits at least -1; a duplicate row key makes put return
            // the earlier value and rejects the packet.
            if (kind >= 6 || limit < -1
                || changes.put(EntanglementInputs.key(x, y, z, kind), limit) != null) {
                return;
            }
        }
        if (!pending.compareAndSet(false, true)) return;
        Mui2ServerActions.enqueue(() -> {
            try {
                if (!active()) return;
                long now = TerminalServerSessions.currentServerTick();
                EntanglementSnapshot current = machine.entanglementSnapshot(page);
                // Acceptance requires a request newer than the last accepted one, a matching page
                // and revision, at least 5 ticks since the last accepted action, and a row set
                // that covers exactly the current rows.
                boolean accepted = request > appliedSequence
                    && requestedPage == current.page
                    && revision == current.revision
                    && (lastAction == Long.MIN_VALUE
                        || now - lastAction >= 5L)
                    && current.rows.size() == changes.size();
                for (EntanglementSnapshot.Row row : current.rows) accepted &= changes.containsKey(row.key());
                if (accepted) {
                    // The sequence and cooldown are recorded before applying, so an apply the
                    // machine refuses still uses them up.
                    appliedSequence = request;
                    lastAction = now;
                    accepted = machine.applyEntanglementLimits(changes, revision, reset);
                }
                final boolean result = accepted;
                final byte[] payload = machine.entanglementSnapshot(page).encode();
                // A reply is always sent, even on rejection, so the client leaves the awaiting
                // state.
                syncToClient(2, response -> {
                    response.writeInt(request);
                    response.writeBoolean(result);
                    writeSnapshot(response, payload);
                });
                // Clearing these forces the next detect call to poll and resend even if the bytes
                // are unchanged.
                lastSnapshot = null;
                lastPoll = Long.MIN_VALUE;
            } finally {
                pending.set(false);
            }
        });
    }

    @Override
    public void readOnClient(int id, PacketBuffer buffer) throws IOException {
        if (id == 0) {
            incoming = readSnapshot(buffer);
        } else if (id == 2 && buffer.readableBytes() >= 9) {
            int request = buffer.readInt();
            boolean accepted = buffer.readBoolean();
            reply = new Reply(request, accepted, readSnapshot(buffer));
        }
    }

    /**
     * Carries one server verdict from the network read to the next refresh() as a single volatile
     * write.
     */
    private static final class Reply {
        final int sequence;
        final boolean accepted;
        final EntanglementSnapshot snapshot;

        Reply(int sequence, boolean accepted, EntanglementSnapshot snapshot) {
            this.sequence = sequence;
            this.accepted = accepted;
            this.snapshot = snapshot;
        }
    }
}
