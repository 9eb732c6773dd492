/*
 * Keeps its own copy of the unlock flag and the three counts, and pushes all four into the model
 * whenever one changes, so the model always receives a full set. Keys change the model's tab and
 * entry or the local page index. Drawing reads the model again every frame, so changes show on the
 * next frame.
 */
package com.velvelia.gtsr.client.lore;

import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityJournalScreen;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalCatalog;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalEntry;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalTab;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;

/**
 * The legacy journal (storyScreens off): the journal model of the ModularUI2 screen drawn as plain
 * text. Keys as there: left and right turn the page, up and down change the entry, 1 to 4 the tab;
 * it closes when the world changes.
 */
@SideOnly(Side.CLIENT)
public final class GuiProsperityJournal extends GuiScreen {

    private final ProsperityJournalScreen.Model model;
    /**
     * Copies of what the model was given, kept so each setter can send the full set again.
     */
    private boolean kingUnlocked;
    private int progress, sceneEntries, sceneBattles;
    /** The first paragraph on the page. */
    private int page;
    private WorldClient world;

    public GuiProsperityJournal(boolean king, int progress, int entries, int battles) {
        this.kingUnlocked = king;
        this.progress = progress;
        this.sceneEntries = entries;
        this.sceneBattles = battles;
        this.model = new ProsperityJournalScreen.Model(king, progress, entries, battles);
    }

    public void setKingUnlocked(boolean king) {
        kingUnlocked = king;
        apply();
    }

    public void setProgress(int value) {
        progress = value;
        apply();
    }

    public void setSceneEntries(int value) {
        sceneEntries = value;
        apply();
    }

    public void setSceneBattles(int value) {
        sceneBattles = value;
        apply();
    }

    private void apply() {
        model.permissions(kingUnlocked, progress, sceneEntries, sceneBattles);
    }

    @Override
    public void func_73866_w_() {
        // Only the first call records the world; later calls keep it.
        if (world == null) world = field_146297_k.field_71441_e;
    }

    @Override
    public void func_73876_c() {
        // Closes the screen when the current world is not the recorded one, or when field_71439_g
        // is null.
        if (field_146297_k.field_71441_e != world || field_146297_k.field_71439_g == null) field_146297_k.func_147108_a(null);
    }

    @Override
    public void func_73869_a(char typed, int keyCode) {
        List<String> paragraphs = model.paragraphKeys();
        if (keyCode == Keyboard.KEY_LEFT || keyCode == Keyboard.KEY_RIGHT) {
            // The page stays within the paragraph list. Example: with 3 paragraphs, pressing right
            // on page 2 stays on 2; with none, the page is 0.
            page = Math.max(0, Math.min(paragraphs.size() - 1, page + (keyCode == Keyboard.KEY_LEFT ? -1 : 1)));
        } else if (keyCode == Keyboard.KEY_UP || keyCode == Keyboard.KEY_DOWN) {
            List<JournalEntry> entries = JournalCatalog.entries(model.tab());
            // indexOf gives -1 when the current entry is not in the tab's list; after clamping,
            // both up and down then pick the first entry.
            int index = entries.indexOf(model.currentEntry()) + (keyCode == Keyboard.KEY_UP ? -1 : 1);
            model.selectEntry(entries.get(Math.max(0, Math.min(entries.size() - 1, index))).id);
            // A new entry starts on its first paragraph.
            page = 0;
        } else if (typed >= '1' && typed <= '4') {
            // Typed 1 to 4 pick tabs by their declaration order.
            model.selectTab(JournalTab.values()[typed - '1']);
            page = 0;
        } else {
            // Any other key goes to the superclass.
            super.func_73869_a(typed, keyCode);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, StatCollector.func_74838_a("lore.book.title"), field_146294_l / 2, 10, 0xE5CAA0);
        func_73732_a(field_146289_q, StatCollector.func_74838_a(model.tab().titleKey()) + " \u00b7 "
            + StatCollector.func_74838_a(model.currentEntry().titleKey()), field_146294_l / 2, 24, 0xE2CBA0);
        List<String> paragraphs = model.paragraphKeys();
        int y = 42;
        // Paragraphs from page onward are drawn 12 pixels apart from y 42 until y reaches
        // field_146295_m less 12.
        for (int i = page; i < paragraphs.size() && y < field_146295_m - 12; i++, y += 12) {
            func_73731_b(field_146289_q, field_146289_q.func_78269_a(StatCollector.func_74838_a(paragraphs.get(i)),
                field_146294_l - 24), 12, y, 0xE0D3AF);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
