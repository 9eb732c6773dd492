package com.velvelia.gtsr.common.gui.mui2.cluster;

import cpw.mods.fml.common.network.ByteBufUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.network.PacketBuffer;

/**
 * 客户端持有的集群状态快照，吃增量同步包。
 * <p>
 * 每个 payload 只带 mask 标出的 dirty key。merge 只替换 dirty key，
 * 其余保留上次值；version 比上次小的包直接丢弃。
 *
 * <p>--- 值类型 ---
 * <p>0 {@code cl.enabled} boolean；5 {@code cl.total} long；
 * 10 {@code cl.topo} / 11 {@code cl.run} byte[]；
 * 13-15、24-31 String；其余 int（VarInt）。
 */
public final class ClusterSnapshot {

    /**
     * Each key's position is its wire index and its bit in the int mask, so reordering changes
     * what every payload means; 32 keys use all 32 mask bits.
     */
    private static final String[] KEY_ORDER = {
        "cl.enabled", "cl.heat", "cl.steam", "cl.lube", "cl.thru", "cl.total",
        "cl.supply", "cl.tier", "cl.segs", "cl.brk",
        "cl.topo", "cl.run", "cl.selLogi",
        "cl.le.units", "cl.le.chain", "cl.le.lock", "cl.le.exec", "cl.le.fail", "cl.le.avail",
        "cl.f.time", "cl.f.par", "cl.f.thru", "cl.f.steam", "cl.f.total", "cl.f.formula",
        "cl.bo.struct", "cl.bo.live", "cl.bo.sum", "cl.bo.cost",
        "cl.f.detail", "cl.stats", "cl.le.chains",
    };
    private static final int KEY_COUNT = KEY_ORDER.length;

    /** byte[] 索引（cl.topo / cl.run）。 */
    private static final int IDX_TOPO = 10;
    private static final int IDX_RUN  = 11;
    private static final int IDX_F_DETAIL = 29;
    private static final int IDX_STATS    = 30;
    private static final int IDX_LE_CHAINS = 31;
    /** byte[] 值的长度上限。 */
    private static final int BYTE_ARRAY_MAX = 4096;

    /** 每个 slot 是 Object（Boolean / Integer / Long / String / byte[]）或 null 表示未知。 */
    private final Object[] values;

    /** 本快照对应的服务端版本。 */
    public final int version;

    /** 本次 sync 里实际写入的 key mask（bit n = keyIdx n）。 */
    public final int changedMask;


    private ClusterSnapshot(Object[] values, int version, int mask) {
        this.values = values;
        this.version = version;
        this.changedMask = mask;
    }

    /**
     * 从上一个 snapshot 和一次新 sync 合并出新 snapshot。
     *
     * @param previous 上次的 snapshot；null 算首次。
     * @param newVersion 本次 payload 对应的服务端版本
     * @param payload 增量 payload
     * @return 新 snapshot。若 newVersion < previous.version 或 payload 畸形，返回 previous 原样。
     */
    public static ClusterSnapshot merge(ClusterSnapshot previous, int newVersion, byte[] payload) {
        // Only a strictly older version is dropped; a payload with the same version as the
        // previous one is still merged.
        if (previous != null && newVersion < previous.version) {
            // 乱序包直接丢弃。
            return previous;
        }
        // A malformed payload, including a leading false flag or an empty array, leaves the
        // previous snapshot in place, or null on first sync.
        Object[] parsed = decode(payload);
        if (parsed == null) {
            // payload 畸形：keep previous。
            return previous;
        }
        // decode has already accepted this payload, so this reads back the same mask that chose
        // the slots.
        int mask = mask(payload);

        // The array is cloned so the previous snapshot stays unchanged; the byte[] values inside
        // are shared, and getBytes copies them on the way out.
        Object[] next = previous == null
            ? new Object[KEY_COUNT]
            : previous.values.clone();
        for (int i = 0; i < KEY_COUNT; i++) {
            // A decoded value is never null, so a key cannot be reset to unknown once it has been
            // set.
            if (parsed[i] != null) next[i] = parsed[i];
            // parsed[i] == null 意味着这一 key 没被 dirty，keep previous 值。
        }
        return new ClusterSnapshot(next, newVersion, mask);
    }

