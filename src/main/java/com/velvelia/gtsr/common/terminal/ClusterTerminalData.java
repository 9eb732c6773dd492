/*
 * Keeps one Session per viewer UUID, holding the value last sent for each of 32 keys.
 * assembleSnapshot computes every key through values(), performance() and boosters(), then sends
 * only the keys that differ from the session and records them as sent. Handlers begin and release
 * sessions; resetSession and invalidateLogisticsSample clear recorded values to force resends.
 * executeAction decodes terminal commands by ClusterTerminalActions ordinal. A value's Java type
 * picks its wire encoding, so each key must keep the type its reader expects.
 */
package com.velvelia.gtsr.common.terminal;

import com.velvelia.gtsr.common.machine.cluster.ChainLink;
import com.velvelia.gtsr.common.machine.cluster.ClusterParams;
import com.velvelia.gtsr.common.machine.cluster.ClusterTopology;
import com.velvelia.gtsr.common.machine.cluster.LogisticsChain;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicAmplifierUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEBasicLogisticsUnit;
import com.velvelia.gtsr.common.machine.cluster.MTEClusterUnitBase;
import com.velvelia.gtsr.common.machine.cluster.MTESteamMineralLogisticsCluster;

import cpw.mods.fml.common.network.ByteBufUtils;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTUtility;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.item.Item;
import net.minecraft.network.PacketBuffer;

/**
 * The cluster terminal's server side: the snapshot each viewer is sent, as changes to what that
 * viewer last got, and the commands the terminal sends.
 * <p>
 * A snapshot is {@code true}, a VarInt mask of the keys that changed, then for each such key its
 * index byte and value (the layout {@code ClusterSnapshot} reads: key 0 a boolean, key 5 a long,
 * keys 10 and 11 length-prefixed bytes, keys 13-15 and 24-31 UTF-8 strings, the rest VarInts).
 */
public final class ClusterTerminalData {

    /**
     * Thirty-two keys fill every bit of the int change mask; key 31 uses the sign bit, and a 33rd
     * key would not fit.
     */
    private static final int KEYS = 32;
    /** The logistics keys a batch sample invalidates: units, chain, lock, exec, fail, avail and chains. */
    private static final int[] LOGISTICS_KEYS = { 13, 14, 15, 16, 17, 18, 31 };
    /**
     * One session per viewer, looked up by player UUID.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * owner identifies the handler that began the session; sent holds the last value per key, and
     * null there means never sent.
     */
    private static final class Session {
        final Object owner;
        final Object[] sent = new Object[KEYS];

        Session(Object owner) {
            this.owner = owner;
        }
    }

    private ClusterTerminalData() {}

    /** A fresh session for the viewer, owned by the handler that serves it: the next snapshot is whole. */
    public static void beginSession(UUID player, Object handler) {
        // Replaces any earlier session, so its record is dropped and the next snapshot carries
        // every key.
        SESSIONS.put(player, new Session(handler));
    }

    /** Ends the viewer's session only while it is still the one this handler began. */
    public static void releaseSession(UUID player, Object handler) {
        // Returning null from computeIfPresent removes the entry; owners are compared by identity,
        // so an older handler closing cannot end a newer handler's session.
        SESSIONS.computeIfPresent(player, (key, session) -> session.owner == handler ? null : session);
    }

    public static void releaseSession(UUID player) {
        // Removes the session whichever handler owns it.
        SESSIONS.remove(player);
    }

    /** Forgets what the viewer was sent, so the next snapshot carries every key. */
    public static void resetSession(UUID player) {
        Session old = SESSIONS.get(player);
        // The owner carries over, so the handler that began the session can still release it after
        // a reset.
        SESSIONS.put(player, new Session(old == null ? null : old.owner));
    }

    /** The logistics keys are sent again with the next snapshot. */
    public static void invalidateLogisticsSample(UUID player) {
        Session session = SESSIONS.get(player);
        // A nulled slot differs from every computed value, so these keys are resent without
        // touching the rest.
        if (session != null) for (int key : LOGISTICS_KEYS) session.sent[key] = null;
    }

