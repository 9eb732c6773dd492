/*
 * Builds the ModularUI screen for the entanglement terminal: a formula strip, four metric cards, a
 * paged table of up to six fluid hatches with editable limits, and buttons to discard, reset or
 * apply the edits. Each widget reads one EntanglementTerminalSession, which build registers with
 * the panel sync manager under SYNC_KEY before any widget is created. Text widgets take suppliers,
 * so the static helpers below are recomputed from session.snapshot(), session.forecast() and the
 * row and draft state each time they are read. Until the first sync those values are null and most
 * helpers return a dash or the "syncing" text. Metric indices 0 to 3 mean heat, overlimit,
 * instability and tear in every parallel array here.
 */
package com.velvelia.gtsr.common.gui.mui2.entanglement;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.Rectangle;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.cleanroommc.modularui.theme.WidgetTheme;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.velvelia.gtsr.common.gui.mui2.TerminalUiStyle;
import com.velvelia.gtsr.common.gui.mui2.TerminalViewport;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementMath;
import com.velvelia.gtsr.common.terminal.entanglement.EntanglementSnapshot;
import com.velvelia.gtsr.common.util.GtsrNumFormat;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.StatCollector;

public final class EntanglementTerminalPanel {

    /**
     * The session is registered under this key, so it must be unique among the synced values of
     * this panel.
     */
    public static final String SYNC_KEY = "entanglement_session";
    /**
     * tr, button and the static IKey.lang tooltips all prepend this prefix, so keys elsewhere in
     * this class are written without it.
     */
    private static final String PREFIX = "gtsr.entanglement_terminal.";
    /**
     * Fixed ARGB text colours. The helpers below return further literal colours for per-state
     * highlights.
     */
    private static final int TITLE = 0xFFF0E8D8;
    private static final int BODY = 0xFFD8D4C8;
    private static final int MUTED = 0xFFB8BEC8;
    private static final int AMBER = 0xFFF0A028;

    private EntanglementTerminalPanel() {}

