/*
 * A non-pausing journal screen whose Model holds the unlock state, the current tab, the selection
 * for each tab and the list widgets it builds. The constructor calls buildPanel, which creates the
 * lists; until then the refresh methods return without effect. Server snapshots arrive through
 * open, which builds a new screen, or through receive, which updates the model in place. Tab
 * buttons, directory rows and keys change the tab or the entry, and each onUpdate tick either
 * closes the screen or runs restoreScroll, which applies scroll positions deferred until the
 * rebuilt lists have been laid out.
 */
package com.velvelia.gtsr.client.gui.mui2.lore;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.ClientGUI;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalCatalog;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalChapter;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalEntry;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalTab;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreNetwork;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;

@SideOnly(Side.CLIENT)
public final class ProsperityJournalScreen extends ModularScreen {

    public static final String PANEL = "prosperity_journal";
    private final Model model;
    private final WorldClient world;

    public static final class Model {
        private boolean kingUnlocked, appendix;
        private int progress, sceneEntries, sceneBattles;
        private JournalTab tab = JournalTab.CHAPTERS;
        /**
         * One selected index per tab, indexed by ordinal and starting at 0. Switching tabs returns
         * to the entry last chosen in that tab.
         */
        private final int[] selections = new int[JournalTab.values().length];
        private ListWidget<IWidget, ?> directory, body;
        private ButtonWidget<?> appendixButton;
        /**
         * A restoreBodyScroll of -1 means no body restore is pending. The two counters count
         * onUpdate calls to wait before scrolling.
         */
        private int restoreBodyScroll = -1, restoreAfterUpdates, directorySelectionUpdates;

        public Model(boolean kingUnlocked, int progress, int entries, int battles) {
            this.kingUnlocked = kingUnlocked;
            this.progress = progress;
            this.sceneEntries = entries;
            this.sceneBattles = battles;
        }

        public JournalTab tab() { return tab; }

        public boolean appendix() { return appendix; }

        /**
         * Assumes the current tab's catalogue is not empty and the stored index is in range;
         * otherwise get throws.
         */
        public JournalEntry currentEntry() {
            return JournalCatalog.entries(tab).get(selections[tab.ordinal()]);
        }

        /**
         * An unchanged snapshot returns early, so the body is not rebuilt and thrown back to the
         * top. Otherwise the old scroll is saved before rebuilding and queued afterwards, because
         * refreshBody clears any pending restore. It is applied on the second update, once the new
         * paragraphs have been laid out.
         */
        public void permissions(boolean king, int currentProgress, int entries, int battles) {
            if (kingUnlocked == king && progress == currentProgress
                    && sceneEntries == entries && sceneBattles == battles) return;
            kingUnlocked = king;
            progress = currentProgress;
            sceneEntries = entries;
            sceneBattles = battles;
            int scroll = body == null ? 0 : body.getScrollY();
            refreshBody();
            restoreBodyScroll = scroll;
            restoreAfterUpdates = 2;
        }

        /**
         * Keeps that tab's stored selection and only scrolls the directory to it two updates
         * later, after the rebuilt rows have sizes.
         */
        public void selectTab(JournalTab next) {
            tab = next;
            appendix = false;
            refreshDirectory();
            refreshBody();
            directorySelectionUpdates = 2;
        }

        /**
         * Selects the first entry with a matching id in the current tab. An unknown id changes
         * nothing.
         */
        public void selectEntry(String id) {
            List<JournalEntry> entries = JournalCatalog.entries(tab);
            for (int i = 0; i < entries.size(); i++) if (entries.get(i).id.equals(id)) {
                selections[tab.ordinal()] = i;
                appendix = false;
                refreshBody();
                directorySelectionUpdates = 2;
                return;
            }
        }

        public List<String> paragraphKeys() {
            List<String> result = new ArrayList<>();
            JournalEntry entry = currentEntry();
            // Entries outside the giant tree and the structures tab always count as realised and
            // ended.
            boolean realised = true, ruinEnded = true;
            // The giant tree is realised by bit 0x40000000 of sceneEntries or by the king unlock.
            if (entry.isGiantTree()) realised = (sceneEntries & 0x40000000) != 0
                    || kingUnlocked;
            else if (entry.tab == JournalTab.STRUCTURES) for (int i = 0; i < RuinSite.NAMES.length; i++) {
                if (entry.id.equals(RuinSite.NAMES[i])) {
                    realised = (sceneEntries & (1 << i)) != 0 || entry.recordConfirmed(progress);
                    ruinEnded = (sceneBattles & (1 << i)) != 0;
                }
            }
            // An unrealised entry yields only the locked key, with no record lines.
            if (!realised) result.add("gtsr.scene.story_locked");
            else if (appendix && entry.isGiantTree()) {
                // The appendix on the giant tree shows every epilogue paragraph once the king is
                // unlocked, and a single locked key otherwise.
                if (kingUnlocked) for (int i = 0; i < JournalChapter.KING_EPILOGUE.paragraphs; i++)
                    result.add(JournalChapter.KING_EPILOGUE.paragraphKey(i));
                else result.add("lore.locked.body");
            } else {
                // For a structure whose battle bit is clear, every paragraph after the first
                // becomes the pending key: three paragraphs give the first key, pending, pending.
                for (int i = 0; i < entry.paragraphs; i++)
                    result.add(entry.tab == JournalTab.STRUCTURES && i > 0 && !ruinEnded
                            ? "lore.ruin.ending.pending" : entry.paragraphKey(i));
                // Entries with a record mask add a status line, plus the entry's record paragraph
                // once it is confirmed.
                if (entry.recordMask != 0) {
                    result.add(entry.recordConfirmed(progress)
                            ? "lore.record.confirmed" : "lore.record.pending");
                    if (entry.recordConfirmed(progress)) result.add(entry.key + ".record");
                }
            }
            return result;
        }

