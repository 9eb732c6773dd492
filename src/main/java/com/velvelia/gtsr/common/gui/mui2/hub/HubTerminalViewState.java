/*
 * Holds the client-side table for the hub terminal: rows keyed by node position from snapshots, a
 * filtered and sorted list of visible keys, 32-row pages, selection, per-row name drafts and a
 * numeric edit in progress. replace rebuilds rows from a newer snapshot, reconciles selection,
 * drafts and edit, then calls refresh. query, nextSort and page reshape the view. The payload
 * builders produce byte arrays with an x, y, z, dim prefix, matching what
 * HubTerminalSession.validCommand accepts.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.velvelia.gtsr.common.terminal.CacheHubTerminalData;
import com.velvelia.gtsr.common.terminal.SingularityHubTerminalData;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.PacketBuffer;

public final class HubTerminalViewState {

    public static final int PAGE_SIZE = 32;
    public long revision;
    public final boolean drilling, nearby;
    /**
     * Insertion order is snapshot order, which is the display order for sort 0.
     */
    private final Map<HubNodeKey, Row> rows = new LinkedHashMap<>();
    /**
     * User-typed name drafts, pruned on replace to keys still present.
     */
    private final Map<HubNodeKey, String> names = new LinkedHashMap<>();
    private final List<HubNodeKey> visible = new ArrayList<>();
    public HubNodeKey selected, editing;
    public String query = "", numericDraft = "";
    public int editingAction, page, sort;
    /**
     * Used both for filtering and for sort 1; cache rows add their fluid.
     */
    public Function<Row, String> searchText = row -> row.name() + " "
        + row.type()
        + (row.cache == null ? "" : " " + row.cache.fluid);

    public HubTerminalViewState(boolean drilling, boolean nearby) {
        this.drilling = drilling;
        this.nearby = nearby;
    }

    public void replace(List<CacheHubTerminalData.CacheNodeInfo> cache,
        List<SingularityHubTerminalData.HubNodeInfo> workers, long nextRevision) {
        // Stale or equal revisions are ignored. At most 256 rows are kept, cache first and then
        // workers, and a duplicate key replaces the row while keeping its position.
        if (nextRevision <= revision) return;
        revision = nextRevision;
        rows.clear();
        if (cache != null) for (CacheHubTerminalData.CacheNodeInfo info : cache) {
            if (rows.size() == 256) break;
            Row row = new Row(info, null);
            rows.put(row.key, row);
        }
        if (workers != null) for (SingularityHubTerminalData.HubNodeInfo info : workers) {
            if (rows.size() == 256) break;
            Row row = new Row(null, info);
            rows.put(row.key, row);
        }
        names.keySet()
            .retainAll(rows.keySet());
        // Nearby views always select the first row after each snapshot.
        if (nearby && !rows.isEmpty()) selected = rows.keySet()
            .iterator()
            .next();
        if (selected != null && !rows.containsKey(selected)) selected = null;
        if (editing != null && !rows.containsKey(editing)) cancelEdit();
        refresh();
    }

    public void query(String value) {
        if (query.equals(value)) return;
        query = value;
        page = 0;
        refresh();
    }

    public void nextSort() {
        // Drilling cycles 0 to 2 and others 0 to 5. Sorts 3 to 5 are stored, cap and actualRate
        // via number(sort - 3).
        sort = (sort + 1) % (drilling ? 3 : 6);
        page = 0;
        refresh();
    }

    public void refresh() {
        visible.clear();
        String search = query.trim()
            .toLowerCase(Locale.ROOT);
        for (Row row : rows.values()) {
            // The key's string form is appended so it can be searched too.
            String haystack = searchText.apply(row) + " " + row.key;
            if (!search.isEmpty() && !haystack.toLowerCase(Locale.ROOT)
                .contains(search)) continue;
            visible.add(row.key);
        }
        if (sort != 0) {
            Comparator<HubNodeKey> comparator;
            if (sort == 1) comparator = Comparator.comparing(
                key -> searchText.apply(rows.get(key)),
                String.CASE_INSENSITIVE_ORDER);
            else if (sort == 2) comparator = Comparator.naturalOrder();
            else comparator = (a, b) -> Long.compare(rows.get(b).number(sort - 3), rows.get(a).number(sort - 3));
            Collections.sort(visible, comparator.thenComparing(Comparator.naturalOrder()));
        }
        // With 70 visible rows there are 3 pages, so page 5 clamps to 2; with none visible, page
        // becomes 0.
        page = Math.max(0, Math.min(page, pages() - 1));
    }

    public int total() {
        return rows.size();
    }

    public int filtered() {
        return visible.size();
    }

    public int pages() {
        // Ceiling division: 33 rows give 2 pages, and 0 rows still give 1.
        return Math.max(1, (visible.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public void page(int delta) {
        page = Math.max(0, Math.min(page + delta, pages() - 1));
    }

    public Row row(int poolIndex) {
        // The slot index is relative to the current page: page 1, slot 3 reads visible index 35.
        int n = page * PAGE_SIZE + poolIndex;
        return n >= 0 && n < visible.size() ? rows.get(visible.get(n)) : null;
    }

    public Row selectedRow() {
        // A selection counts only while it passes the current filter.
        return selected != null && visible.contains(selected) ? rows.get(selected) : null;
    }

    public void select(int poolIndex) {
        Row row = row(poolIndex);
        if (row != null) selected = row.key;
    }

    public String nameDraft() {
        Row row = selectedRow();
        return row == null ? "" : names.getOrDefault(row.key, row.name());
    }

    public void nameDraft(String text) {
        if (selectedRow() != null) names.put(selected, text);
    }

    public void edit(int action) {
        Row row = selectedRow();
        // Only online cache rows can be edited, and action 8 also needs a capacity row. The draft
        // starts at actualRate for 7 and at cap otherwise.
        if (row == null || row.cache == null
            || !row.online()
            || (action == 8 && !row.capacity())) return;
        editing = row.key;
        editingAction = action;
        numericDraft = Long.toString(action == 7 ? row.cache.actualRate : row.cache.cap);
    }

    public void cancelEdit() {
        editing = null;
        numericDraft = "";
    }

    /**
     * Throws IllegalArgumentException if the target changed, the text is not digits, or the value
     * is out of range. A too-long number throws NumberFormatException, a subclass. With maxCap
     * 1000, "1000" passes and "0" fails. The result is 24 bytes.
     */
    public byte[] numericPayload(String text) {
        Row row = selectedRow();
        if (row == null || !row.key.equals(editing)
            || !row.online()
            || editingAction == 8 && !row.capacity()) throw new IllegalArgumentException("Target changed");
        String value = text.trim();
        if (!value.matches("[0-9]+")) throw new IllegalArgumentException("Integer required");
        long parsed = Long.parseLong(value), max = editingAction == 7 ? row.cache.maxRate : row.cache.maxCap;
        if (parsed < (editingAction == 7 ? 0 : 1) || parsed > max) throw new IllegalArgumentException("Out of range");
        PacketBuffer out = position(row.key);
        out.writeLong(parsed);
        return bytes(out);
    }

    public static PacketBuffer position(HubNodeKey key) {
        // 24 bytes fit the prefix plus a long; the buffer grows for a name.
        PacketBuffer out = new PacketBuffer(Unpooled.buffer(24));
        out.writeInt(key.x);
        out.writeInt(key.y);
        out.writeInt(key.z);
        out.writeInt(key.dim);
        return out;
    }

    public static byte[] bytes(PacketBuffer out) {
        // Reading advances the buffer, so each buffer can be drained once.
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /**
     * Returns null with no selection. A target adds one byte (17 total) and a name adds a UTF-8
     * string.
     */
    public byte[] selectedPayload(Boolean target, String name) {
        Row row = selectedRow();
        if (row == null) return null;
        PacketBuffer out = position(row.key);
        if (target != null) out.writeBoolean(target);
        if (name != null) ByteBufUtils.writeUTF8String(out, name);
        return bytes(out);
    }

    public static final class Row {

        public final HubNodeKey key;
        public final CacheHubTerminalData.CacheNodeInfo cache;
        public final SingularityHubTerminalData.HubNodeInfo worker;

        Row(CacheHubTerminalData.CacheNodeInfo cache, SingularityHubTerminalData.HubNodeInfo worker) {
            this.cache = cache;
            this.worker = worker;
            this.key = cache != null ? new HubNodeKey(cache.x, cache.y, cache.z, cache.dim)
                : new HubNodeKey(worker.x, worker.y, worker.z, worker.dim);
        }

        public String name() {
            return cache != null ? cache.name : worker.name;
        }

        public String type() {
            return cache != null ? cache.type : (worker.isMiner ? "miner" : "driller");
        }

        public boolean online() {
            // A cache row with an empty type counts as offline; worker rows are always online.
            return cache == null || !cache.type.isEmpty();
        }

        public boolean capacity() {
            return cache != null && online() && !cache.type.endsWith("_out");
        }

        public long number(int column) {
            // Column 0 is stored, 1 is cap and any other is actualRate; worker rows give 0.
            return cache == null ? 0L : column == 0 ? cache.stored : column == 1 ? cache.cap : cache.actualRate;
        }
    }
}
