/*
 * Turns a cluster snapshot into three columns of text rows: steps, supply and amplifiers. update
 * rebuilds only when a different snapshot object arrives, toggle flips an entry's open state and
 * rebuilds, and row reads the result. The open entries live in this model, not in the snapshot, so
 * they survive a snapshot change.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import com.velvelia.gtsr.common.machine.cluster.ChainLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.util.StatCollector;

/**
 * The rows of the terminal's performance page, built from the last snapshot: the selected chain's
 * steps ({@code cl.f.detail}, each step opening to its time, units and steam when clicked), the
 * supply and the totals, and the amplifier summary.
 */
public final class ClusterPerformanceModel {

    public static final class PerfRow {
        public final String entryKey;
        public final String text;
        public final boolean small;
        public final String tipKey;

        PerfRow(String entryKey, String text, boolean small, String tipKey) {
            this.entryKey = entryKey;
            this.text = text;
            this.small = small;
            this.tipKey = tipKey;
        }
    }

    private static final ChainLink[] LINKS = ChainLink.values();
    /**
     * There are always three columns: 0 holds the steps, 1 the supply and 2 the amplifiers.
     * List.of fixes the outer list; the inner lists are cleared and refilled.
     */
    private final List<List<PerfRow>> columns = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Holds keys such as "step0", tied to a step's position, so an open step stays open when a new
     * snapshot arrives.
     */
    private final Set<String> open = new HashSet<>();
    private ClusterSnapshot source;

    /** Rebuilds the rows when the snapshot changed (or was opened or closed); null clears them. */
    public void update(ClusterSnapshot snapshot) {
        // The test is identity: the same object skips the rebuild, while a new object rebuilds
        // even with equal contents. null always rebuilds, which clears the rows.
        if (snapshot == source && snapshot != null) return;
        source = snapshot;
        rebuild();
    }

    /** The row, or null past the column's end. */
    public PerfRow row(int column, int index) {
        if (column < 0 || column >= columns.size()) return null;
        List<PerfRow> rows = columns.get(column);
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    /** Opens or closes an entry's detail rows. */
    public void toggle(String entryKey) {
        // remove returns false when the key was not open, and only then is it added. The rows are
        // rebuilt even with no snapshot, which leaves them empty.
        if (!open.remove(entryKey)) open.add(entryKey);
        rebuild();
    }

    /** The tip's lines: its lang text split at "\n". */
    public static Iterable<String> tipLines(PerfRow row) {
        List<String> lines = new ArrayList<>();
        if (row == null || row.tipKey == null) return lines;
        // A literal backslash-n in the lang text is turned into a real line break before
        // splitting.
        for (String line : tr(row.tipKey).replace("\\n", "\n").split("\n")) lines.add(line);
        return lines;
    }

    /** An amplifier's price per round ({@code cl.bo.cost}, tenths of a litre) as text. */
    public static String costFormulaText(int[] cost) {
        if (cost == null || cost.length == 0) return "";
        // Only cost[0] is used. For example, 25 tenths of a litre gives "2.5 L × " followed by the
        // translated rounds text.
        return String.format(Locale.ROOT, "%.1f L × %s", cost[0] / 10.0, tr("gtsr.terminal.perf.rounds"));
    }

    private void rebuild() {
        for (List<PerfRow> column : columns) column.clear();
        if (source == null) return;
        List<PerfRow> steps = columns.get(0);
        int step = 0;
        // Each entry is link:time:units:steam. An empty detail string splits into one empty entry,
        // which fails the length check.
        for (String entry : source.getFDetail("").split(",")) {
            String[] fields = entry.split(":");
            if (fields.length < 4) continue;
            try {
                int link = Integer.parseInt(fields[0]);
                // An unknown link index is skipped without advancing the step number, so the
                // numbering stays contiguous.
                if (link < 0 || link >= LINKS.length) continue;
                String key = "step" + step;
                // The key uses the count before the increment ("step0") while the label shows it
                // after ("1. "). ▾ marks an open step and ▸ a closed one.
                steps.add(new PerfRow(key, (open.contains(key) ? "▾ " : "▸ ") + (++step) + ". "
                    + tr(LINKS[link].getLangKey()), false, "gtsr.terminal.perf.step.tip"));
                if (open.contains(key)) {
                    // The time is in hundredths of a second: 250 gives "  2.50 s". If this parse
                    // fails, the catch below keeps the header row already added and the advanced
                    // step count.
                    steps.add(new PerfRow(null, String.format(Locale.ROOT, "  %.2f s", Integer.parseInt(fields[1]) / 100.0),
                        true, null));
                    steps.add(new PerfRow(null, "  ×" + fields[2] + " · " + fields[3] + " L/s", true, null));
                }
            } catch (NumberFormatException ignored) {}
        }
        List<PerfRow> supply = columns.get(1);
        supply.add(new PerfRow(null, tr("gtsr.cluster.mui2.steam") + ": " + source.getInt("cl.steam", 0) + " L/s", false,
            "gtsr.terminal.perf.steam.tip"));
        supply.add(new PerfRow(null, tr("gtsr.cluster.mui2.lube") + ": " + source.getInt("cl.lube", 0) + " L/s", false,
            null));
        supply.add(new PerfRow(null, tr("gtsr.cluster.mui2.heat") + ": " + source.getInt("cl.heat", 0) + "%", false, null));
        // Time and throughput arrive in hundredths. For example, cl.f.time 150 and cl.f.thru 75
        // show as "1.50 s" and "0.75/s".
        supply.add(new PerfRow(null, String.format(Locale.ROOT, "%.2f s · ×%d · %.2f/s",
            source.getInt("cl.f.time", 0) / 100.0, source.getInt("cl.f.par", 0), source.getInt("cl.f.thru", 0) / 100.0),
            true, "gtsr.terminal.perf.chain.tip"));
        supply.add(new PerfRow(null, tr("gtsr.cluster.gui.card.thru.unit") + ": " + source.getInt("cl.thru", 0), true, null));
        List<PerfRow> boosts = columns.get(2);
        String[] names = { "speed", "parallel", "primary", "secondary", "saver", "mult" };
        String[] sum = source.getStr("cl.bo.sum", "").split(",");
        // Stops at whichever is shorter, the names or the values. An empty cl.bo.sum still splits
        // into one empty value, so a speed row is added with nothing after the colon.
        for (int i = 0; i < names.length && i < sum.length; i++) {
            boosts.add(new PerfRow(null, tr("gtsr.cluster.gui.boost.sum." + names[i]) + ": " + sum[i], false, null));
        }
    }

    private static String tr(String key) {
        return StatCollector.func_74838_a(key);
    }
}