    /**
     * The session is created and synced first because every lambda below captures it. The 604x332
     * body size must match the size given to TerminalViewport.wrapExact at the end.
     */
    public static ModularPanel build(PosGuiData data, MTESingularityMachineBase machine, PanelSyncManager sync) {
        EntanglementTerminalSession session = new EntanglementTerminalSession(data, machine);
        sync.syncValue(SYNC_KEY, session);
        ParentWidget<?> body = new ParentWidget<>().name("entanglement_body").size(604, 332).pos(0, 0);
        // The title key switches between "cess" and "sse" on the critical flag, and shows the
        // "sse" title while no snapshot has arrived.
        body.child(text(() -> "§l" + tr(session.snapshot() != null && session.snapshot().critical ? "cess" : "sse"), 4, 5, 426, 15, 1.05f, TITLE).name("entanglement_title"));
        body.child(text(() -> "§l" + status(session), 432, 7, 166, 11, 0.8f, BODY)
            .name("entanglement_status")
            .color(() -> statusColor(session)));
        body.child(line(25));

        ParentWidget<?> formula = new ParentWidget<>().name("entanglement_formula").pos(0, 31).size(600, 34)
            .background(TerminalUiStyle.CARD);
        // The header shows the draft label while session.dirty() reports unapplied edits, and the
        // live label otherwise.
        formula.child(text(() -> "§l" + tr("formula_title") + "  §r§7" + tr(session.dirty() ? "formula_draft" : "formula_live"), 8, 4, 584, 9, 0.7f, AMBER));
        // The equation text and its tooltip lines are dynamic keys, and tooltipAutoUpdate keeps
        // the tooltip current while it stays open.
        formula.child(text(() -> heatEquation(session), 8, 17, 584, 12, 0.9f, TITLE)
            .name("entanglement_heat_equation")
            .addTooltipLine(IKey.dynamic(() -> "§l" + tr("formula_terms")))
            .addTooltipLine(IKey.dynamic(() -> saturationEquation(session)))
            .addTooltipLine(IKey.dynamic(() -> tr("rule_4")))
            .addTooltipLine(IKey.dynamic(() -> tr("forecast_hint")))
            .tooltipAutoUpdate(true));
        body.child(formula);

        // Cards sit at x = i * 151 with width 147, which leaves a 4-pixel gap; the last card ends
        // at 453 + 147 = 600. The index is copied into a final local so the lambdas can capture
        // it.
        for (int i = 0; i < 4; i++) {
            final int index = i;
            ParentWidget<?> card = new ParentWidget<>().name("entanglement_metric_" + i)
                .pos(i * 151, 73).size(147, 68).background(TerminalUiStyle.CARD);
            card.child(text(() -> "§l" + metricName(session, index), 7, 5, 133, 10, 0.75f, BODY)
                .name("entanglement_metric_label_" + i)
                .color(() -> metricColor(session, index))
                .addTooltipLine(IKey.dynamic(() -> metricRule(session, index, false)))
                .addTooltipLine(IKey.dynamic(() -> metricRule(session, index, true)))
                .addTooltipLine(IKey.dynamic(() -> tr(index == 0 ? "rule_2" : "rule_10")))
                .tooltipAutoUpdate(true));
            card.child(text(() -> "§l" + metricValue(session, index), 7, 18, 133, 20, 1.55f, TITLE)
                .name("entanglement_metric_value_" + i)
                .color(() -> metricColor(session, index))
                .addTooltipLine(IKey.dynamic(() -> metricRule(session, index, false)))
                .addTooltipLine(IKey.dynamic(() -> metricRule(session, index, true)))
                .addTooltipLine(IKey.dynamic(() -> metricHint(session, index)))
                .tooltipAutoUpdate(true));
            // A 3-pixel bar filled by progress(), which the Meter clamps to the range 0 to 1.
            card.child(new Decoration().pos(7, 40).size(133, 3).background(new Meter(
                () -> progress(session, index),
                () -> metricColor(session, index))));
            card.child(text(() -> metricNext(session, index), 7, 48, 133, 9, 0.7f, BODY));
            card.child(text(() -> metricDelta(session, index), 7, 59, 133, 8, 0.65f, MUTED)
                .name("entanglement_metric_delta_" + i)
                .color(() -> deltaColor(session, index))
                .addTooltipLine(IKey.dynamic(() -> metricHint(session, index)))
                .tooltipAutoUpdate(true));
            body.child(card);
        }

        body.child(text(() -> "§l" + tr("inputs"), 4, 149, 160, 12, 0.9f, TITLE));
        body.child(text(() -> tr("limit_hint"), 170, 151, 428, 9, 0.65f, MUTED));
        body.child(new Decoration().pos(0, 165).size(600, 125).background(TerminalUiStyle.CARD));
        // Parallel arrays give each header key with its x position and width. For example, column
        // 0 spans 8 to 173, which stops before column 1 starts at 177.
        String[] headers = {"fluid_hatch", "stored", "limit", "consume", "effect"};
        int[] columns = {8, 177, 280, 383, 475};
        int[] widths = {165, 99, 99, 88, 117};
        for (int i = 0; i < headers.length; i++) {
            final String key = headers[i];
            final int column = i;
            body.child(text(() -> "§l" + tr(key), columns[column], 169, widths[column], 10, 0.65f, 0xFFC8C2B2));
        }
        // Six rows at y = 182 + i * 18, so the last row starts at 272 inside the 165 to 290 card.
        // A row is disabled whenever session.row returns null for its slot, so a page with fewer
        // hatches shows fewer rows.
        for (int i = 0; i < 6; i++) {
            final int index = i;
            ParentWidget<?> row = new ParentWidget<>().name("entanglement_row_" + i)
                .pos(0, 182 + i * 18).size(600, 18)
                .setEnabledIf(widget -> session.row(index) != null);
            row.child(text(() -> "§l" + fluidName(session, index), 8, 0, 165, 10, 0.8f, BODY)
                .color(() -> fluidColor(session, index))
                .addTooltipLine(IKey.dynamic(() -> tr("detected_hint")))
                .addTooltipLine(IKey.dynamic(() -> fluidRule(session, index)))
                .tooltipAutoUpdate(true));
            row.child(text(() -> position(session, index), 8, 10, 165, 7, 0.5f, 0xFF8E9AA6));
            row.child(text(() -> {
                    EntanglementSnapshot.Row value = session.row(index);
                    // The cell shows the compact amount and the tooltip shows the fully grouped
                    // amount, so large stores stay readable in the 99-pixel column.
                    return value == null ? "—" : "§l" + GtsrNumFormat.compact3(value.stored) + "§r mB";
                }, 177, 3, 99, 11, 0.85f, TITLE)
                .addTooltipLine(IKey.dynamic(() -> {
                    EntanglementSnapshot.Row value = session.row(index);
                    return value == null ? "—" : GtsrNumFormat.grouped(value.stored) + " mB";
                }))
                .addTooltipLine(IKey.lang(PREFIX + "shared_me_hint"))
                .tooltipAutoUpdate(true));
            // The field reads session.draft(index) and, with autoUpdateOnChange, passes each
            // keystroke to session.edit. When the field is empty it shows the "all" hint text.
            row.child(new TextFieldWidget().name("entanglement_limit_" + i).pos(280, 0).size(96, 16)
                .setScale(0.75f)
                .setTextColor(AMBER)
                .setMaxLength(19)
                .hintText(tr("all"))
                .autoUpdateOnChange(true)
                .value(new StringValue.Dynamic(() -> session.draft(index), value -> session.edit(index, value)))
                .addTooltipLine(IKey.lang(PREFIX + "limit_tooltip")));
            // The planned consumption turns green only when it is positive and is grey at zero.
            row.child(text(() -> "§l" + GtsrNumFormat.compact3(session.planned(index)) + "§r mB/s", 383, 3, 88, 11, 0.75f, BODY)
                .color(() -> session.planned(index) > 0 ? 0xFF4CE08A : 0xFF8E9AA6)
                .addTooltipLine(IKey.dynamic(() -> GtsrNumFormat.grouped(session.planned(index)) + " mB/s"))
                .tooltipAutoUpdate(true));
            row.child(text(() -> effect(session, index), 475, 3, 117, 11, 0.7f, AMBER)
                .color(() -> session.planned(index) > 0 ? fluidColor(session, index) : MUTED)
                .addTooltipLine(IKey.lang(PREFIX + "effect_hint"))
                .addTooltipLine(IKey.dynamic(() -> fluidRule(session, index)))
                .tooltipAutoUpdate(true));
            body.child(row);
        }
        // This message appears only when a snapshot exists and reports zero rows. While syncing it
        // returns an empty string, so it does not overlap the hidden rows.
        body.child(text(() -> {
                EntanglementSnapshot value = session.snapshot();
                return value != null && value.totalRows == 0 ? tr("no_inputs") : "";
            }, 12, 210, 574, 20, 0.85f, MUTED)
            .name("entanglement_empty"));

        body.child(text(() -> warning(session), 5, 296, 458, 16, 0.7f, AMBER)
            .name("entanglement_warning")
            .color(() -> warningColor(session))
            .addTooltipLine(IKey.lang(PREFIX + "forecast_hint")));
        body.child(button("previous", () -> session.page(-1)).pos(466, 296).size(24, 16));
        body.child(text(() -> {
                EntanglementSnapshot value = session.snapshot();
                // Java evaluates value.page + 1 as an int addition before it joins the strings, so
                // page 0 of 3 displays "1 / 3".
                return value == null ? "—" : value.page + 1 + " / " + value.pages();
            }, 493, 299, 73, 10, 0.75f, BODY));
        body.child(button("next", () -> session.page(1)).pos(572, 296).size(24, 16));
        body.child(line(316));
        // The receipt line translates "receipt_" followed by whatever session.receipt() returns,
        // the same key that warning() uses.
        body.child(text(() -> tr("receipt_" + session.receipt()), 4, 319, 290, 9, 0.6f, MUTED)
            .name("entanglement_receipt"));
        body.child(button("discard", session::discard).pos(300, 318).size(78, 14));
        body.child(button("defaults", session::defaults).pos(382, 318).size(108, 14));
        body.child(button("apply", session::apply)
            .name("entanglement_apply")
            .pos(494, 318).size(106, 14)
            .addTooltipLine(IKey.lang(PREFIX + "apply_hint")));

        // The 620x340 panel holds the fixed-size body in a viewport placed 8 pixels in and sized
        // to the panel minus 16 horizontally and 8 vertically.
        return ModularPanel.defaultPanel("entanglement_terminal", 620, 340)
            .background(TerminalUiStyle.CLUSTER_PANEL)
            .child(TerminalViewport.wrapExact("entanglement_viewport", body, 604, 332)
                .pos(8, 0)
                .widthRelOffset(1f, -16)
                .heightRelOffset(1f, -8));
    }

