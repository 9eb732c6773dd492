/*
 * Holds one journal entry's tab, id, paragraph count and record mask, builds its translation keys,
 * and decides whether a player's progress bits confirm its record.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

/**
 * One journal entry. Its keys hang off "lore.entry.<tab>.<id>": ".title", ".p1" onwards for the
 * paragraphs and ".record" for the record paragraph.
 */
public final class JournalEntry {

    public static final String GIANT_TREE = "giant_tree";

    public final String id;
    public final String key;
    public final JournalTab tab;
    public final int paragraphs;
    /** The progress bits that confirm the entry's record; 0 means it has no record. */
    public final int recordMask;

    JournalEntry(JournalTab tab, String id, int paragraphs, int recordMask) {
        this.tab = tab;
        this.id = id;
        this.key = "lore.entry." + tab.id + "." + id;
        this.paragraphs = paragraphs;
        this.recordMask = recordMask;
    }

    public boolean isGiantTree() {
        return tab == JournalTab.STRUCTURES && GIANT_TREE.equals(id);
    }

    /** Confirmed once every bit of the mask is set in the player's progress. */
    public boolean recordConfirmed(int progress) {
        // With mask 1 << 27, progress (1 << 27) | 1 gives true and progress 1 gives false. A zero
        // mask is false for any progress, so an entry without a record never shows one.
        return recordMask != 0 && (progress & recordMask) == recordMask;
    }

    public String paragraphKey(int index) {
        // Indexes start at 0, so paragraphKey(2) appends .p3 to the key.
        return key + ".p" + (index + 1);
    }

    public String titleKey() {
        return key + ".title";
    }
}