    public static byte[] assembleSnapshot(MTESteamMineralLogisticsCluster machine, UUID player) {
        // A viewer with no session gets one with no owner, and its first snapshot carries every
        // key.
        Session session = SESSIONS.computeIfAbsent(player, key -> new Session(null));
        Object[] values = values(machine, player);
        int mask = 0;
        // A set bit marks a changed key: if only keys 0 and 5 changed, the mask is 0b100001, which
        // is 33.
        for (int i = 0; i < KEYS; i++) if (!same(values[i], session.sent[i])) mask |= 1 << i;
        PacketBuffer out = new PacketBuffer(Unpooled.buffer());
        // The leading boolean is always true here.
        out.writeBoolean(true);
        out.func_150787_b(mask);
        for (int i = 0; i < KEYS; i++) {
            if ((mask & 1 << i) == 0) continue;
            out.writeByte(i);
            Object value = values[i];
            // The encoding follows the value's runtime type; anything that is not a Boolean, Long,
            // byte[] or String is cast to Integer and written as a VarInt.
            if (value instanceof Boolean flag) out.writeBoolean(flag);
            else if (value instanceof Long number) out.writeLong(number);
            else if (value instanceof byte[] bytes) {
                out.func_150787_b(bytes.length);
                out.writeBytes(bytes);
            } else if (value instanceof String text) ByteBufUtils.writeUTF8String(out, text);
            else out.func_150787_b((Integer) value);
            // Only keys that were sent are recorded; an unchanged key keeps its earlier, equal
            // record.
            session.sent[i] = value;
        }
        byte[] payload = new byte[out.readableBytes()];
        out.readBytes(payload);
        return payload;
    }

    private static boolean same(Object a, Object b) {
        // Arrays are compared by content, because keys 10 and 11 are rebuilt each time and would
        // otherwise always count as changed.
        return a instanceof byte[] x && b instanceof byte[] y ? Arrays.equals(x, y) : Objects.equals(a, b);
    }

