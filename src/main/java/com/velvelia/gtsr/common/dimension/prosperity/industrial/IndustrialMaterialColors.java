/*
 * Maps each industrial material id from the ledger to a fixed ARGB colour, and throws when a
 * ledger material has none.
 */
package com.velvelia.gtsr.common.dimension.prosperity.industrial;

import java.util.Map;

/** The colour of each industrial material, by ledger id. */
public final class IndustrialMaterialColors {

    private static final Map<String, Integer> ARGB = Map.of(
        "slag", 0xFF6B625A,
        "flue_gas", 0xFF9C8F7E,
        "brine", 0xFF5E8C8A);

    private IndustrialMaterialColors() {}

    /** Every ledger material needs a colour before any material is built. */
    public static void verifyCoverage(IndustrialRecipeLedger ledger) {
        for (IndustrialRecipeLedger.MaterialDefinition definition : ledger.materials) {
            // The first uncovered id throws, so a new ledger material needs an entry in ARGB
            // before startup gets past this check.
            if (!ARGB.containsKey(definition.id)) {
                throw new IllegalStateException("Missing industrial material colour: " + definition.id);
            }
        }
    }

    public static int getARGB(String id) {
        Integer color = ARGB.get(id);
        // An unknown id throws instead of falling back to a default colour.
        if (color == null) throw new IllegalStateException("Missing industrial material colour: " + id);
        return color;
    }
}
