/*
 * Lists the story chapters with their paragraph counts, and builds their translation keys under
 * the chapters tab.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

/**
 * The story chapters. The king's epilogue is read only through the giant tree's appendix, so the
 * chapters tab lists the others.
 */
public enum JournalChapter {

    PROLOGUE("prologue", 3),
    KING_EPILOGUE("king_epilogue", 3);

    public final String id;
    public final int paragraphs;

    JournalChapter(String id, int paragraphs) {
        this.id = id;
        this.paragraphs = paragraphs;
    }

    public String paragraphKey(int index) {
        // Indexes start at 0, so paragraphKey(0) for the prologue is
        // lore.entry.chapters.prologue.p1, the same key a chapters JournalEntry builds.
        return "lore.entry." + JournalTab.CHAPTERS.id + "." + id + ".p" + (index + 1);
    }

    public String titleKey() {
        return "lore.entry." + JournalTab.CHAPTERS.id + "." + id + ".title";
    }
}
