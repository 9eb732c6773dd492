/*
 * Builds the fixed journal contents once, in a static block, as one unmodifiable list per tab, and
 * serves them by tab. Chapters come from JournalChapter, structures from RuinSite.NAMES plus two
 * named extras, relics from LoreRegistry.RELIC_IDS plus the oath fragment, and creatures from a
 * fixed list. Every entry outside the chapters gets three paragraphs.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The journal's entries by tab, each tab holding at least one. Structures are the ruins of
 * RuinSite.NAMES (in that order), the giant tree and the spacetime altar; the three cache ruins
 * (mire, archive, rail, story events 8 to 10) confirm their record with the cache visits 27 to 29
 * that their unsealed chests record.
 */
public final class JournalCatalog {

    private static final int PARAGRAPHS = 3;
    private static final Map<JournalTab, List<JournalEntry>> ENTRIES = new EnumMap<>(JournalTab.class);

    static {
        List<JournalEntry> chapters = new ArrayList<>();
        for (JournalChapter chapter : JournalChapter.values()) {
            // Skipping KING_EPILOGUE leaves PROLOGUE as the only chapter entry.
            if (chapter != JournalChapter.KING_EPILOGUE)
                chapters.add(new JournalEntry(JournalTab.CHAPTERS, chapter.id, chapter.paragraphs, 0));
        }
        List<JournalEntry> structures = new ArrayList<>();
        for (int i = 0; i < RuinSite.NAMES.length; i++) {
            // Only indexes 8 to 10 get a record: mire (i = 8) needs 1 << 27, archive 1 << 28 and
            // rail 1 << 29. Every other ruin gets 0, which JournalEntry treats as no record.
            int record = i >= RuinSite.FIRST_CACHE && i < RuinSite.FIRST_CACHE + 3
                ? 1 << (27 + i - RuinSite.FIRST_CACHE) : 0;
            structures.add(new JournalEntry(JournalTab.STRUCTURES, RuinSite.NAMES[i], PARAGRAPHS, record));
        }
        // These two come after the ruins, so the tab holds the 11 ruins first, then the giant
        // tree, then the altar.
        structures.add(new JournalEntry(JournalTab.STRUCTURES, JournalEntry.GIANT_TREE, PARAGRAPHS, 0));
        structures.add(new JournalEntry(JournalTab.STRUCTURES, "spacetime_altar", PARAGRAPHS, 0));
        List<JournalEntry> relics = new ArrayList<>();
        for (String relic : LoreRegistry.RELIC_IDS)
            relics.add(new JournalEntry(JournalTab.RELICS, relic, PARAGRAPHS, 0));
        relics.add(new JournalEntry(JournalTab.RELICS, "oath_fragment", PARAGRAPHS, 0));
        List<JournalEntry> creatures = new ArrayList<>();
        for (String creature : new String[] {"slag_ridge_hunter", "old_echo", "gear_pigeon", "steam_firefly"})
            creatures.add(new JournalEntry(JournalTab.CREATURES, creature, PARAGRAPHS, 0));
        // All four tabs are filled here, so entries never returns null for a JournalTab.
        ENTRIES.put(JournalTab.CHAPTERS, Collections.unmodifiableList(chapters));
        ENTRIES.put(JournalTab.STRUCTURES, Collections.unmodifiableList(structures));
        ENTRIES.put(JournalTab.RELICS, Collections.unmodifiableList(relics));
        ENTRIES.put(JournalTab.CREATURES, Collections.unmodifiableList(creatures));
    }

    private JournalCatalog() {}

    public static List<JournalEntry> entries(JournalTab tab) {
        return ENTRIES.get(tab);
    }
}