        /**
         * Only giant-tree entries toggle, and rebuilding sends the body back to the top.
         */
        public void toggleAppendix() {
            if (!currentEntry().isGiantTree()) return;
            appendix = !appendix;
            refreshBody();
        }

        private String titleKey() {
            return appendix && currentEntry().isGiantTree()
                    ? (kingUnlocked ? JournalChapter.KING_EPILOGUE.titleKey() : "lore.locked.title")
                    : currentEntry().titleKey();
        }

        /**
         * The fixed 490x300 size is shrunk later by onResize. The body height is the article
         * height minus 24: the 20 px title row plus 4 px of child padding. Tab buttons read as
         * selected while their tab is current, and clicking the current tab does nothing. Both
         * refresh calls at the end fill the lists now that they exist.
         */
        public ModularPanel buildPanel() {
            ModularPanel panel = new ModularPanel(PANEL).size(490, 300)
                    .background(LoreUiStyle.JOURNAL_PANEL);
            directory = new ListWidget<>()
                    .name("journal.directory")
                    .width(112).heightRel(1f).scrollDirection(new VerticalScrollData());
            body = new ListWidget<>()
                    .name("journal.paragraphs")
                    .widthRel(1f).heightRelOffset(1f, -24)
                    .scrollDirection(new VerticalScrollData());
            Flow tabs = Flow.row().widthRel(1f).height(22).childPadding(3);
            for (JournalTab value : JournalTab.values()) {
                tabs.child(LoreWidgets.action(
                                LoreUiStyle.button(IKey.lang(value.titleKey()), () -> tab == value),
                                "journal.tab." + value.id, () -> {
                                    if (tab != value) selectTab(value);
                                }).expanded());
            }
            // The label key is read at draw time from the appendix state and kingUnlocked. When
            // locked the button still toggles, showing the locked title and body.
            appendixButton = LoreWidgets.button("journal.appendix", IKey.lang(() -> appendix
                    ? "lore.appendix.return" : (kingUnlocked ? "lore.appendix"
                    : "lore.appendix.locked")), this::toggleAppendix).width(86);
            Flow article = Flow.col().expanded().heightRel(1f)
                    .background(LoreUiStyle.JOURNAL_PAPER).childPadding(4)
                    .child(Flow.row().widthRel(1f).height(20)
                            .child(IKey.lang(this::titleKey).asWidget()
                                    .color(LoreUiStyle.JOURNAL_ARTICLE_TITLE).shadow(false).expanded())
                            .child(appendixButton))
                    .child(body);
            Flow footer = Flow.row().widthRel(1f).height(20).childPadding(5)
                    .child(LoreWidgets.button("journal.previous", "<", () -> LoreWidgets.scroll(body, -1))
                            .width(25))
                    .child(LoreWidgets.button("journal.close", "gui.done", LoreWidgets::close)
                            .expanded())
                    .child(LoreWidgets.button("journal.next", ">", () -> LoreWidgets.scroll(body, 1))
                            .width(25));
            panel.child(Flow.col().sizeRel(1f).padding(8).childPadding(5)
                    .child(IKey.lang("lore.book.title").asWidget().color(LoreUiStyle.JOURNAL_TITLE)
                            .shadow(false).widthRel(1f).height(18))
                    .child(tabs)
                    .child(Flow.row().widthRel(1f).expanded().childPadding(7)
                            .child(directory).child(article))
                    .child(footer));
            refreshDirectory();
            refreshBody();
            return panel;
        }