    /** 从 payload 提取 dirty mask；无法解析时返回 0。 */
    public static int mask(byte[] payload) {
        try {
            PacketBuffer b = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            // A false flag means the payload carries no mask, and this returns 0.
            if (!b.readBoolean()) return 0;
            return b.func_150792_a();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** 按 key 名取原始值。 */
    private Object raw(String key) {
        // An unknown key name gives null, so every getter returns its fallback.
        for (int i = 0; i < KEY_COUNT; i++) if (KEY_ORDER[i].equals(key)) return values[i];
        return null;
    }

    public boolean getBool(String key, boolean fallback) {
        Object v = raw(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    public int getInt(String key, int fallback) {
        Object v = raw(key);
        return v instanceof Integer ? (Integer) v : fallback;
    }

    public long getLong(String key, long fallback) {
        Object v = raw(key);
        return v instanceof Long ? (Long) v : fallback;
    }

    public String getStr(String key, String fallback) {
        Object v = raw(key);
        return v instanceof String ? (String) v : fallback;
    }

    public byte[] getBytes(String key) {
        Object v = raw(key);
        // The caller gets a copy, so changes to it cannot reach the shared snapshot array.
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    public String getFDetail(String fallback) { return getStr("cl.f.detail", fallback); }
    public String getLeChains(String fallback) { return getStr("cl.le.chains", fallback); }
    public String getStats(String fallback)   { return getStr("cl.stats", fallback); }

    /**
     * 从 {@code cl.le.units} CSV 中取 {@code cl.selLogi} 选中单元的字段。
     *
     * @return 字段值（单元内以冒号分隔，0 基序号）；选中越界、字段越界或非整数返回 fallback
     */
    int selectedUnitField(int fieldOneBased, int fallback) {
        // A missing selection reads as -1 and returns the fallback. The field number indexes the
        // colon parts directly: unit "a:7:9" with field 1 gives 7.
        int selectedIdx = getInt("cl.selLogi", -1);
        String unitsCsv = getStr("cl.le.units", "");
        // An empty CSV splits into one empty unit, so selection 0 passes this check and then fails
        // on parsing.
        String[] units = unitsCsv.split(",");
        if (selectedIdx < 0 || selectedIdx >= units.length) return fallback;
        String item = units[selectedIdx];
        String[] parts = item.split(":");
        if (fieldOneBased >= parts.length) return fallback;
        try { return Integer.parseInt(parts[fieldOneBased]); }
        catch (NumberFormatException e) { return fallback; }
    }


    // ============================================================
    // 包解析
    // ============================================================

    /**
     * 解析 payload → Object[KEY_COUNT]。只填 mask 置位的 key slot，其它 slot 保持 null。
     * 任何格式错误都返回 null。
     */
    private static Object[] decode(byte[] payload) {
        if (payload == null || payload.length == 0) return null;
        try {
            PacketBuffer pb = new PacketBuffer(Unpooled.wrappedBuffer(payload));
            if (!pb.readBoolean()) return null;
            int mask = pb.func_150792_a();
            // The mask is widened to unsigned so bit 31 is not read as negative. Any bit at or
            // above KEY_COUNT rejects the payload, and with 32 keys no bit is that high.
            if ((((long) mask) & 0xFFFFFFFFL) >= (1L << KEY_COUNT)) return null;

            Object[] out = new Object[KEY_COUNT];
            for (int idx = 0; idx < KEY_COUNT; idx++) {
                // For idx 31, 1 << idx is the sign bit, which is still tested correctly.
                if ((mask & (1 << idx)) == 0) continue;
                if (pb.readableBytes() < 1) return null;
                // Each value is preceded by its own index byte. A mismatch means writer and reader
                // have lost step, so the whole payload is rejected.
                int expected = pb.readByte() & 0xFF;
                if (expected != idx) return null;

                Object v = readKeyValue(pb, idx);
                if (v == null) return null;
                out[idx] = v;
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按 idx 走不同读取分支：
     * <ul>
     *   <li>{@link #IDX_TOPO} / {@link #IDX_RUN} → byte[]（VarInt 长度前缀）</li>
     *   <li>{@link #isCsvKey} 列出的 key → UTF-8 String</li>
     *   <li>{@code cl.enabled} → boolean</li>
     *   <li>{@code cl.total} → long</li>
     *   <li>其它 → VarInt</li>
     * </ul>
     */
    private static Object readKeyValue(PacketBuffer pb, int idx) {
        if (idx == IDX_TOPO || idx == IDX_RUN) {
            int len = pb.func_150792_a();
            // Both the length cap and the readable-bytes check run before the array is allocated,
            // so a bad length cannot force a large allocation.
            if (len < 0 || len > BYTE_ARRAY_MAX || pb.readableBytes() < len) return null;
            byte[] arr = new byte[len];
            pb.readBytes(arr);
            return arr;
        }
        if (isCsvKey(idx)) {
            return ByteBufUtils.readUTF8String(pb);
        }
        if (idx == 0) {
            // cl.enabled boolean
            return pb.readBoolean();
        }
        if (idx == 5) {
            // cl.total long
            return pb.readLong();
        }
        // 余下字段统一走 readVarInt。
        return pb.func_150792_a();
    }

    /**
     * This list must match the String slots, or a value is read with the wrong type and the rest
     * of the payload shifts.
     */
    private static boolean isCsvKey(int idx) {
        // 字符串类型 slot：13-15 cl.le.units/chain/lock，24-31 cl.f.formula 至 cl.le.chains。
        return idx == 13 || idx == 14 || idx == 15
            || idx == 24 || idx == 25 || idx == 26 || idx == 27 || idx == 28
            || idx == IDX_F_DETAIL || idx == IDX_STATS || idx == IDX_LE_CHAINS;
    }
}
