/*
 * A snapshot that cannot be changed after it is made. The constructor copies the slot list and
 * derives the unit, logistics and booster lists from it in slot order. Only a slot's bound unit
 * feeds those lists; a foreign unit appears in its slot snapshot alone. EMPTY is the snapshot with
 * no slots and no segments.
 */
package com.velvelia.gtsr.common.machine.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The cluster's pads as its last structure check found them: three per segment (work, booster,
 * logistics), each empty, holding a unit bound to this cluster, or holding a unit another cluster
 * already owns. Slot numbers are segment * 3 + pad.
 */
public final class ClusterTopology {

    /**
     * These pad numbers follow the PADS and PAD_SYMBOLS order in ClusterStructureDef.
     */
    public static final int PAD_WORK = 0, PAD_BOOSTER = 1, PAD_LOGISTICS = 2;
    public static final int MAX_SEGMENTS = 20;

    public static final class SlotSnapshot {
        public final int segment, pad;
        /** The unit bound to this cluster, or null. */
        public final MTEClusterUnitBase unit;
        /** A unit on the pad that is bound to another cluster, or of a kind the pad does not take. */
        public final MTEClusterUnitBase foreign;

        SlotSnapshot(int segment, int pad, MTEClusterUnitBase unit, MTEClusterUnitBase foreign) {
            this.segment = segment;
            this.pad = pad;
            this.unit = unit;
            this.foreign = foreign;
        }

        public int slot() {
            // For example, the booster pad of segment 2 is slot 2 * 3 + 1 = 7.
            return segment * 3 + pad;
        }
    }

    static final ClusterTopology EMPTY = new ClusterTopology(Collections.emptyList(), 0, 0);

    private final List<SlotSnapshot> slots;
    private final int segmentCount;
    private final int brokenSegment;
    private final List<MTEClusterUnitBase> units = new ArrayList<>();
    private final List<MTEBasicLogisticsUnit> logistics = new ArrayList<>();
    private final List<MTEBasicAmplifierUnit> boosters = new ArrayList<>();

    ClusterTopology(List<SlotSnapshot> slots, int segmentCount, int brokenSegment) {
        // The slot list is copied, so later changes to the caller's list do not reach the
        // snapshot.
        this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
        this.segmentCount = segmentCount;
        this.brokenSegment = brokenSegment;
        for (SlotSnapshot slot : this.slots) {
            if (slot.unit == null) continue;
            units.add(slot.unit);
            if (slot.unit instanceof MTEBasicLogisticsUnit unit) logistics.add(unit);
            if (slot.unit instanceof MTEBasicAmplifierUnit unit) boosters.add(unit);
        }
    }

    public Iterable<SlotSnapshot> getSlots() {
        return slots;
    }

    /** Formed segments: the base and its whole extensions. */
    public int getSegmentCount() {
        return segmentCount;
    }

    /** The first extension that holds blocks but does not check, counted from 1; 0 when none. */
    public int getBrokenSegment() {
        return brokenSegment;
    }

    public Collection<MTEClusterUnitBase> getUnits() {
        return Collections.unmodifiableList(units);
    }

    public List<MTEBasicLogisticsUnit> getLogisticsUnits() {
        return Collections.unmodifiableList(logistics);
    }

    public List<MTEBasicAmplifierUnit> getBoosters() {
        return Collections.unmodifiableList(boosters);
    }

    /** The slot a unit sits on, or null. */
    public SlotSnapshot slotOf(MTEClusterUnitBase unit) {
        // The search compares by identity and scans at most 60 slots (20 segments × 3 pads).
        for (SlotSnapshot slot : slots) if (slot.unit == unit) return slot;
        return null;
    }
}
