/*
 * Lists the critical machine tiers; each stores two indices into GregTech's voltage table, one for
 * recipe power and one for construction power, and converts them to EU/t on request.
 */
package com.velvelia.gtsr.common.critical;

import gregtech.api.enums.GTValues;

/**
 * Critical machine tiers. T3 machines run their recipes at MAX voltage and are built at UHV.
 */
public enum CriticalTier {

    T3(14, 9);

    private final int recipeTier;
    private final int constructionTier;

    CriticalTier(int recipeTier, int constructionTier) {
        this.recipeTier = recipeTier;
        this.constructionTier = constructionTier;
    }

    /** Ids outside the range fall back to the first tier. */
    public static CriticalTier byId(int id) {
        CriticalTier[] tiers = values();
        // With only T3 defined, byId(-1) and byId(5) both give T3, so a bad saved id never throws.
        return id < 0 || id >= tiers.length ? tiers[0] : tiers[id];
    }

    public long recipeVoltage() {
        return GTValues.V[recipeTier];
    }

    /** EU per tick a construction step draws. */
    public long constructionVoltage() {
        return GTValues.V[constructionTier];
    }
}
