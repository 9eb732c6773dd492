/*
 * Holds one page of a singularity machine as the terminal sees it, and turns it into bytes and
 * back. The server fills the fields, encode writes them in a fixed order, and decode reads them
 * back with range checks. On the client, requested adds the page's drafted limits to the other
 * pages' totals, and forecast passes the result to EntanglementMath along with the stored state.
 */
package com.velvelia.gtsr.common.terminal.entanglement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the entanglement terminal shows of a singularity machine: its state, the totals of its
 * inputs and one page (up to 6) of its hatch rows. The other pages' rows count in the totals of
 * what they take per second, under their limits and under the defaults, so a forecast of the
 * page's drafts covers the whole machine.
 */
public final class EntanglementSnapshot {

    public static final int PAGE_ROWS = 6;

    public boolean critical;
    public boolean formed;
    public boolean allowed;
    public boolean cycling;
    public boolean outputSpace;
    public double heat;
    public double overlimit;
    public double instability;
    public double tear;
    public int revision;
    public int page;
    public int totalRows;
    /** Stored per kind over every row. */
    public long[] amounts = new long[EntanglementInputs.KINDS];
    /** Taken per second per kind by the rows of other pages, under their limits. */
    public long[] otherRequested = new long[EntanglementInputs.KINDS];
    /** The same under the default limits. */
    public long[] otherDefault = new long[EntanglementInputs.KINDS];
    public final List<Row> rows = new ArrayList<Row>();

    public int pages() {
        // This is ceiling division with at least one page: 0 rows give 1 page, 6 give 1 and 13
        // give 3.
        return Math.max(1, (totalRows + PAGE_ROWS - 1) / PAGE_ROWS);
    }

    /**
     * Taken per second per kind if the page's rows had the drafted limits ({@code changes}, by row
     * key; -1 for all); {@code defaults} puts every row without a draft at the default.
     */
    public long[] requested(Map<String, Long> changes, boolean defaults) {
        // The array is cloned so that adding the page's rows never changes the stored totals.
        long[] result = (defaults ? otherDefault : otherRequested).clone();
        for (Row row : rows) {
            Long limit = changes.get(row.key());
            // A draft wins. Otherwise defaults picks -1 (take all), and without defaults the row
            // keeps its own limit. For example, a row storing 800 with a limit of 300 and no draft
            // adds 300, or 800 with defaults.
            result[row.kind] += row.requested(limit != null ? limit : defaults ? -1L : row.limit);
        }
        return result;
    }

    public EntanglementMath.Forecast forecast(Map<String, Long> changes, boolean defaults) {
        // The machine counts as running only when it is both formed and allowed.
        return EntanglementMath.forecast(critical, formed && allowed, outputSpace, heat, overlimit, instability, tear,
            requested(changes, defaults));
    }

    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // One flag byte holds bit 1 critical, 2 formed, 4 allowed, 8 cycling and 16
            // outputSpace, and decode tests the same masks.
            out.writeByte((critical ? 1 : 0) | (formed ? 2 : 0) | (allowed ? 4 : 0) | (cycling ? 8 : 0)
                | (outputSpace ? 16 : 0));
            out.writeDouble(heat);
            out.writeDouble(overlimit);
            out.writeDouble(instability);
            out.writeDouble(tear);
            out.writeInt(revision);
            out.writeInt(page);
            out.writeInt(totalRows);
            // These are eighteen longs: the three arrays of KINDS values each, in this order.
            for (long[] values : new long[][] {amounts, otherRequested, otherDefault}) {
                for (long value : values) out.writeLong(value);
            }
            // The row count is a single byte, which decode reads unsigned and refuses above
            // PAGE_ROWS.
            out.writeByte(rows.size());
            for (Row row : rows) {
                out.writeInt(row.x);
                out.writeInt(row.y);
                out.writeInt(row.z);
                out.writeByte(row.kind);
                out.writeLong(row.stored);
                out.writeLong(row.limit);
            }
        } catch (IOException impossible) {
            // Writing to a ByteArrayOutputStream does not throw IOException, so the checked
            // exception is only rethrown unchecked here.
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Throws for a payload that is cut short, too long or out of range. */
    public static EntanglementSnapshot decode(byte[] payload) throws IOException {
        // A stream that runs out of bytes throws EOFException, which is how a short payload fails.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        EntanglementSnapshot snapshot = new EntanglementSnapshot();
        int flags = in.readUnsignedByte();
        snapshot.critical = (flags & 1) != 0;
        snapshot.formed = (flags & 2) != 0;
        snapshot.allowed = (flags & 4) != 0;
        snapshot.cycling = (flags & 8) != 0;
        snapshot.outputSpace = (flags & 16) != 0;
        snapshot.heat = in.readDouble();
        snapshot.overlimit = in.readDouble();
        snapshot.instability = in.readDouble();
        snapshot.tear = in.readDouble();
        snapshot.revision = in.readInt();
        snapshot.page = in.readInt();
        snapshot.totalRows = in.readInt();
        for (long[] values : new long[][] {snapshot.amounts, snapshot.otherRequested, snapshot.otherDefault}) {
            for (int i = 0; i < values.length; i++) values[i] = in.readLong();
        }
        int count = in.readUnsignedByte();
        // The header must fit the page: at most PAGE_ROWS rows, no more rows than totalRows, and a
        // page that is not negative.
        if (count > PAGE_ROWS || snapshot.totalRows < count || snapshot.page < 0) {
            throw new IOException("Invalid entanglement rows");
        }
        for (int i = 0; i < count; i++) {
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readInt();
            int kind = in.readUnsignedByte();
            if (kind >= EntanglementInputs.KINDS) throw new IOException("Invalid entanglement kind");
            // Java evaluates arguments left to right, so the first long read becomes stored and
            // the second becomes limit, matching encode.
            snapshot.rows.add(new Row(x, y, z, kind, in.readLong(), in.readLong()));
        }
        if (in.available() != 0) throw new IOException("Trailing entanglement bytes");
        return snapshot;
    }

    public static final class Row {
        public final int x;
        public final int y;
        public final int z;
        public final int kind;
        public final long stored;
        /** Taken at most per second; -1 for all of it. */
        public final long limit;

        public Row(int x, int y, int z, int kind, long stored, long limit) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.stored = stored;
            this.limit = limit;
        }

        public String key() {
            return EntanglementInputs.key(x, y, z, kind);
        }

        /**
         * The parameter shadows the row's own limit, so a caller can test a drafted limit, or pass
         * row.limit for the current one.
         */
        public long requested(long limit) {
            return EntanglementInputs.requested(stored, limit);
        }
    }
}