    /**
     * Runs a terminal command on the cluster; false when the action or its payload is not one it
     * takes. TOGGLE_POWER and CLEAR_STATS take no payload, SELECT_LOGISTICS the unit's index (an
     * int), SAVE_CHAIN the link count, the link ordinals and the peak (ints) for the selected unit.
     */
    public static boolean executeAction(MTESteamMineralLogisticsCluster machine, int actionOrdinal, byte[] payload) {
        ClusterTerminalActions[] actions = ClusterTerminalActions.values();
        // The ordinal is bounds-checked before it indexes the action table, and a null payload is
        // refused for every action.
        if (machine == null || payload == null || actionOrdinal < 0 || actionOrdinal >= actions.length) return false;
        PacketBuffer in = new PacketBuffer(Unpooled.wrappedBuffer(payload));
        switch (actions[actionOrdinal]) {
            case TOGGLE_POWER -> {
                if (payload.length != 0) return false;
                machine.setMachineEnabled(!machine.isMachineEnabled());
                return true;
            }
            case CLEAR_STATS -> {
                if (payload.length != 0) return false;
                machine.clearStatistics();
                return true;
            }
            case SELECT_LOGISTICS -> {
                // Exactly one int is required; the machine decides whether the index is
                // acceptable.
                return payload.length == 4 && machine.selectLogisticsUnit(in.readInt());
            }
            case SAVE_CHAIN -> {
                MTEBasicLogisticsUnit unit = machine.getSelectedLogisticsUnit();
                // Twelve bytes is the smallest chain: the link count, one ordinal and the peak.
                if (unit == null || payload.length < 12) return false;
                int length = in.readInt();
                // After the count, exactly one int per link plus the peak must remain: a count of
                // 3 needs 16 more bytes.
                if (length < 1 || length > LogisticsChain.MAX_LINKS || in.readableBytes() != length * 4 + 4) return false;
                int[] ordinals = new int[length];
                for (int i = 0; i < length; i++) ordinals[i] = in.readInt();
                LogisticsChain chain = LogisticsChain.fromOrdinalArray(ordinals);
                // The structure is checked before the peak is read, so an invalid chain is never
                // stored.
                if (!chain.isValidStructure()) return false;
                unit.setChain(chain.setPeak(in.readInt()));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // The 32 keys

    private static Object[] values(MTESteamMineralLogisticsCluster machine, UUID player) {
        Object[] v = new Object[KEYS];
        ClusterTopology topology = machine.getTopology();
        List<MTEBasicLogisticsUnit> logistics = topology.getLogisticsUnits();
        MTEBasicLogisticsUnit selected = machine.getSelectedLogisticsUnit();
        // A negative tier is handled specially below: key 9 becomes -1 and key 16 cannot reach 2.
        int tier = machine.getStructureTierIndex();
        v[0] = machine.isMachineEnabled();
        v[1] = (int) Math.floor(machine.getPreheatProgress());
        v[2] = machine.getSteamRate();
        v[3] = machine.getLubeRate();
        v[4] = machine.getThroughput();
        v[5] = machine.getTotalProcessedOre();
        v[6] = machine.getSupplyFlags();
        v[7] = tier;
        // Segment count minus one, never below zero, even with no segments.
        v[8] = Math.max(0, topology.getSegmentCount() - 1);
        v[9] = tier < 0 ? -1 : topology.getBrokenSegment();
        v[10] = machine.buildTopologySnapshot();
        // Three bytes per segment, all preset to 255; each unit then writes its status ordinal
        // into its own slot, and slots beyond the array are skipped.
        byte[] run = new byte[ClusterTopology.MAX_SEGMENTS * 3];
        Arrays.fill(run, (byte) 255);
        for (ClusterTopology.SlotSnapshot slot : topology.getSlots()) {
            if (slot.unit != null && slot.slot() < run.length) run[slot.slot()] = (byte) slot.unit.getUnitStatus().ordinal();
        }
        v[11] = run;
        // The selected unit's position in the logistics list, or -1 when nothing is selected or
        // the unit is not in the list.
        v[12] = selected == null ? -1 : logistics.indexOf(selected);
        StringBuilder units = new StringBuilder(), chains = new StringBuilder();
        for (int i = 0; i < logistics.size(); i++) {
            MTEBasicLogisticsUnit unit = logistics.get(i);
            // Bit flags: 1 attached to a cluster, 2 structure formed, 4 the viewer may use it, 8
            // supports batch mode, 16 batch mode on; an attached, formed unit the viewer owns
            // gives 7.
            int flags = (unit.getCluster() != null ? 1 : 0) | (unit.isUnitStructureFormed() ? 2 : 0)
                | (authorized(unit, player) ? 4 : 0) | (unit.supportsBatchMode() ? 8 : 0)
                | (unit.isBatchModeEnabled() ? 0x10 : 0);
            // Each unit becomes "segment:flags:parallel:size:chargedRounds", with entries joined
            // by commas.
            join(units, unit.getSegmentIndex() + ":" + flags + ":" + unit.getLastBatchParallel() + ":"
                + unit.getLastBatchSize() + ":" + unit.getLastBatchChargedRounds());
            // Key 31 holds one "index:linkCount:peak" entry per unit, in list order.
            join(chains, i + ":" + unit.getChain().size() + ":" + unit.getChain().getPeak());
        }
        v[13] = units.toString();
        // With no selection an empty chain feeds keys 14 and 16-24 and 29.
        LogisticsChain chain = selected == null ? new LogisticsChain() : selected.getChain();
        v[14] = chain.toOrdinalString();
        StringBuilder lock = new StringBuilder();
        int available = 0;
        // One "kind:providers" entry per ChainLink in ordinal order; a link whose kind is 0 also
        // sets its bit in the available mask.
        for (ChainLink link : ChainLink.values()) {
            int kind = machine.lockKind(link);
            if (lock.length() > 0) lock.append(',');
            lock.append(kind).append(':').append(machine.providerCount(link));
            if (kind == 0) available |= 1 << link.ordinal();
        }
        v[15] = lock.toString();
        ChainLink missing = null;
        // Stops at the first link that is null or whose kind is not 0; a null link also stops the
        // scan but leaves missing null.
        for (ChainLink link : chain.getLinks()) {
            if (link == null || machine.lockKind(link) != 0) {
                missing = link;
                break;
            }
        }
        boolean valid = chain.isValidStructure();
        // Key 16 is 0 for an invalid chain, 1 for a valid chain with a missing link or a negative
        // tier, and 2 otherwise.
        v[16] = !valid ? 0 : missing != null || tier < 0 ? 1 : 2;
        // The ordinal is shifted by one so that 0 can mean no missing link.
        v[17] = valid && missing != null ? missing.ordinal() + 1 : 0;
        v[18] = available;
        performance(machine, chain, tier, v);
        boosters(machine, topology, v);
        v[30] = stats(machine);
        v[31] = chains.toString();
        return v;
    }

    /** Whether the viewer may use the unit: it owns it, or the unit has no owner. */
    private static boolean authorized(MTEClusterUnitBase unit, UUID player) {
        IGregTechTileEntity base = unit.getBaseMetaTileEntity();
        // A unit with no base tile or no owner is usable by anyone; otherwise only its owner may
        // use it.
        return base == null || base.getOwnerUuid() == null || base.getOwnerUuid().equals(player);
    }

    private static void join(StringBuilder out, String entry) {
        // Entries are separated by commas, with none before the first.
        if (out.length() > 0) out.append(',');
        out.append(entry);
    }

    /** Keys 19-24 and 29: the selected chain's round time, lanes, throughput, steam, stack time, formula and per-link detail. */
    private static void performance(MTESteamMineralLogisticsCluster machine, LogisticsChain chain, int tier, Object[] v) {
        // The tier is clamped into the time-factor table, so a negative tier uses entry 0.
        int t = Math.max(0, Math.min(ClusterParams.TIER_TIME_FACTOR.length - 1, tier));
        int speed = 0, parallel = 0, saver = 0;
        // Only live boosters add to the speed, parallel and steam-saver totals.
        for (MTEBasicAmplifierUnit booster : machine.getTopology().getBoosters()) {
            if (!live(booster)) continue;
            int value = booster.getBoosterType().getBoosterValue(booster.getUnitStructureTier());
            switch (booster.getBoosterType()) {
                case SPEED -> speed += value;
                case PARALLEL -> parallel += value;
                case STEAM_SAVER -> saver += value;
                default -> {}
            }
        }
        // Lanes are the tier's base parallel plus the parallel bonus.
        int lanes = ClusterParams.TIER_PARALLEL[Math.min(t, ClusterParams.TIER_PARALLEL.length - 1)] + parallel;
        double seconds = 0;
        int steam = 0;
        StringBuilder detail = new StringBuilder();
        for (ChainLink link : chain.getLinks()) {
            if (link == null) continue;
            // At least one provider is assumed, so the division below never divides by zero.
            int units = Math.max(1, machine.providerCount(link));
            // A 10 s link at factor 1.0 with 2 providers and a speed bonus of 25 takes 10 × 1.0 /
            // 2 × 100 / 125 = 4 s.
            double step = link.getBaseSecondsPrecise() * ClusterParams.TIER_TIME_FACTOR[t] / units * 100.0 / (100 + speed);
            seconds += step;
            steam += link.getBaseSteamLps();
            // The step is stored in hundredths of a second, so 4 s appears as 400.
            join(detail, link.ordinal() + ":" + Math.round(step * 100) + ":" + units + ":" + link.getBaseSteamLps());
        }
        // The saver is capped and integer division rounds down: 150 L/s with a 20 saver gives 150
        // × 80 / 100 = 120.
        int steamAfter = steam * (100 - Math.min(ClusterParams.STEAM_SAVER_CAP, saver)) / 100;
        // The round time is sent in hundredths of a second.
        v[19] = (int) Math.round(seconds * 100);
        v[20] = lanes;
        // Items per second times 100: 4 lanes over a 4 s round gives 100, and an empty chain gives
        // 0.
        v[21] = seconds <= 0 ? 0 : (int) Math.round(lanes / seconds * 100);
        v[22] = steamAfter;
        // A stack of 64 takes ceil(64 / lanes) rounds: with 4 lanes that is 16 rounds times the
        // round time, in hundredths.
        v[23] = (int) Math.round(seconds * Math.ceil(64.0 / lanes) * 100);
        // The T line multiplies the speed back out to show the time before speed; Locale.ROOT
        // keeps the decimal point a dot whatever the server locale.
        v[24] = String.format(Locale.ROOT, "T = %.2f s × %.2f ÷ (1 + %d%%)\nP = %d + %d\nS = %d L/s × (1 - %d%%)",
            seconds * (100 + speed) / 100.0, ClusterParams.TIER_TIME_FACTOR[t], speed,
            lanes - parallel, parallel, steam, Math.min(ClusterParams.STEAM_SAVER_CAP, saver));
        v[29] = detail.toString();
    }

    private static boolean live(MTEBasicAmplifierUnit booster) {
        // A booster counts only when it is attached, formed, at a tier valid for connection, and
        // did not fail its last batch precheck.
        return booster.getCluster() != null && booster.isUnitStructureFormed() && booster.isTierValidForConnection()
            && !booster.isLastBatchPrecheckFailed();
    }

    /** Keys 25-28: each booster's kind, tier, segment and flags; its fluid and state; the summary; its price. */
    private static void boosters(MTESteamMineralLogisticsCluster machine, ClusterTopology topology, Object[] v) {
        StringBuilder struct = new StringBuilder(), live = new StringBuilder(), cost = new StringBuilder();
        int[] sum = new int[8];
        double speed = 0, lanes = 0;
        // A negative structure tier is treated as tier 0 for the lane lookup.
        int tier = Math.max(0, machine.getStructureTierIndex());
        for (MTEBasicAmplifierUnit booster : topology.getBoosters()) {
            ClusterParams.BoosterType type = booster.getBoosterType();
            // The flags are 1 for attached to a cluster and 2 for formed.
            int flags = (booster.getCluster() != null ? 1 : 0) | (booster.isUnitStructureFormed() ? 2 : 0);
            join(struct, type.ordinal() + ":" + booster.getUnitStructureTier() + ":" + booster.getSegmentIndex() + ":" + flags);
            boolean active = live(booster);
            join(live, booster.storedBoosterFluid() + ":" + (active ? 1 : 0));
            join(cost, String.valueOf(type.getCostTenthsPerRound(Math.max(0, booster.getUnitStructureTier()))));
            if (active) {
                // Active boosters add their value in the slot of their type ordinal; slot 6 counts
                // active boosters and slot 7 counts those that failed the precheck.
                sum[type.ordinal()] += type.getBoosterValue(booster.getUnitStructureTier());
                sum[6]++;
            } else if (booster.isLastBatchPrecheckFailed()) {
                sum[7]++;
            }
        }
        speed = sum[0];
        lanes = ClusterParams.TIER_PARALLEL[Math.min(tier, ClusterParams.TIER_PARALLEL.length - 1)];
        // Slot 0 is read as the speed total and slot 1 as the parallel total: a speed of 25 with 4
        // base lanes and 2 extra gives round(100 × 1.25 × 6 / 4) = 188.
        sum[5] = (int) Math.round(100 * (1 + speed / 100.0) * (lanes + sum[1]) / lanes);
        StringBuilder summary = new StringBuilder();
        // The summary is the eight slots as comma-separated numbers.
        for (int value : sum) join(summary, String.valueOf(value));
        v[25] = struct.toString();
        v[26] = live.toString();
        v[27] = summary.toString();
        v[28] = cost.toString();
    }

    /** Key 30: "in|out|bonus", each up to 64 "id:meta:count" entries. */
    private static String stats(MTESteamMineralLogisticsCluster machine) {
        StringBuilder out = new StringBuilder();
        // Ledgers are separated by '|' and entries by commas; each entry is the numeric item id,
        // the damage and the count.
        List<Map<GTUtility.ItemId, Long>> ledgers = machine.getStatistics();
        for (int i = 0; i < ledgers.size(); i++) {
            if (i > 0) out.append('|');
            StringBuilder ledger = new StringBuilder();
            for (Map.Entry<GTUtility.ItemId, Long> entry : ledgers.get(i).entrySet()) {
                join(ledger, Item.func_150891_b(entry.getKey().item()) + ":" + entry.getKey().metaData() + ":" + entry.getValue());
            }
            out.append(ledger);
        }
        return out.toString();
    }
}
