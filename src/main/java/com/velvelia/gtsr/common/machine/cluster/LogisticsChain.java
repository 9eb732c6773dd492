/*
 * An ordered, mutable list of ChainLink with a peak index. It is built by append or from saved
 * ordinals, and isValidStructure checks it by running ClusterChainFSM over the links. It is
 * written back as ordinals, with a null link standing for an unknown ordinal and round-tripping as
 * -1.
 */
package com.velvelia.gtsr.common.machine.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The links a logistics unit runs its batches through, in order, with the peak step where the
 * amplifiers' output gains apply.
 */
public final class LogisticsChain {

    /**
     * Only isValidStructure enforces this limit; append and fromOrdinalArray accept any length.
     */
    public static final int MAX_LINKS = 16;

    private final List<ChainLink> links = new ArrayList<>();
    private int peak;

    public LogisticsChain() {}

    /** A chain of these link ordinals; out-of-range ordinals give an invalid chain. */
    public static LogisticsChain fromOrdinalArray(int[] ordinals) {
        LogisticsChain chain = new LogisticsChain();
        ChainLink[] all = ChainLink.values();
        // Unknown ordinals stay in the list as nulls, so the chain keeps its length and the FSM
        // turns it INVALID.
        for (int ordinal : ordinals) chain.links.add(ordinal >= 0 && ordinal < all.length ? all[ordinal] : null);
        return chain;
    }

    public LogisticsChain append(ChainLink link) {
        links.add(link);
        return this;
    }

    public List<ChainLink> getLinks() {
        return Collections.unmodifiableList(links);
    }

    public int size() {
        return links.size();
    }

    public int getPeak() {
        return peak;
    }

    /** The peak is kept inside the chain. */
    public LogisticsChain setPeak(int peak) {
        // Call this after the links are in place. A peak of 9 on a 4-link chain becomes 3, and on
        // an empty chain min(9, -1) = -1 then clamps back up to 0.
        this.peak = Math.max(0, Math.min(peak, links.size() - 1));
        return this;
    }

    /** One to 16 links, each taking the form the previous one left. */
    public boolean isValidStructure() {
        // For example, [CRUSH, FURNACE] goes INPUT → CRUSHED → INGOT and is valid. [FURNACE,
        // FURNACE] ends INVALID, and an empty chain is rejected before the FSM runs.
        if (links.isEmpty() || links.size() > MAX_LINKS) return false;
        ClusterChainFSM.Form form = ClusterChainFSM.start();
        for (ChainLink link : links) form = ClusterChainFSM.next(form, link);
        return ClusterChainFSM.isEnd(form);
    }

    /** Comma-separated ordinals, as the terminal reads a chain. */
    public String toOrdinalString() {
        StringBuilder out = new StringBuilder();
        for (ChainLink link : links) {
            if (out.length() > 0) out.append(',');
            out.append(link == null ? -1 : link.ordinal());
        }
        return out.toString();
    }

    public int[] toOrdinalArray() {
        int[] out = new int[links.size()];
        for (int i = 0; i < out.length; i++) out[i] = links.get(i) == null ? -1 : links.get(i).ordinal();
        return out;
    }
}