    /**
     * The action runs only for button 0 (left click). The handler still returns true for every
     * button, so other clicks are consumed but do nothing.
     */
    private static ButtonWidget<?> button(String key, Runnable action) {
        return TerminalUiStyle.button(PREFIX + key).name("entanglement_" + key)
            .onMousePressed(mouse -> {
                if (mouse == 0) action.run();
                return true;
            });
    }

    /**
     * A 1-pixel separator from x = 4 to 600 at the given y.
     */
    private static Decoration line(int y) {
        return (Decoration) new Decoration().pos(4, y).size(596, 1).background(new Rectangle().color(0xFF7A5A1E));
    }

    /**
     * Translates a key through StatCollector after adding PREFIX.
     */
    private static String tr(String key) {
        return StatCollector.func_74838_a(PREFIX + key);
    }

    /**
     * Three decimals with Locale.ROOT, so the decimal separator is always '.' whatever the client
     * locale is.
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * The checks run in priority order: muted without a snapshot, a fixed blue for tear outside
     * critical mode, then red at 80% progress for overlimit, instability and tear. After that,
     * green for instability at or below 10%, and otherwise the base colour of the metric. For
     * example, overlimit 420 outside critical mode gives 420 / 500 = 0.84, so the card is red.
     * Heat never turns red because index 0 skips the threshold.
     */
    private static int metricColor(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot value = session.snapshot();
        if (value == null) return MUTED;
        if (index == 3 && !value.critical) return 0xFF94BFDF;
        double progress = progress(session, index);
        if (index > 0 && progress >= 0.8) return 0xFFF05A5A;
        if (index == 2 && progress <= 0.1) return 0xFF4CE08A;
        return new int[] {0xFFFFC45A, 0xFFFF9359, 0xFFEAD06A, 0xFFCBA1FF}[index];
    }

