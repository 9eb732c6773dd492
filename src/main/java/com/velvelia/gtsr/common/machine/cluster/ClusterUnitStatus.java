/*
 * Pairs each unit status with a 0xRRGGBB colour for the terminal and a translation key built from
 * its lowercased name, so WORKING gives "gtsr.cluster.status.working".
 */
package com.velvelia.gtsr.common.machine.cluster;

import java.util.Locale;

/**
 * What a cluster unit is doing, as the terminal colours its pad.
 */
public enum ClusterUnitStatus {
    /** Unformed, unlinked or switched off. */
    OFFLINE(0x6E6E6E),
    /** Ready, with nothing to do. */
    IDLE(0xB8BEC8),
    /** Taking part in a running batch. */
    WORKING(0x4CE08A),
    /** Waiting for the cluster to preheat. */
    PREHEATING(0xF0A028),
    /** Short of steam, lubricant, power or its fluid. */
    STARVED(0xF05A5A),
    /** Its outputs have no room. */
    BLOCKED(0xC878F0);

    private final int colorRgb;

    ClusterUnitStatus(int colorRgb) {
        this.colorRgb = colorRgb;
    }

    public int getColorRgb() {
        return colorRgb;
    }

    public String getLangKey() {
        return "gtsr.cluster.status." + name().toLowerCase(Locale.ROOT);
    }
}
