/*
 * Works out what form an item reaches after a sequence of chain links, one link at a time. Callers
 * start from start(), fold next() over each link in order, and ask isEnd() whether the final form
 * may close a chain; LogisticsChain.isValidStructure does exactly this. The class holds no state,
 * so every answer depends only on the form and the link passed in. formLangKey turns a form into a
 * translation key.
 */
package com.velvelia.gtsr.common.machine.cluster;

import java.util.Locale;

/**
 * The form an item takes through a chain. A chain starts from {@link Form#INPUT}, any ore-family
 * item, and each link moves it on; a link that cannot take the form leads to {@link Form#INVALID},
 * which no later link leaves.
 */
public final class ClusterChainFSM {

    public enum Form {
        INPUT, CRUSHED, PURIFIED, CENTRIFUGED, DUST_IMPURE, DUST_PURE, DUST, GEM, INGOT, INVALID
    }

    private ClusterChainFSM() {}

    public static Form start() {
        return Form.INPUT;
    }

    public static Form next(Form form, ChainLink link) {
        // A null link, which stands for an unknown ordinal in a loaded chain, and INVALID both
        // lead to INVALID, so one bad link fails the whole chain.
        if (form == null || form == Form.INVALID || link == null) return Form.INVALID;
        return switch (link) {
            // Crushing steps a form one stage finer, for example INPUT → CRUSHED → DUST_IMPURE.
            // DUST, GEM and INGOT cannot be crushed again.
            case CRUSH, HAMMER -> switch (form) {
                case INPUT -> Form.CRUSHED;
                case CRUSHED -> Form.DUST_IMPURE;
                case PURIFIED -> Form.DUST_PURE;
                case CENTRIFUGED -> Form.DUST;
                default -> Form.INVALID;
            };
            case ORE_WASH, CHEM_BATH -> form == Form.INPUT || form == Form.CRUSHED ? Form.PURIFIED : Form.INVALID;
            case SIMPLE_WASH -> switch (form) {
                case INPUT, CRUSHED -> Form.PURIFIED;
                case DUST_IMPURE, DUST_PURE -> Form.DUST;
                default -> Form.INVALID;
            };
            case THERMOCENTRIFUGE -> form == Form.INPUT || form == Form.CRUSHED || form == Form.PURIFIED
                ? Form.CENTRIFUGED : Form.INVALID;
            case CENTRIFUGE -> form == Form.INPUT || form == Form.DUST_IMPURE || form == Form.DUST_PURE
                ? Form.DUST : Form.INVALID;
            case SIFTER -> form == Form.INPUT || form == Form.PURIFIED ? Form.GEM : Form.INVALID;
            case MAGNETIC_SEPARATOR -> form == Form.INPUT || form == Form.DUST_PURE ? Form.DUST : Form.INVALID;
            // FURNACE accepts every form except INGOT. INPUT → FURNACE reaches INGOT, but FURNACE,
            // FURNACE ends INVALID.
            case FURNACE -> form == Form.INGOT ? Form.INVALID : Form.INGOT;
        };
    }

    /** Whether a chain may end in this form: any form a link reached. */
    public static boolean isEnd(Form form) {
        return form != Form.INPUT && form != Form.INVALID;
    }

    public static String formLangKey(Form form) {
        // A null form maps to the INVALID key rather than throwing.
        return "gtsr.cluster.form." + (form == null ? Form.INVALID : form).name().toLowerCase(Locale.ROOT);
    }
}