    /**
     * Colour is indexed by row.kind, so this table has one entry for each kind 0 to 5.
     */
    private static int fluidColor(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot.Row row = session.row(index);
        if (row == null) return MUTED;
        return new int[] {0xFFC5DEEE, 0xFFFFC98C, 0xFFFF9D9D, 0xFFFFA53D, 0xFF75D5EE, 0xFFCF9EFF}[row.kind];
    }

    /**
     * Returns the forecast values in the same metric order as value(), so the two can be
     * subtracted index by index.
     */
    private static double nextValue(EntanglementMath.Forecast forecast, int metric) {
        return new double[] {forecast.heat, forecast.overlimit, forecast.instability, forecast.tear}[metric];
    }

    /**
     * The difference between next-second forecast and current value, shown as a signed rate.
     * Nonzero changes smaller than 0.001 use five decimals so they do not print as +0.000; for
     * example, 0.0004 shows as "+0.00040%/s".
     */
    private static String metricDelta(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null) return "—";
        if (metric == 3 && !snapshot.critical) return tr("fixed_state");
        double delta = nextValue(forecast, metric) - value(snapshot, metric);
        String format = delta != 0 && Math.abs(delta) < 0.001 ? "%+.5f%%/s" : "%+.3f%%/s";
        return String.format(Locale.ROOT, format, delta);
    }

    /**
     * Changes smaller than 1e-10 count as no change and are shown muted.
     */
    private static int deltaColor(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null || metric == 3 && !snapshot.critical) return MUTED;
        double delta = nextValue(forecast, metric) - value(snapshot, metric);
        if (Math.abs(delta) < 1.0e-10) return MUTED;
        // This reads as metric == 0 ? (delta > 0 || forecast.output) : delta < 0. A rising heat,
        // or a forecast that produces output, counts as good, while the other metrics are good
        // only when they fall.
        boolean favorable = metric == 0 ? delta > 0 || forecast.output : delta < 0;
        return favorable ? 0xFF4CE08A : 0xFFF05A5A;
    }

    /**
     * Follows the same branches as status(): red when unformed, muted when stopped, green when
     * cycling or stock reaches a grade, and amber for idle.
     */
    private static int statusColor(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (snapshot == null) return MUTED;
        if (!snapshot.formed) return 0xFFF05A5A;
        if (!snapshot.allowed) return MUTED;
        return snapshot.cycling || EntanglementMath.grade(snapshot.amounts) >= 0 ? 0xFF4CE08A : 0xFFF0B03C;
    }

    /**
     * Follows the order of warning(): a non-pending receipt while apply is unavailable is red, any
     * forecast hazard is red, and all run conditions met is green. Everything else is amber.
     */
    private static int warningColor(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null) return MUTED;
        if (!session.canApply() && !session.receipt().equals("pending")) return 0xFFF05A5A;
        if (forecast.overlimitExplosion || forecast.collapse || forecast.tearExplosion
            || forecast.chill || forecast.solidify) return 0xFFF05A5A;
        return snapshot.formed && snapshot.allowed && snapshot.outputSpace && forecast.grade >= 0
            ? 0xFF4CE08A
            : 0xFFF0B03C;
    }

    /**
     * Chooses the first or second rule key for the metric. Tear outside critical mode returns
     * sse_solid for both lines.
     */
    private static String metricRule(EntanglementTerminalSession session, int metric, boolean second) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (metric == 3 && (snapshot == null || !snapshot.critical)) return tr("sse_solid");
        return tr(second
            ? new String[] {"rule_4", "rule_6", "rule_9", "rule_9"}[metric]
            : new String[] {"rule_3", "rule_5", "rule_7", "rule_8"}[metric]);
    }

    /**
     * Kinds 0 to 2 map to rule_1, kind 5 to rule_9, and kinds 3 and 4 to rule_5.
     */
    private static String fluidRule(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot.Row row = session.row(index);
        return row == null ? "" : tr(row.kind < 3 ? "rule_1" : row.kind == 5 ? "rule_9" : "rule_5");
    }

    /**
     * Shows the heat-gain formula term by term: a 0.5% base, the grade coefficient, saturation,
     * the overlimit factor, a tear factor only in critical mode, and a ×0 factor when unformed or
     * stopped. The total printed is forecast.heatGain, not the product built here. For example,
     * grade 1 with 5,000 requested in critical mode and overlimit 20 shows 1.000, 0.500 and 1.200.
     */
    private static String heatEquation(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null) return tr("syncing");
        long[] requested = session.requested();
        int grade = EntanglementMath.grade(requested);
        // A negative grade means no grade applies, so the amount and coefficient fall back to 0
        // and the saturation term becomes 0.
        long amount = grade < 0 ? 0 : requested[grade];
        double coefficient = grade < 0 ? 0 : new double[] {0.5, 1.0, 2.0}[grade];
        // The half-saturation constant is 5,000 in critical mode and 200,000 otherwise. The double
        // literal forces floating division, so 200,000 requested outside critical mode gives
        // 0.500.
        double saturation = amount / (amount + (snapshot.critical ? 5_000.0 : 200_000.0));
        String value = "§e0.500% §7× §b" + number(coefficient)
            + " §7× §f" + number(saturation)
            + " §7× §6" + number(1.0 + snapshot.overlimit / 100.0);
        if (snapshot.critical) value += " §7× §d" + number(1.0 + snapshot.tear / 100.0);
        if (!snapshot.formed || !snapshot.allowed) value += " §7× §c0";
        return value + " §7= " + (forecast.heatGain > 0 ? "§a" : "§7")
            + "§l+" + number(forecast.heatGain) + "%/s";
    }

    /**
     * Recomputes the same saturation term as heatEquation for the tooltip, writing out the grouped
     * numerator and denominator.
     */
    private static String saturationEquation(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (snapshot == null) return tr("syncing");
        long[] requested = session.requested();
        int grade = EntanglementMath.grade(requested);
        long amount = grade < 0 ? 0 : requested[grade];
        long half = snapshot.critical ? 5_000 : 200_000;
        return tr("formula_saturation") + " = " + GtsrNumFormat.grouped(amount)
            + " / (" + GtsrNumFormat.grouped(amount) + " + " + GtsrNumFormat.grouped(half)
            + ") = " + number(amount / ((double) amount + half));
    }

    private static String metricName(EntanglementTerminalSession session, int metric) {
        return tr(new String[] {"heat", "overlimit", "instability", "tear"}[metric]);
    }

    private static double value(EntanglementSnapshot snapshot, int metric) {
        return new double[] {snapshot.heat, snapshot.overlimit, snapshot.instability, snapshot.tear}[metric];
    }

    /**
     * Shows the current value to two decimals. In non-critical mode tear shows the "solidified"
     * label instead.
     */
    private static String metricValue(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (snapshot == null) return "—";
        if (metric == 3 && !snapshot.critical) return tr("solidified");
        return String.format(Locale.ROOT, "%.2f%%", value(snapshot, metric));
    }

    /**
     * The fraction of each metric's scale: overlimit is divided by 1,000 in critical mode and 500
     * otherwise, and the others by 100. For example, heat 45 gives 0.45. Values above the scale
     * give results above 1, which metricColor treats as red and the Meter clamps.
     */
    private static double progress(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (snapshot == null || metric == 3 && !snapshot.critical) return 0;
        return value(snapshot, metric) / (metric == 1 ? (snapshot.critical ? 1_000 : 500) : 100);
    }

    /**
     * Shows the forecast value for the next second, or the "no_tear" label when tear is fixed
     * outside critical mode.
     */
    private static String metricNext(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null) return "—";
        if (metric == 3 && !snapshot.critical) return tr("no_tear");
        return tr("next_second") + " " + number(nextValue(forecast, metric)) + "%";
    }

    /**
     * For heat with a forecast, the cap hint is followed by the forecast multiplier. The overlimit
     * cap key depends on the critical flag.
     */
    private static String metricHint(EntanglementTerminalSession session, int metric) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (metric == 3 && (snapshot == null || !snapshot.critical)) return tr("fixed_state");
        if (metric == 0 && session.forecast() != null) {
            return tr("heat_cap") + " · ×" + number(session.forecast().multiplier);
        }
        return tr(metric == 1 && snapshot != null && snapshot.critical
            ? "overlimit_cap_cess"
            : new String[] {"heat_cap", "overlimit_cap_sse", "instability_cap", "tear_cap"}[metric]);
    }

    /**
     * In critical mode, kinds 0 to 2 use "dense_" name keys, and all other cases use "fluid_"
     * keys, each followed by the kind number.
     */
    private static String fluidName(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot.Row row = session.row(index);
        EntanglementSnapshot snapshot = session.snapshot();
        return row == null ? "" : tr((row.kind < 3 && snapshot.critical ? "dense_" : "fluid_") + row.kind);
    }

    private static String position(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot.Row row = session.row(index);
        return row == null ? "" : tr("hatch") + " [" + row.x + ", " + row.y + ", " + row.z + "]";
    }

    /**
     * Rows with no planned consumption show a dash. Kinds 0 to 2 all show the same total forecast
     * heat gain. Kind 3 shows overlimit added from the pyrotheum amount, kind 4 shows instability
     * removed from the cryotheum amount, and kind 5 shows tear removed at 0.001% per requested mB,
     * so 2,000 mB reads "−2.000%". The sign comes from the kind, and only the magnitude of the
     * value is printed.
     */
    private static String effect(EntanglementTerminalSession session, int index) {
        EntanglementSnapshot.Row row = session.row(index);
        EntanglementMath.Forecast forecast = session.forecast();
        EntanglementSnapshot snapshot = session.snapshot();
        if (row == null || forecast == null || snapshot == null || session.planned(index) == 0) return "—";
        long[] requested = session.requested();
        if (row.kind < 3) return tr("heat") + " §l+" + number(forecast.heatGain) + "%";
        double value = row.kind == 3 ? EntanglementMath.pyrotheum(requested[3]) : row.kind == 4
            ? EntanglementMath.cryotheum(requested[4]) : 1.0e-3 * requested[5];
        return tr(row.kind == 3 ? "overlimit" : row.kind == 4 ? "instability" : "tear")
            + (row.kind == 3 ? " §l+" : " §l−") + number(Math.abs(value)) + "%";
    }

    /**
     * The first matching state wins: unformed, then stopped, then idle when not cycling and no
     * grade is reachable, then running.
     */
    private static String status(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        if (snapshot == null) return tr("syncing");
        return tr(!snapshot.formed ? "unformed"
            : !snapshot.allowed ? "stopped"
            : !snapshot.cycling && EntanglementMath.grade(snapshot.amounts) < 0 ? "idle" : "running");
    }

    /**
     * The first match wins. A rejected apply outranks any explosion risk, which outranks chill,
     * then solidify, missing output space, stopped and idle. Only when none of these match does
     * "warn_safe" appear.
     */
    private static String warning(EntanglementTerminalSession session) {
        EntanglementSnapshot snapshot = session.snapshot();
        EntanglementMath.Forecast forecast = session.forecast();
        if (snapshot == null || forecast == null) return tr("syncing");
        // A "pending" receipt is left out so that a change still being applied does not replace
        // the forecast warnings.
        if (!session.canApply() && !session.receipt().equals("pending")) {
            return tr("receipt_" + session.receipt());
        }
        if (forecast.overlimitExplosion || forecast.collapse || forecast.tearExplosion) return tr("warn_explosion");
        if (forecast.chill) return tr("warn_chill");
        if (forecast.solidify) return tr("warn_solidify");
        if (!snapshot.outputSpace) return tr("warn_output");
        if (!snapshot.formed || !snapshot.allowed) return tr("warn_stopped");
        if (forecast.grade < 0) return tr("warn_idle");
        return tr("warn_safe");
    }

    /**
     * Clipping uses width divided by scale because the text is drawn scaled. For example, a
     * 133-pixel cell at 0.75 scale allows 177 unscaled pixels.
     */
    private static TextWidget<?> text(Supplier<String> value, int x, int y, int width, int height, float scale, int color) {
        return (TextWidget<?>) (TextWidget<?>) IKey.dynamic(() -> clip(value.get(), (int) (width / scale))).asWidget()
            .pos(x, y).size(width, height)
            .scale(scale)
            .textAlign(Alignment.CenterLeft)
            .color(color)
            .shadow(true);
    }

    // Text is only trimmed to the unscaled width where the client font renderer is available.
    private static String clip(String value, int width) {
        return NetworkUtils.isDedicatedClient() ? clientClip(value, width) : value;
    }

    /**
     * Returns the string unchanged when it fits. Otherwise it trims to width minus 9 pixels and
     * appends "...", and Math.max keeps the trim width from going negative in very narrow cells.
     */
    @SideOnly(Side.CLIENT)
    private static String clientClip(String value, int width) {
        return Minecraft.func_71410_x().field_71466_p.func_78256_a(value) <= width
            ? value : Minecraft.func_71410_x().field_71466_p.func_78269_a(value, Math.max(0, width - 9)) + "...";
    }

    /**
     * A plain widget used for backgrounds, separators and meters; it reports that it cannot be
     * hovered.
     */
    private static final class Decoration extends Widget<Decoration> {
        @Override
        public boolean canHover() {
            return false;
        }
    }

    // Horizontal bar filled by the supplied fraction, clamped to [0, 1].
    private static final class Meter implements IDrawable {
        private final DoubleSupplier value;
        private final IntSupplier color;
        private final Rectangle empty = new Rectangle().color(0xFF262A30);
        /**
         * A single rectangle is recoloured on every draw, so the bar follows the colour supplier
         * without allocating a new drawable.
         */
        private final Rectangle full = new Rectangle();

        Meter(DoubleSupplier value, IntSupplier color) {
            this.value = value;
            this.color = color;
        }

        @SideOnly(Side.CLIENT)
        @Override
        public void draw(GuiContext ctx, int x, int y, int w, int h, WidgetTheme theme) {
            empty.draw(ctx, x, y, w, h, theme);
            full.color(color.getAsInt());
            // For example, a 133-pixel bar at 0.45 fills 59 pixels. A zero width skips the fill,
            // leaving only the dark background.
            int width = (int) (w * Math.max(0, Math.min(1, value.getAsDouble())));
            if (width > 0) full.draw(ctx, x, y, width, h, theme);
        }
    }
}
