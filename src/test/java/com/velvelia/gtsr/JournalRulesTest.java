/*
 * Checks which paragraph keys the journal model yields for an entry, given the king flag and the
 * progress, entries and battles bit masks it is built from. Every case goes through at(), which
 * builds a model, selects the structures tab and then the entry. The cases cover a scene that
 * stays locked, an unlocked scene whose endings are still pending, and the giant tree's appendix,
 * which only the king flag opens.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityJournalScreen;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalCatalog;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalEntry;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalTab;

/** What the journal shows of an entry: locked scenes, pending endings, records and the giant tree's appendix. */
class JournalRulesTest {
    /**
     * The tab is selected before the entry, and every case goes through this structures-tab path,
     * the giant tree and the altar included.
     */
    static ProsperityJournalScreen.Model at(String id, boolean king, int progress, int entries, int battles) {
        ProsperityJournalScreen.Model journal = new ProsperityJournalScreen.Model(king, progress, entries, battles);
        journal.selectTab(JournalTab.STRUCTURES);
        journal.selectEntry(id);
        return journal;
    }

    @Test
    void everyTabHasEntriesAndRuinsKeepTheirSceneBits() {
        for (JournalTab tab : JournalTab.values()) assertFalse(JournalCatalog.entries(tab).isEmpty());
        List<JournalEntry> structures = JournalCatalog.entries(JournalTab.STRUCTURES);
        // The structures list begins with the ruin sites in RuinSite.NAMES order, so index i of
        // one matches index i of the other; the cases below set an entry's bit at that same index.
        for (int i = 0; i < RuinSite.NAMES.length; i++) assertEquals(RuinSite.NAMES[i], structures.get(i).id);
    }

    @Test
    void scenesUnlockByTheirBitOrRecordAndShowTheirEndingOnceTheBattleEnded() {
        int archive = RuinSite.FIRST_CACHE + 1;
        // Progress bits alone leave the archive locked: with the entries mask at 0, the only key
        // is the story-locked one.
        assertEquals(List.of("gtsr.scene.story_locked"), at("archive", false, 1 << 27, 0, 0).paragraphKeys());
        // With the archive's own bit set in both entries and battles, its three paragraphs show,
        // followed by a pending record key.
        assertEquals(List.of("lore.entry.structures.archive.p1", "lore.entry.structures.archive.p2",
                "lore.entry.structures.archive.p3", "lore.record.pending"),
                at("archive", false, 0, 1 << archive, 1 << archive).paragraphKeys());
        // site_0 sits at index 0, so entries 1 (bit 0) unlocks it; with battles at 0, its one
        // paragraph is followed by two pending ending keys.
        assertEquals(List.of("lore.entry.structures.site_0.p1", "lore.ruin.ending.pending", "lore.ruin.ending.pending"),
                at("site_0", false, 0, 1, 0).paragraphKeys());
    }

    @Test
    void theGiantTreeNeedsItsSceneAndItsAppendixTheKing() {
        // An entries mask of 1 << 29 leaves the giant tree locked, while 1 << 30 on the next line
        // opens its scene.
        assertEquals(List.of("gtsr.scene.story_locked"), at(JournalEntry.GIANT_TREE, false, 0, 1 << 29, 0).paragraphKeys());
        ProsperityJournalScreen.Model tree = at(JournalEntry.GIANT_TREE, false, 0, 1 << 30, 0);
        // The scene is open but the king flag is false, so the appendix shows only the locked
        // body.
        tree.toggleAppendix();
        assertEquals(List.of("lore.locked.body"), tree.paragraphKeys());
        // permissions() updates the same model in place; with king true, the appendix lists the
        // three king epilogue paragraphs.
        tree.permissions(true, 0, 1 << 30, 0);
        assertEquals(List.of("lore.entry.chapters.king_epilogue.p1", "lore.entry.chapters.king_epilogue.p2",
                "lore.entry.chapters.king_epilogue.p3"), tree.paragraphKeys());
        ProsperityJournalScreen.Model altar = at("spacetime_altar", false, 0, 0, 0);
        altar.toggleAppendix();
        // On an entry without an appendix, toggling leaves appendix() false.
        assertFalse(altar.appendix());
    }
}
