/*
 * Builds a MUI2 panel that shows a generator's live metrics and lets the player type and submit a
 * new flow value. The nested Session sync handler holds the state both sides share. On the server,
 * detectAndSendChanges polls at most every 10 ticks and sends the snapshot bytes when they change,
 * and readOnServer applies flow requests inside a queued action. On the client, readOnClient
 * stores incoming snapshots and replies, and the widgets read them through dynamic keys, showing a
 * dash until a snapshot arrives. Each request carries a rising sequence number, so only the reply
 * to the newest request updates the receipt and the draft.
 */
package com.velvelia.gtsr.common.gui.mui2;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.drawable.DynamicDrawable;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.ScrollWidget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;
import com.velvelia.gtsr.common.machine.tcds.MTEThermoChemicalDenseSteamGenerator;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.common.terminal.MachineTerminalHistory;
import com.velvelia.gtsr.common.terminal.TcdsTerminalData;
import com.velvelia.gtsr.common.terminal.TerminalServerSessions;
import com.velvelia.gtsr.common.util.GtsrNumFormat;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

/// MUI2 terminal panel for the TCDS generator.
public final class TcdsTerminalPanel {

    /// Key the terminal session is registered under.
    public static final String SYNC_KEY = "tcds_session";

    /**
     * Not instantiable; every member is static.
     */
    private TcdsTerminalPanel() {}