        /**
         * Rows are numbered from 1 and are 27 px high, a height that restoreScroll relies on to
         * locate the selected row. Each row's label and selected check read state live, so the
         * rows need no rebuild when the selection changes.
         */
        private void refreshDirectory() {
            if (directory == null) return;
            directory.removeAll();
            List<JournalEntry> entries = JournalCatalog.entries(tab);
            for (int index = 0; index < entries.size(); index++) {
                JournalEntry entry = entries.get(index);
                int number = index + 1;
                directory.child(LoreWidgets.action(
                                LoreUiStyle.forestEntry(IKey.dynamic(() -> number + " \u00b7 "
                                        + StatCollector.func_74838_a(entry.titleKey())),
                                        () -> currentEntry().id.equals(entry.id)),
                                "journal.entry." + entry.id, () -> selectEntry(entry.id))
                        .widthRel(1f).height(27)
                        .tooltipBuilder(tooltip -> tooltip.addLine(IKey.lang(entry.titleKey()))));
            }
        }

        /**
         * Cancels any pending body restore so an old offset is not applied to new content, then
         * scrolls to the top. appendixButton must already be set, which buildPanel does before
         * calling this, and it is enabled only for giant-tree entries.
         */
        private void refreshBody() {
            if (body == null) return;
            restoreBodyScroll = -1;
            LoreWidgets.paragraphs(body, paragraphKeys(), LoreUiStyle.JOURNAL_TEXT);
            body.getScrollData().scrollTo(body.getScrollArea(), 0);
            appendixButton.setEnabled(currentEntry().isGiantTree());
        }

        /**
         * Runs once per onUpdate. The directory step acts when its counter drops to zero; the
         * selected row's top is index times 27, so index 10 sits at 270. It scrolls only when that
         * row is not fully visible.
         */
        private void restoreScroll() {
            if (directorySelectionUpdates > 0 && --directorySelectionUpdates == 0) {
                int selected = selections[tab.ordinal()] * 27;
                if (selected < directory.getScrollY()
                        || selected + 27 > directory.getScrollY() + directory.getArea().height) {
                    directory.getScrollData().scrollTo(directory.getScrollArea(), selected);
                }
            }
            // The body restore counts down from 2 and applies on the second call.
            if (restoreBodyScroll < 0) return;
            if (--restoreAfterUpdates > 0) return;
            body.getScrollData().scrollTo(body.getScrollArea(), restoreBodyScroll);
            restoreBodyScroll = -1;
        }
    }

    /**
     * Builds the panel before super receives it. It stores the current WorldClient so onUpdate can
     * detect a change, and the screen does not pause the game.
     */
    public ProsperityJournalScreen(Model model) {
        super("gtsr", model.buildPanel());
        this.model = model;
        this.world = Minecraft.func_71410_x().field_71441_e;
        pausesGame(false);
    }

    public static void open(LoreNetwork.Snapshot snapshot) {
        Model model = new Model(snapshot.kingUnlocked, snapshot.progress,
                snapshot.sceneEntries, snapshot.sceneBattles);
        ClientGUI.open(new ProsperityJournalScreen(model));
    }

    public void receive(LoreNetwork.Snapshot snapshot) {
        model.permissions(snapshot.kingUnlocked, snapshot.progress,
                snapshot.sceneEntries, snapshot.sceneBattles);
    }

    public Model model() { return model; }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Closes when the captured world reference no longer matches, or when the other Minecraft
        // field checked here is null.
        if (Minecraft.func_71410_x().field_71441_e != world
                || Minecraft.func_71410_x().field_71439_g == null) {
            close();
            return;
        }
        model.restoreScroll();
    }

    @Override
    public void onResize(int guiWidth, int guiHeight) {
        // Fits the panel in the GUI with 12 px to spare, capped at 490x300 and at least 1. A
        // 400x250 GUI gives 388x238. The size is set before super so the layout uses it.
        getMainPanel().size(Math.max(1, Math.min(490, guiWidth - 12)),
                Math.max(1, Math.min(300, guiHeight - 12)));
        super.onResize(guiWidth, guiHeight);
    }

    @Override
    public boolean onKeyPressed(char typed, int keyCode) {
        // Left and right page the body, while up and down move the selection one step, clamped so
        // Up at index 0 stays at 0. Digit n selects the tab at ordinal n-1. Handled keys return
        // true; others go to super.
        if (keyCode == Keyboard.KEY_LEFT || keyCode == Keyboard.KEY_RIGHT) {
            LoreWidgets.scroll(model.body, keyCode == Keyboard.KEY_LEFT ? -1 : 1);
        } else if (keyCode == Keyboard.KEY_UP || keyCode == Keyboard.KEY_DOWN) {
            List<JournalEntry> entries = JournalCatalog.entries(model.tab);
            int next = Math.max(0, Math.min(entries.size() - 1, model.selections[model.tab.ordinal()]
                    + (keyCode == Keyboard.KEY_UP ? -1 : 1)));
            model.selectEntry(entries.get(next).id);
        } else if (typed >= '1' && typed <= '4') {
            model.selectTab(JournalTab.values()[typed - '1']);
        } else return super.onKeyPressed(typed, keyCode);
        return true;
    }
}
