/*
 * Opens a GUI listing the player's machine terminal history, six entries per page, where each row
 * can open a remote terminal for its entry or delete the entry. The server-side open captures the
 * held terminal, the hotbar slot, the open container and the connection. It then queues the real
 * opening and drops it if any of these changed in the meantime. Entries travel to the client as
 * dimension, coordinates and name, and readGuiData strictly bounds that payload. A Session sync
 * handler polls entry statuses on the server and pushes them to the client. The client sends back
 * two-byte action requests, which the server runs from a queue, one at a time and with a cooldown.
 */
package com.velvelia.gtsr.common.terminal;

import com.cleanroommc.modularui.api.UIFactory;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.factory.GuiManager;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.ScrollWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.common.gui.mui2.BoundedTerminalScreen;
import com.velvelia.gtsr.common.gui.mui2.Mui2ServerActions;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.gui.mui2.hub.HubClientText;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.common.util.FakePlayer;

public final class MachineHistoryFactory implements UIFactory<MachineHistoryFactory.Data> {
    /**
     * Upper bound on the GUI-data payload readGuiData accepts; it is checked before any field is
     * parsed.
     */
    private static final int MAX_MESSAGE_BYTES = 16_384;
    /**
     * Rows per page, shared by the row loop in createPanel and by Session.index and Session.pages.
     */
    private static final int ROWS = 6;
    private static final int WIDTH = 400;
    private static final int HEIGHT = 240;
    private static final MachineHistoryFactory INSTANCE = new MachineHistoryFactory();
    /**
     * Makes register idempotent, so the factory and the two dependent registrations happen only on
     * the first call.
     */
    private static boolean registered;

    private MachineHistoryFactory() {}

    public static void register() {
        if (registered) return;
        registered = true;
        GuiManager.registerFactory(INSTANCE);
        RemoteTerminalFactory.register();
        Mui2ServerActions.register();
    }

    /**
     * The cast inside the lambda only runs after the overload below has confirmed the player is an
     * EntityPlayerMP.
     */
    public static void open(EntityPlayer player) {
        open(player, data -> GuiManager.open(INSTANCE, data, (EntityPlayerMP) player));
    }

    /**
     * Takes the opener as a parameter so callers can choose the opening action. Non-server
     * players, fake players and players not holding a history terminal return without anything
     * being queued.
     */
    static void open(EntityPlayer player, Consumer<Data> opener) {
        if (!(player instanceof EntityPlayerMP server) || player instanceof FakePlayer
                || !MachineTerminalHistory.held(player)) return;
        MachineTerminalHistory.terminalId(server);
        // Snapshot of the held stack, compared after the queued delay to detect a swapped or
        // altered terminal.
        ItemStack requestedTerminal = server.func_70694_bm().func_77946_l();
        int requestedSlot = server.field_71071_by.field_70461_c;
        Object previousContainer = server.field_71070_bA;
        NetHandlerPlayServer connection = server.field_71135_a;
        // The deferred check requires the same connection, the same open container, the same
        // selected slot, a terminal still held and an equal stack. If any of these fails, nothing
        // opens and nothing is reported.
        Mui2ServerActions.enqueue(() -> {
            if (!ServerPacketAuthority.isCurrentPlayer(server, connection)
                    || server.field_71070_bA != previousContainer
                    || server.field_71071_by.field_70461_c != requestedSlot
                    || !MachineTerminalHistory.held(server)
                    || !ItemStack.func_77989_b(requestedTerminal, server.func_70694_bm())) return;
            // issued is true only here, marking server-built Data; the history is read when the
            // queued action runs, not when it was requested.
            opener.accept(new Data(server, MachineTerminalHistory.read(server), true));
        });
    }

    @Override
    public String getFactoryName() {
        // Key the GUI manager uses to match this factory on both sides.
        return "gtsr:machine_terminal_history";
    }

    @Override
    public boolean canInteractWith(EntityPlayer player, Data data) {
        return data.valid(player);
    }