    /// Builds the terminal panel for a TCDS machine.
    public static ModularPanel build(
        PosGuiData data,
        MTEThermoChemicalDenseSteamGenerator machine,
        PanelSyncManager manager) {
        // One session per built panel, registered under SYNC_KEY so the client and server handlers
        // pair up.
        Session session = new Session(data, machine);
        manager.syncValue(SYNC_KEY, session);
        // The getter shows the machine's flow until the player types; the setter sets edited so
        // later snapshots stop overwriting the text. Eleven characters fit any int, for example
        // -2147483648.
        TextFieldWidget input = new TextFieldWidget()
            .name("tcds_flow_input")
            .size(140, 14)
            .setMaxLength(11)
            .autoUpdateOnChange(true)
            .value(new StringValue.Dynamic(session::draft, value -> {
                session.draft = value;
                session.edited = true;
            }))
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.mui2.input_hint"));
        // Fixed 384×232 canvas; every child below is placed at absolute coordinates inside it.
        ParentWidget<?> root = new ParentWidget<>()
            .name("tcds_content")
            .size(384, 232)
            .pos(0, 0);
        root.child(text(IKey.lang("gtsr.tcds_terminal.title"), 0, 3, 384, 12, 1.0f, 0xFFF0E8D8).name("tcds_title"));
        // row only calls these lambdas once a snapshot exists, so they never see null.
        root.child(row("gtsr.tcds_terminal.flow_label", session, value -> NumberFormatUtil.formatNumber(value.flow) + " L/t", 32, 1.0f, 0xFFF0A028));
        root.child(row("gtsr.tcds_terminal.heat_cap_label", session, value -> value.heatCap, 48, 1.0f, 0xFFD8D4C8));
        root.child(text(IKey.lang("gtsr.tcds_terminal.input_label"), 0, 64, 210, 10, 1.0f, 0xFFC8C2B2));
        // Heat is printed with two decimals and a percent sign, for example 87.50%.
        root.child(text(IKey.dynamic(() -> IKey.lang("gtsr.tcds_terminal.mui2.heat").getFormatted()
            + ' ' + (session.snapshot == null ? "—" : number(session.snapshot.heat) + '%')), 224, 64, 160, 10, 0.7f, 0xFFB8BEC8)
            .name("gtsr.tcds_terminal.mui2.heat"));
        // The greyed background is only visual; submit itself ignores clicks while a request is
        // awaiting a reply.
        root.child(new ParentWidget<>()
            .name("tcds_input_row")
            .pos(0, 74).size(384, 14)
            .child(input.pos(0, 0))
            .child(TerminalUiStyle.button("gtsr.tcds_terminal.confirm").name("tcds_apply")
                .pos(144, 0).size(64, 14)
                .background(new DynamicDrawable(() -> session.awaiting ? TerminalUiStyle.DISABLED : TerminalUiStyle.BUTTON))
                .hoverBackground(new DynamicDrawable(() -> session.awaiting ? TerminalUiStyle.DISABLED : TerminalUiStyle.HOVER))
                .overlay(IKey.lang("gtsr.tcds_terminal.confirm")
                    .color(() -> session.awaiting ? 0xFFB8BEC8 : 0xFFD8D4C8))
                .onMousePressed(button -> {
                    // Only the left button (0) submits, but every press is reported as handled.
                    if (button == 0) {
                        session.submit(input.getText());
                    }
                    return true;
                })
                .addTooltipLine(IKey.lang("gtsr.tcds_terminal.confirm_hint")))
            .child(TerminalUiStyle.button("gtsr.tcds_terminal.formula_help").name("tcds_formula_help")
                .pos(224, 0).size(152, 14)
                .tooltipBuilder(tooltip -> {
                    // The tooltip gets one formula line per key, in this order.
                    for (String key : new String[] {
                            "flow",
                            "efficiency",
                            "output",
                            "cap",
                            "consumption",
                            "shortage",
                            "buffer",
                            "chip"
                        })
                        tooltip.addLine(IKey.lang("gtsr.tcds_terminal.formula_" + key));
                })));
        // Disabled rows are collapsed, so a hidden gas or liquid line leaves no gap.
        Flow metrics = Flow.col()
            .pos(0, 96)
            .size(384, 132)
            .childPadding(0)
            .collapseDisabledChild();
        // Each metric is wrapped by line into an 11-pixel-tall row so the column stacks evenly.
        metrics.child(line(header("gtsr.tcds_terminal.group_flow", 0)
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_cap"))));
        metrics.child(line(row("gtsr.tcds_terminal.kv_actual_flow", session, TcdsTerminalPanel::actualFlow,
            0, 0.7f, 0xFFD8D4C8).addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_flow"))));
        metrics.child(line(text(IKey.dynamic(() -> IKey.lang("gtsr.tcds_terminal.formula_efficiency")
            .getFormatted() + " → " + (session.snapshot == null
                ? "—"
                : String.format(Locale.ROOT, "%.3f", session.snapshot.efficiency))), 12, 0, 372, 11, 0.6f, 0xFFB8BEC8)
            .name("gtsr.tcds_terminal.mui2.efficiency")
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_efficiency"))));
        metrics.child(line(header("gtsr.tcds_terminal.group_output", 0)
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_output"))
            .addTooltipLine(IKey.dynamic(() -> session.snapshot == null ? "—" : outputFlow(session.snapshot)))));
        metrics.child(line(row("gtsr.tcds_terminal.kv_output_total", session, TcdsTerminalPanel::outputFlow,
            0, 0.7f, 0xFFF0A028)));
        // Gas and liquid derivation rows are enabled per fuel family; fuelKind 3 shows both and
        // fuelKind 0 shows neither.
        metrics.child(line(derivation(session, true, 0))
            .setEnabledIf(ignored -> familyActive(session.snapshot, true)));
        metrics.child(line(derivation(session, false, 0))
            .setEnabledIf(ignored -> familyActive(session.snapshot, false)));
        metrics.child(line(header("gtsr.tcds_terminal.group_consumption", 0)
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_consumption"))));
        metrics.child(line(row("gtsr.tcds_terminal.kv_fuel", session, TcdsTerminalPanel::fuelFlow,
            0, 0.7f, 0xFFD8D4C8)));
        metrics.child(line(row("gtsr.tcds_terminal.kv_air", session,
            value -> GtsrNumFormat.grouped(value.airConsumption), 0, 0.7f, 0xFFD8D4C8)));
        metrics.child(line(row("gtsr.tcds_terminal.kv_water", session,
            value -> GtsrNumFormat.grouped(value.waterConsumption), 0, 0.7f, 0xFFD8D4C8)));
        // Status reads running when air or water consumption is positive; the chip figure is
        // output / 1000 using integer division, so 25999 shows as 25.
        metrics.child(new ParentWidget<>()
            .name("tcds_status_row")
            .size(384, 11)
            .child(text(IKey.lang("gtsr.tcds_terminal.kv_status"), 0, 0, 138, 11, 0.7f, 0xFFC8C2B2))
            .child(text(IKey.dynamicKey(() -> IKey.lang(running(session)
                ? "gtsr.tcds_terminal.status_ok" : "gtsr.tcds_terminal.status_stopped")), 142, 0, 150, 11, 0.7f, 0xFFD8D4C8)
                .name("tcds_status")
                .color(() -> running(session) ? 0xFF4CE08A : 0xFFF0B03C))
            .child(text(IKey.dynamic(() -> session.snapshot == null
                    ? "—"
                    : "· " + GtsrNumFormat.grouped(session.snapshot.output / 1000)),
                292, 0, 92, 11, 0.7f, 0xFFF0A028)
                .name("tcds_chip_output"))
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_shortage"))
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_buffer"))
            .addTooltipLine(IKey.lang("gtsr.tcds_terminal.formula_chip"))
            .addTooltipLine(IKey.dynamic(() -> session.snapshot == null
                ? "—"
                : session.snapshot.output + " ÷ 1000 = " + (session.snapshot.output / 1000))));
        root.child(metrics);
        // Drawing the receipt also applies any pending server reply, so replies are handled even
        // while the text field isn't polled.
        root.child(text(IKey.dynamicKey(() -> {
            session.consumeResult();
            return IKey.lang(session.receiptKey);
        }), 224, 88, 160, 8, 0.6f, 0xFFF0A028).name("tcds_receipt")
            .addTooltipLine(IKey.dynamicKey(() -> IKey.lang(session.receiptKey)))
            .tooltipAutoUpdate(true));
        // The body sits in a fixed-size scroll viewport inside the panel.
        return ModularPanel.defaultPanel("tcds_terminal", 400, 240)
            .background(TerminalUiStyle.HUB_PANEL)
            .child(TerminalViewport.wrapExact("tcds_body_viewport", root, 384, 232)
                .pos(8, 0)
                .widthRelOffset(1.0f, -16)
                .heightRelOffset(1.0f, -8));
    }

    /**
     * With no snapshot yet, the machine counts as stopped.
     */
    private static boolean running(Session session) {
        return session.snapshot != null
            && (session.snapshot.airConsumption > 0 || session.snapshot.waterConsumption > 0);
    }

    /**
     * fuelKind 3 lists both families, 1 is gas, 2 is liquid, and any other value shows "0".
     */
    private static String fuelFlow(TcdsTerminalData.Snapshot snapshot) {
        if (snapshot.fuelKind == 3)
            return "gas " + GtsrNumFormat.grouped(snapshot.gasConsumption)
                + " + liquid " + GtsrNumFormat.grouped(snapshot.liquidConsumption);
        if (snapshot.fuelKind == 1 || snapshot.fuelKind == 2)
            return (snapshot.fuelKind == 1 ? "gas " : "liquid ")
                + GtsrNumFormat.grouped(snapshot.fuelConsumption);
        return "0";
    }

    /**
     * Wraps a widget in a full-width row 11 pixels tall for the metrics column.
     */
    private static ParentWidget<?> line(IWidget child) {
        return new ParentWidget<>().size(384, 11).child(child);
    }

    /**
     * False without a snapshot; otherwise true for both families when fuelKind is 3, and for gas
     * only on 1 or liquid only on 2.
     */
    private static boolean familyActive(TcdsTerminalData.Snapshot snapshot, boolean gas) {
        return snapshot != null && (snapshot.fuelKind == 3
            || snapshot.fuelKind == (gas ? 1 : 2));
    }

    /**
     * Example: gas 100 + liquid 50 gives "gas 100 + liquid 50 = 150 L/t".
     */
    private static String actualFlow(TcdsTerminalData.Snapshot snapshot) {
        if (snapshot.fuelKind == 0)
            return "0 L/t";
        return fuelFlow(snapshot) + " = "
            + GtsrNumFormat.grouped(familyFlow(snapshot, true) + familyFlow(snapshot, false)) + " L/t";
    }

    /**
     * Joins the active family terms with " + " and ends with the snapshot's own output, for
     * example "gas 1,000 + liquid 400 = 1,400 L/t".
     */
    private static String outputFlow(TcdsTerminalData.Snapshot snapshot) {
        if (snapshot.fuelKind == 0)
            return "0 L/t";
        String terms = familyActive(snapshot, true)
            ? "gas " + GtsrNumFormat.grouped(familyTerm(snapshot, true)) : "";
        if (familyActive(snapshot, false))
            terms += (terms.isEmpty() ? "" : " + ") + "liquid "
                + GtsrNumFormat.grouped(familyTerm(snapshot, false));
        return terms + " = " + GtsrNumFormat.grouped(snapshot.output) + " L/t";
    }

    /**
     * The §6§l codes render the heading in gold bold.
     */
    private static TextWidget<?> header(String key, int y) {
        return text(IKey.dynamic(() -> "§6§l" + IKey.lang(key).getFormatted()), 0, y, 384, 11, 0.7f, 0xFFF0A028);
    }

    // One fuel family's output term; the tooltip spells out the calculation.
    private static TextWidget<?> derivation(Session session, boolean gas, int y) {
        // The same key serves as the label's translation key and as the widget name.
        String key = "gtsr.tcds_terminal.derive_" + (gas ? "gas" : "liquid");
        return text(IKey.dynamic(() -> IKey.lang(key).getFormatted() + " = "
            + (session.snapshot == null
            ? "—"
            : GtsrNumFormat.grouped(familyTerm(session.snapshot, gas)) + " L/t")), 12, y, 372, 11, 0.6f, 0xFFB8BEC8)
            .name(key)
            .addTooltipLine(IKey.dynamic(() -> familyEquation(session.snapshot, gas)))
            .tooltipAutoUpdate(true);
    }

    /**
     * The clip width is in unscaled pixels, so a 138-wide field at scale 0.7 allows about 197
     * pixels of text.
     */
    private static TextWidget<?> text(IKey key, int x, int y, int width, int height, float scale, int color) {
        return IKey.dynamic(() -> clip(key.getFormatted(), (int) (width / scale))).asWidget()
            .pos(x, y)
            .size(width, height)
            .scale(scale)
            .textAlign(Alignment.CenterLeft)
            .color(color)
            .shadow(true);
    }

    /**
     * clientClip touches client-only classes, so it is reached only when isDedicatedClient() is
     * true; otherwise the text is returned unchanged.
     */
    private static String clip(String text, int width) {
        return NetworkUtils.isDedicatedClient() ? clientClip(text, width) : text;
    }

    @SideOnly(Side.CLIENT)
    private static String clientClip(String text, int width) {
        // Text that fits is returned as is; otherwise it is trimmed to 9 pixels less than the
        // width to leave room for "...", with max(0) guarding tiny widths.
        if (Minecraft.func_71410_x().field_71466_p.func_78256_a(text) <= width) return text;
        return Minecraft.func_71410_x().field_71466_p.func_78269_a(text, Math.max(0, width - 9)) + "...";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in every client language.
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Per-family consumption: the split values for fuelKind 3, otherwise fuelConsumption for the
     * matching family and 0 for the other.
     */
    private static int familyFlow(TcdsTerminalData.Snapshot snapshot, boolean gas) {
        if (snapshot.fuelKind == 3)
            return gas ? snapshot.gasConsumption : snapshot.liquidConsumption;
        return snapshot.fuelKind == (gas ? 1 : 2)
            ? snapshot.fuelConsumption : 0;
    }

    /**
     * flow × heat value × efficiency × 2 × heat / 100, rounded, with a double cast so large
     * products don't overflow an int. Example: 100 × 20 × 0.5 × 2 × 50 / 100 = 1000.
     */
    private static long familyTerm(TcdsTerminalData.Snapshot snapshot, boolean gas) {
        return Math.round((double) familyFlow(snapshot, gas) * (gas ? snapshot.gasHeatValue : snapshot.liquidHeatValue)
            * snapshot.efficiency * 2.0 * snapshot.heat / 100D);
    }

    /**
     * Prints the same factors as familyTerm for the tooltip; the null check is needed because
     * tooltips can render before any snapshot.
     */
    private static String familyEquation(TcdsTerminalData.Snapshot snapshot, boolean gas) {
        if (snapshot == null) return "—";
        return familyFlow(snapshot, gas) + " × " + (gas ? snapshot.gasHeatValue : snapshot.liquidHeatValue)
            + " × " + String.format(Locale.ROOT, "%.3f", snapshot.efficiency) + " × 2 × "
            + number(snapshot.heat) + "% = " + familyTerm(snapshot, gas) + " L/t";
    }

    /**
     * Label column 138 wide, value column at x 142 and 242 wide; full-scale rows are 12 tall,
     * scaled rows 11.
     */
    private static ParentWidget<?> row(
        String key, Session session, Function<TcdsTerminalData.Snapshot, String> value, int y, float scale, int valueColor) {
        return new ParentWidget<>()
            .name(key)
            .pos(0, y).size(384, scale == 1.0f ? 12 : 11)
            .child(text(IKey.lang(key), 0, 0, 138, scale == 1.0f ? 12 : 11, scale, 0xFFC8C2B2))
            .child(text(IKey.dynamic(() -> session.snapshot == null
                ? "—" : value.apply(session.snapshot)), 142, 0, 242, scale == 1.0f ? 12 : 11, scale, valueColor));
    }

    /**
     * Shared state for one open terminal. Client fields drive the text field and receipt, server
     * fields throttle polling and order requests.
     */
    public static final class Session extends SyncHandler<Session> {

        private final PosGuiData data;
        private final MTEThermoChemicalDenseSteamGenerator machine;
        private final TileEntity tile;
        /**
         * Captured at construction so active() can confirm later packets still come from the same
         * connection.
         */
        private final NetHandlerPlayServer connection;
        /**
         * True while a server action is queued, limiting the queue to one request.
         */
        private final AtomicBoolean pending = new AtomicBoolean();
        /**
         * Volatile because network reads write these fields while rendering code reads them.
         */
        private volatile TcdsTerminalData.Snapshot snapshot;
        private volatile String receiptKey = "gtsr.tcds_terminal.mui2.ready";
        private String draft = "";
        /**
         * Once true, the text field stops showing the snapshot's flow.
         */
        private boolean edited;
        private boolean awaiting;
        /**
         * The text sent with the last request; used to decide whether the server's flow may
         * replace the draft.
         */
        private String submittedDraft;
        private volatile Result result;
        /**
         * Client-side request counter; it only grows.
         */
        private int sequence;
        /**
         * Server-side highest request number applied so far; starts at 0.
         */
        private int appliedSequence;
        /**
         * Long.MIN_VALUE marks "never polled", so the first poll always runs.
         */
        private long lastPoll = Long.MIN_VALUE;
        /**
         * Bytes last sent to the client, used to skip identical snapshots.
         */
        private byte[] lastSnapshot;

        Session(PosGuiData data, MTEThermoChemicalDenseSteamGenerator machine) {
            this.data = data;
            this.connection = ServerPacketAuthority.connection(data.getPlayer());
            this.machine = machine;
            this.tile = data.getTileEntity();
            // Lets the client send packets to this handler; submit relies on this.
            allowC2S();
        }

        private String draft() {
            consumeResult();
            // Until the player edits, the box shows the machine's current flow.
            return !edited && snapshot != null ? Integer.toString(snapshot.flow) : draft;
        }

        // Applies a server reply if it answers the latest request.
        private void consumeResult() {
            Result reply = result;
            if (reply == null) return;
            result = null;
            // Stale replies are dropped. If request 3's reply arrives after request 4 was sent,
            // awaiting stays true until reply 4 arrives.
            if (reply.sequence != sequence) return;
            awaiting = false;
            receiptKey = reply.accepted ? "gtsr.tcds_terminal.mui2.applied" : "gtsr.tcds_terminal.mui2.rejected";
            // Keep text typed after the click; only an unchanged draft takes the server's flow.
            if (reply.accepted && draft.equals(submittedDraft)) {
                draft = Integer.toString(reply.flow);
                edited = true;
            }
        }

        // Parses the typed flow and sends it to the server with a request number.
        private void submit(String text) {
            // Applies any pending reply first so a finished request no longer blocks a new one.
            consumeResult();
            if (awaiting) return;
            int flow;
            try {
                // Surrounding spaces are tolerated; non-numeric or out-of-range text only changes
                // the receipt, and no sequence number is used.
                flow = Integer.parseInt(text.trim());
            } catch (NumberFormatException error) {
                receiptKey = "gtsr.tcds_terminal.mui2.invalid";
                return;
            }
            // Pre-increment, so the first request is 1, which is greater than the server's
            // starting applied value of 0.
            int request = ++sequence;
            draft = text;
            submittedDraft = text;
            awaiting = true;
            edited = true;
            receiptKey = "gtsr.tcds_terminal.mui2.pending";
            // Id 1 with exactly two ints (8 bytes), which is the size readOnServer requires.
            sync(1, buffer -> {
                buffer.writeInt(request);
                buffer.writeInt(flow);
            });
        }

        // Server-side check that this GUI is still open for the same player, tile and machine.
        private boolean active() {
            // Every check must hold: a live server handler, the same player and connection, this
            // container still open, the same world unless opened remotely, the same tile, the same
            // machine, and use still permitted.
            return isValid()
                && !getSyncManager().isClient()
                && ServerPacketAuthority.isCurrentPlayer(data.getPlayer(), connection)
                && data.getPlayer().field_71070_bA == getSyncManager().getContainer()
                && (MachineTerminalHistory.remote(data)
                    || data.getPlayer().field_70170_p == tile.func_145831_w())
                && data.getTileEntity() == tile
                && TcdsTerminalFactory.machine(data) == machine
                && TcdsTerminalFactory.canUse(data);
        }

        @Override
        public void detectAndSendChanges(boolean init) {
            long now = TerminalServerSessions.currentServerTick();
            // Throttles to one poll per 10 ticks unless this is the initial sync or the first
            // poll; lastPoll advances even when the session turns out inactive.
            if (!init && lastPoll != Long.MIN_VALUE && now - lastPoll < 10L) return;
            lastPoll = now;
            if (!active()) return;
            byte[] payload = TcdsTerminalData.assembleSnapshot(machine);
            // An unchanged payload isn't resent, but the initial sync always sends.
            if (!init && Arrays.equals(payload, lastSnapshot)) return;
            lastSnapshot = payload;
            syncToClient(0, buffer -> {
                buffer.writeInt(payload.length);
                buffer.writeBytes(payload);
            });
        }

        @Override
        public void readOnServer(int id, PacketBuffer buffer) throws IOException {
            // Anything other than id 1 with exactly 8 bytes is ignored.
            if (id != 1 || buffer.readableBytes() != 8) return;
            final int request = buffer.readInt();
            final int flow = buffer.readInt();
            // If a request is already queued, this one is dropped without a reply.
            if (!pending.compareAndSet(false, true)) return;

            // At most one request is queued at a time; the reply is built from fresh machine state.
            Mui2ServerActions.enqueue(() -> {
                try {
                    if (!active()) return;
                    // Only a request newer than the last applied one changes the machine; older or
                    // duplicate numbers are rejected but still get a reply with the actual flow.
                    boolean accepted = request > appliedSequence;
                    if (accepted) {
                        appliedSequence = request;
                        machine.setFlow(flow);
                    }
                    // Read back after setting, so the reply carries the flow the machine actually
                    // keeps.
                    int actual = machine.getFlow();
                    syncToClient(2, reply -> {
                        reply.writeInt(request);
                        reply.writeBoolean(accepted);
                        reply.writeInt(actual);
                    });
                    // Clearing these makes the next detectAndSendChanges send a fresh snapshot at
                    // once.
                    lastSnapshot = null;
                    lastPoll = Long.MIN_VALUE;
                } finally {
                    // Clears the flag even when inactive or on an exception, so later requests
                    // aren't blocked forever.
                    pending.set(false);
                }
            });
        }

        @Override
        public void readOnClient(int id, PacketBuffer buffer) throws IOException {
            if (id == 0) {
                // The length prefix must be 0 to 4096 and must match the remaining bytes exactly;
                // otherwise the packet is dropped.
                if (buffer.readableBytes() < 4) return;
                int length = buffer.readInt();
                if (length < 0 || length > 4096 || buffer.readableBytes() != length) return;
                byte[] payload = new byte[length];
                buffer.readBytes(payload);
                TcdsTerminalData.Snapshot next = TcdsTerminalData.readSnapshot(payload);
                // An unreadable payload keeps the previous snapshot.
                if (next != null) snapshot = next;
            } else if (id == 2 && buffer.readableBytes() == 9) {
                int request = buffer.readInt();
                boolean accepted = buffer.readBoolean();
                int actual = buffer.readInt();
                // Only stored here; consumeResult applies it on the next draw or submit.
                result = new Result(request, accepted, actual);
            }
        }

        /**
         * The server's answer to one numbered request: whether it was applied, and the machine's
         * resulting flow.
         */
        private static final class Result {

            final int sequence, flow;
            final boolean accepted;

            Result(int sequence, boolean accepted, int flow) {
                this.sequence = sequence;
                this.accepted = accepted;
                this.flow = flow;
            }
        }
    }
}
