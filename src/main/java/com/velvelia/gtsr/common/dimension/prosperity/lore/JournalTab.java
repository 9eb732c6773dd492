/*
 * Names the four journal tabs. Their ids feed the entry keys and tab title keys such as
 * lore.tab.relics.title.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

/** The journal's tabs, in the order keys 1 to 4 pick them. */
public enum JournalTab {

    CHAPTERS("chapters"),
    STRUCTURES("structures"),
    RELICS("relics"),
    CREATURES("creatures");

    public final String id;

    JournalTab(String id) {
        this.id = id;
    }

    public String titleKey() {
        return "lore.tab." + id + ".title";
    }
}