    @Override
    public ModularPanel createPanel(Data data, PanelSyncManager manager, UISettings settings) {
        // Invalid data still yields a panel, but an empty one whose interaction check always
        // fails.
        if (!data.valid(data.getPlayer())) {
            settings.canInteractWith(player -> false);
            return ModularPanel.defaultPanel("machine_history_denied");
        }
        // Validity is re-evaluated on every interaction check, so swapping the terminal or slot
        // while the GUI is open ends interaction.
        settings.canInteractWith(data::valid);
        Session session = new Session(data);
        // Both sides build the same panel, and the shared key pairs the client and server Session
        // instances for syncing.
        manager.syncValue("machine_history", session);
        ParentWidget<?> content = new ParentWidget<>().size(384, 234);
        content.child(IKey.lang("gtsr.terminal.history.title").asWidget().pos(0, 4).size(384, 14).color(0xFFF0E8D8));
        content.child(IKey.lang("gtsr.terminal.history.hint").asWidget().pos(0, 20).size(384, 12).scale(0.75f).color(0xFFB8BEC8));
        // Rows are resolved lazily through session.index(offset) on each evaluation, so visible
        // entries shift up as others are deleted.
        for (int row = 0; row < ROWS; row++) {
            int offset = row;
            ButtonWidget<?> button = new ButtonWidget<>().name("machine_history_row_" + row)
                    .pos(0, 36 + row * 27).size(352, 25).background(TerminalUiStyle.CARD)
                    .hoverBackground(TerminalUiStyle.ROW_HOVER)
                    .setEnabledIf(widget -> session.index(offset) < data.entries.size() && !session.deleted(session.index(offset)))
                    .onMousePressed(mouse -> {
                        // Left click only; action 0 means open and action 1 means delete. The
                        // handler returns true for every button, so other clicks are consumed too.
                        if (mouse == 0) session.request(0, session.index(offset));
                        return true;
                    });
            ParentWidget<?> cells = new ParentWidget<>().size(352, 25);
            cells.child(IKey.dynamic(() -> HubClientText.clip(session.name(offset), 340)).asWidget()
                    .name("machine_history_name_" + row).pos(5, 1).size(342, 11).color(0xFFD8D4C8));
            cells.child(IKey.dynamic(() -> session.description(offset)).asWidget()
                    .name("machine_history_position_" + row).pos(5, 13).size(342, 10).scale(0.7f).color(0xFFB8BEC8));
            button.child(cells);
            button.addTooltipLine(IKey.dynamic(() -> session.name(offset)))
                    .addTooltipLine(IKey.dynamic(() -> session.description(offset)))
                    .tooltipAutoUpdate(true);
            content.child(button);
            content.child(TerminalUiStyle.button("gtsr.terminal.history.delete")
                            .name("machine_history_delete_" + row).pos(355, 36 + row * 27).size(29, 25)
                            .overlay(IKey.str("x"))
                            .setEnabledIf(widget -> session.index(offset) < data.entries.size() && !session.deleted(session.index(offset)))
                            .onMousePressed(mouse -> {
                                if (mouse == 0) session.request(1, session.index(offset));
                                return true;
                            })
                            .addTooltipLine(IKey.lang("gtsr.terminal.history.delete")));
        }
        // Shown when no entry remains, either because the list was empty or because all entries
        // are marked deleted.
        content.child(IKey.lang("gtsr.terminal.history.empty").asWidget().pos(8, 50).size(368, 16)
                .color(0xFFB8BEC8).setEnabledIf(widget -> session.remaining() == 0));
        content.child(TerminalUiStyle.button("gtsr.mui2.hub.previous").name("machine_history_previous")
                .pos(0, 202).size(60, 18)
                .overlay(IKey.str("<").color(() -> session.page > 0 ? 0xFFD8D4C8 : 0xFFB8BEC8))
                .background(new DynamicDrawable(() -> session.page > 0 ? TerminalUiStyle.BUTTON : TerminalUiStyle.DISABLED))
                .hoverBackground(new DynamicDrawable(() -> session.page > 0 ? TerminalUiStyle.HOVER : TerminalUiStyle.DISABLED))
                .onMousePressed(mouse -> {
                    // The page can only decrease here; Session.index clamps it from above after
                    // deletions.
                    if (mouse == 0 && session.page > 0) session.page--;
                    return true;
                }));
        // One-based display; with 8 remaining entries, pages() is 2 and the first page reads "1 /
        // 2".
        content.child(IKey.dynamic(() -> session.page + 1 + " / " + session.pages()).asWidget()
                .pos(70, 204).size(240, 14).color(0xFFC8C2B2));
        content.child(TerminalUiStyle.button("gtsr.mui2.hub.next").name("machine_history_next")
                .pos(324, 202).size(60, 18)
                .overlay(IKey.str(">").color(() -> session.page + 1 < session.pages() ? 0xFFD8D4C8 : 0xFFB8BEC8))
                .background(new DynamicDrawable(() -> session.page + 1 < session.pages() ? TerminalUiStyle.BUTTON : TerminalUiStyle.DISABLED))
                .hoverBackground(new DynamicDrawable(() -> session.page + 1 < session.pages() ? TerminalUiStyle.HOVER : TerminalUiStyle.DISABLED))
                .onMousePressed(mouse -> {
                    if (mouse == 0 && session.page + 1 < session.pages()) session.page++;
                    return true;
                }));
        // receipt starts as "ready" and only changes to "unavailable", which happens when the
        // server reports a failed open.
        content.child(IKey.dynamicKey(() -> IKey.lang("gtsr.terminal.history." + session.receipt)).asWidget()
                .pos(0, 222).size(384, 11).scale(0.7f).color(0xFFF0A028));
        return ModularPanel.defaultPanel("machine_terminal_history", WIDTH, HEIGHT)
                .background(TerminalUiStyle.HUB_PANEL)
                .child(TerminalViewport.wrapExact("machine_history_viewport", content, 384, 234)
                        .pos(8, 0).widthRelOffset(1f, -16)
                        .heightRelOffset(1f, -6));
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularScreen createScreen(Data data, ModularPanel panel) {
        return new BoundedTerminalScreen("gtsr", panel, WIDTH, HEIGHT);
    }

    @Override
    public void writeGuiData(Data data, PacketBuffer buffer) {
        // The count is a single byte, read back unsigned by readGuiData.
        buffer.writeByte(data.entries.size());
        for (MachineTerminalHistory.Entry entry : data.entries) {
            buffer.writeInt(entry.dimension);
            buffer.writeInt(entry.x);
            buffer.writeInt(entry.y);
            buffer.writeInt(entry.z);
            // Only these five fields are sent; readGuiData fills the rest of each Entry with
            // placeholders.
            ByteBufUtils.writeUTF8String(buffer, entry.name);
        }
    }

    @Override
    public Data readGuiData(EntityPlayer player, PacketBuffer buffer) {
        // Oversized payloads are rejected before any parsing.
        if (buffer.readableBytes() > MAX_MESSAGE_BYTES) {
            throw new IllegalArgumentException("Oversized terminal descriptor");
        }
        int count = buffer.readUnsignedByte();
        if (count > MachineTerminalHistory.LIMIT) {
            throw new IllegalArgumentException("Too many terminal entries");
        }
        List<MachineTerminalHistory.Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int dimension = buffer.readInt();
            int x = buffer.readInt();
            int y = buffer.readInt();
            int z = buffer.readInt();
            String name = ByteBufUtils.readUTF8String(buffer);
            // Names longer than 96 characters abort the whole read.
            if (name.length() > 96) {
                throw new IllegalArgumentException("Terminal name too long");
            }
            // Placeholders for the fields that are not transmitted; client entries carry only
            // position and name.
            entries.add(new MachineTerminalHistory.Entry(dimension, x, y, z, 0, null, "", "", name));
        }
        // Leftover bytes mean the stream did not match this exact layout, so it is rejected.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing terminal descriptor");
        }
        // Client-side Data is not issued, so its validity rests on the client-world clause in
        // valid.
        return new Data(player, entries, false);
    }

    /**
     * Snapshot of the opening context. Its fields pin the GUI to the same held stack, slot,
     * connection and terminal id.
     */
    public static final class Data extends GuiData {
        final List<MachineTerminalHistory.Entry> entries;
        private final ItemStack terminal;
        private final String terminalId;
        private final int slot;
        private final boolean issued;
        private final NetHandlerPlayServer connection;

        Data(EntityPlayer player, List<MachineTerminalHistory.Entry> entries, boolean issued) {
            super(player);
            // Copied, then wrapped unmodifiable, so later changes to the caller's list do not
            // affect the GUI.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            // Stored by reference; valid compares it with ==, so any replacement of the held stack
            // invalidates the GUI.
            this.terminal = player.func_70694_bm();
            this.slot = player.field_71071_by.field_70461_c;
            this.issued = issued;
            this.connection = ServerPacketAuthority.connection(player);
            // Only server-issued data records a terminal id; client data keeps an empty string
            // that valid never consults.
            this.terminalId = issued ? MachineTerminalHistory.terminalId(player) : "";
        }

        /**
         * Since && binds tighter than ||, a client-world player passes on the first three checks
         * alone. Otherwise the data must be issued, and the connection, held terminal, slot, stack
         * identity and terminal id must all still match.
         */
        boolean valid(EntityPlayer player) {
            return player == getPlayer() && !player.field_70128_L && !(player instanceof FakePlayer)
                    && (player.field_70170_p.field_72995_K || issued
                    && ServerPacketAuthority.isCurrentPlayer(player, connection)
                    && MachineTerminalHistory.held(player)
                    && player.field_71071_by.field_70461_c == slot && player.func_70694_bm() == terminal
                    && terminalId.equals(MachineTerminalHistory.terminalId(player)));
        }
    }

    private static final class Session extends SyncHandler<Session> {
        final Data data;
        /**
         * Allows at most one queued action per session; readOnServer drops requests while it is
         * set.
         */
        final AtomicBoolean pending = new AtomicBoolean();
        /**
         * Always replaced as a whole array rather than mutated, so readers such as index work on a
         * consistent snapshot.
         */
        volatile String[] statuses;
        volatile String receipt = "ready";
        /**
         * Server-side record of deletions made in this session; on the client, deletions are seen
         * only through "deleted" statuses.
         */
        final boolean[] deleted;
        /**
         * MIN_VALUE means no poll yet, which forces the next detectAndSendChanges to run.
         */
        long lastPoll = Long.MIN_VALUE;
        long lastAction = Long.MIN_VALUE;
        int page;

        Session(Data data) {
            this.data = data;
            this.statuses = new String[data.entries.size()];
            Arrays.fill(statuses, "offline");
            this.deleted = new boolean[data.entries.size()];
            // Lets the client send the action packets handled in readOnServer.
            allowC2S();
        }

        int remaining() {
            int count = 0;
            for (String status : statuses) if (!"deleted".equals(status)) count++;
            return count;
        }

        // Maps a row on the current page to an entry index, skipping deleted entries.
        int index(int row) {
            // Clamps the page after deletions shrink the page count. For example, on the second
            // page with 7 entries, one deletion leaves a single page and the page drops to 0.
            page = Math.min(page, pages() - 1);
            int visible = 0;
            int requested = page * ROWS + row;
            String[] snapshot = statuses;
            for (int original = 0; original < snapshot.length; original++) {
                if ("deleted".equals(snapshot[original])) continue;
                if (visible++ == requested) return original;
            }
            // Sentinel for an empty row; callers compare against entries.size().
            return data.entries.size();
        }

        int pages() {
            // Ceiling division with a floor of one page; 0 remaining gives 1 page and 7 give 2.
            return Math.max(1, (remaining() + ROWS - 1) / ROWS);
        }

        boolean deleted(int index) {
            return index >= 0 && index < statuses.length && "deleted".equals(statuses[index]);
        }

        String name(int row) {
            int index = index(row);
            return index >= data.entries.size()
                    ? ""
                    : IKey.lang(data.entries.get(index).name).getFormatted();
        }

        String description(int row) {
            int index = index(row);
            if (index >= data.entries.size()) return "";
            MachineTerminalHistory.Entry entry = data.entries.get(index);
            return entry.dimension + " | " + entry.x + ", " + entry.y + ", " + entry.z + " | "
                    + IKey.lang("gtsr.terminal.history.status." + statuses[index]).getFormatted();
        }

        boolean active() {
            // True only on the server, with valid data and with the player's open container being
            // this session's container.
            return isValid() && !getSyncManager().isClient() && data.valid(data.getPlayer())
                    && data.getPlayer().field_71070_bA == getSyncManager().getContainer();
        }

        void request(int action, int index) {
            // Indices go out as a single byte; the server repeats the range check.
            if (index < 0 || index >= data.entries.size()) return;
            syncToServer(1, buffer -> {
                buffer.writeByte(action);
                buffer.writeByte(index);
            });
        }

        @Override
        public void detectAndSendChanges(boolean init) {
            long now = TerminalServerSessions.currentServerTick();
            // Polls at most once per 20 ticks unless this is the initial sync or lastPoll was
            // reset to MIN_VALUE.
            if (!active() || !init && lastPoll != Long.MIN_VALUE && now - lastPoll < 20L) return;
            lastPoll = now;
            String[] next = new String[data.entries.size()];
            for (int i = 0; i < next.length; i++) {
                // Entries deleted in this session report "deleted" without being queried again.
                next[i] = deleted[i] ? "deleted" : MachineTerminalHistory.status(data.getPlayer(), data.entries.get(i));
            }
            // Sends only on the initial sync or when some status changed.
            if (init || !Arrays.equals(statuses, next)) {
                statuses = next;
                syncToClient(0, buffer -> {
                    buffer.writeByte(next.length);
                    for (String value : next) ByteBufUtils.writeUTF8String(buffer, value);
                });
            }
        }

        @Override
        public void readOnServer(int id, PacketBuffer buffer) throws IOException {
            // Only packet id 1 with exactly two bytes, action then index, is accepted.
            if (id != 1 || buffer.readableBytes() != 2) return;
            int action = buffer.readUnsignedByte();
            int index = buffer.readUnsignedByte();
            // Invalid actions or indices are dropped before the pending flag is claimed, so they
            // cannot block later requests.
            if (action > 1 || index >= data.entries.size()
                    || !pending.compareAndSet(false, true)) return;
            Mui2ServerActions.enqueue(() -> {
                try {
                    long now = TerminalServerSessions.currentServerTick();
                    // Re-checked when the queued action runs, with a 5-tick cooldown between
                    // executed actions. An already deleted entry is ignored.
                    if (!active() || deleted[index] || lastAction != Long.MIN_VALUE && now - lastAction < 5L) return;
                    lastAction = now;
                    MachineTerminalHistory.Entry entry = data.entries.get(index);
                    if (action == 1) {
                        MachineTerminalHistory.delete(data.getPlayer(), entry);
                        deleted[index] = true;
                        // Resetting lastPoll makes the next detectAndSendChanges push the
                        // "deleted" status at once instead of waiting 20 ticks.
                        lastPoll = Long.MIN_VALUE;
                    } else if (!RemoteTerminalFactory.open((EntityPlayerMP) data.getPlayer(), entry)) {
                        // Tells the client that the open failed, which switches the receipt line
                        // to its "unavailable" text.
                        syncToClient(2, value ->
                                ByteBufUtils.writeUTF8String(value, "unavailable"));
                        lastPoll = Long.MIN_VALUE;
                    }
                } finally {
                    // Releases the pending flag on every exit path, including early returns and
                    // exceptions.
                    pending.set(false);
                }
            });
        }

        @Override
        public void readOnClient(int id, PacketBuffer buffer) throws IOException {
            // Any packet over 1024 readable bytes is ignored whole.
            if (buffer.readableBytes() > 1024) return;
            if (id == 0) {
                int size = buffer.readUnsignedByte();
                // A status count that differs from the entry count discards the update.
                if (size != data.entries.size()) return;
                String[] next = new String[size];
                for (int i = 0; i < size; i++) {
                    next[i] = ByteBufUtils.readUTF8String(buffer);
                    // Any status outside this set discards the whole update, so only known
                    // translation keys are ever formed.
                    if (!Arrays.asList("ready", "offline", "replaced", "unsupported", "denied",
                            "unbound", "deleted").contains(next[i])) return;
                }
                // Applied only if the packet was consumed exactly.
                if (!buffer.isReadable()) statuses = next;
            } else if (id == 2) {
                String next = ByteBufUtils.readUTF8String(buffer);
                // The receipt only ever changes to "unavailable".
                if (!buffer.isReadable() && "unavailable".equals(next)) receipt = next;
            }
        }
    }
}
