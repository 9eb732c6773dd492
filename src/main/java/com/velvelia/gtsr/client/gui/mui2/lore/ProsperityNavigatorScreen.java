/*
 * Client-side screen that lets a player pick a ruin id from a filterable list and ask
 * NavigatorNetwork for its coordinates. A Model builds the panel before the screen exists. It
 * holds the search text, the selection and the request in flight, and it rebuilds the directory
 * when the search text or the language setting changes. Each request carries a fresh serial
 * number: receive accepts only a matching reply, and tick gives up on a pending request after
 * sixty seconds. onUpdate closes the screen once the captured world, the dimension or the compass
 * check no longer holds.
 */
package com.velvelia.gtsr.client.gui.mui2.lore;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.ClientGUI;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.widget.scroll.VerticalScrollData;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.velvelia.gtsr.common.commands.RuinLocateCommand;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.StatCollector;

@SideOnly(Side.CLIENT)
public final class ProsperityNavigatorScreen extends ModularScreen {
    public static final String PANEL = "prosperity_navigator";
    /**
     * Static, so serials keep rising across reopened screens; the first request gets 1, and the
     * counter wraps from Integer.MAX_VALUE back to 1, so request never hands out 0 or a negative
     * serial.
     */
    private static int nextSerial;
    private final Model model;
    private final WorldClient world;
    private final int dimension;
    /**
     * Set in onClose so a network result delivered later through receive is dropped.
     */
    private boolean closed;

    public ProsperityNavigatorScreen(Model model) {
        // The model builds the panel before this.model is assigned, so buildPanel may use only the
        // model's own state.
        super("gtsr", model.buildPanel());
        this.model = model;
        // World and dimension are captured once at opening so onUpdate can detect a world change
        // or a dimension change; dimension falls back to 0 when field_71439_g is null.
        this.world = Minecraft.func_71410_x().field_71441_e;
        this.dimension = Minecraft.func_71410_x().field_71439_g == null ? 0 : Minecraft.func_71410_x().field_71439_g.field_71093_bK;
        pausesGame(false);
    }

    public static void open() {
        ClientGUI.open(new ProsperityNavigatorScreen(new Model()));
    }

    public Model model() {
        return model;
    }

    public void receive(NavigatorNetwork.Result result) {
        // Results are forwarded only while this is the current screen and not closed, so a reply
        // that arrives behind another screen is ignored.
        if (!closed && ModularScreen.getCurrent() == this) model.receive(result);
    }

    public void onClose() {
        closed = true;
        // Clearing pending makes Model.receive reject any reply that still arrives.
        model.pending = false;
        super.onClose();
    }

    public void onUpdate() {
        super.onUpdate();
        Minecraft minecraft = Minecraft.func_71410_x();
        // Pending is cleared before close so a late reply is not applied to a screen that is
        // closing.
        if (minecraft.field_71441_e != world || minecraft.field_71439_g == null
                || minecraft.field_71439_g.field_71093_bK != dimension
                || !NavigatorNetwork.holdsCompass(minecraft.field_71439_g)) {
            model.pending = false;
            close();
            return;
        }
        model.tick(System.currentTimeMillis());
    }

    public void onResize(int width, int height) {
        // Caps the panel at 440x330 with an 8-pixel margin on each side and never below 1x1; e.g.
        // a window 300 wide gives 284, and one 1000 wide gives 440.
        getMainPanel().size(Math.max(1, Math.min(440, width - 16)), Math.max(1, Math.min(330, height - 16)));
        super.onResize(width, height);
    }

    public static final class Model {
        /**
         * An entry's position in this list is the index passed to select, sent by request and
         * compared again in receive.
         */
        private final List<String> ids = RuinLocateCommand.names();
        private String query = "";
        private String statusKey = "gtsr.navigator.hint";
        /**
         * Starts empty; buildPanel records the real value so the first tick does not rebuild the
         * list a second time.
         */
        private String language = "";
        private int selected = -1;
        private int requestSerial;
        private int requestedIndex = -1;
        /**
         * Values from the last accepted result, shown only while statusKey is the coordinates key.
         */
        private int x, z, distance;
        private long requestedAt;
        private boolean pending;
        private ListWidget<IWidget, ?> directory;

        public boolean pending() {return pending;}

        public int requestSerial() {return requestSerial;}

        public int requestedIndex() {return requestedIndex;}

        public int selectedIndex() {return selected;}

        public String statusKey() {return statusKey;}

        public String query() {return query;}

        public void search(String value) {
            // Skipping an unchanged value avoids a rebuild, which would also scroll the list back
            // to the top.
            if (query.equals(value)) return;
            query = value;
            refreshDirectory();
        }

        public void select(int index) {
            // An out-of-range index is ignored and the previous selection stays.
            if (index >= 0 && index < ids.size()) selected = index;
        }

        public void request() {
            // With nothing selected or a request in flight the call does nothing, so at most one
            // query is outstanding.
            if (selected < 0 || pending) return;
            pending = true;
            requestedAt = System.currentTimeMillis();
            requestedIndex = selected;
            // A fresh serial lets receive tell this request's reply apart from an earlier one for
            // the same index; after Integer.MAX_VALUE the next serial is 1.
            nextSerial = nextSerial == Integer.MAX_VALUE ? 1 : nextSerial + 1;
            requestSerial = nextSerial;
            statusKey = "gtsr.navigator.searching";
            NavigatorNetwork.query(requestedIndex, requestSerial);
        }

        public void receive(NavigatorNetwork.Result result) {
            // Rejects replies when nothing is pending, or when the serial or the index belongs to
            // another request.
            if (!pending || result.serial != requestSerial || result.index != requestedIndex) return;
            pending = false;
            x = result.x;
            z = result.z;
            distance = result.distance;
            // 1 = found, 3 = cooldown, 4 = timeout; any other status counts as missing
            statusKey = result.status == 1 ? "gtsr.navigator.coordinates"
                    : result.status == 3 ? "gtsr.navigator.cooldown"
                    : result.status == 4 ? "gtsr.navigator.timeout" : "gtsr.navigator.missing";
        }

        public void tick(long now) {
            // E.g. requestedAt 1000 and now 61001 give 60001 > 60000, so the request times out; a
            // reply that arrives later fails the pending check in receive.
            if (pending && now - requestedAt > 60_000L) {
                pending = false;
                statusKey = "gtsr.navigator.timeout";
            }
            String current = Minecraft.func_71410_x().field_71474_y.field_74363_ab;
            // A changed language setting rebuilds the list, so filtering matches against names in
            // the new language.
            if (!language.equals(current)) {
                language = current;
                refreshDirectory();
            }
        }

        public ModularPanel buildPanel() {
            ModularPanel panel = new ModularPanel(PANEL).size(440, 330)
                    .background(LoreUiStyle.NAVIGATOR_PANEL);
            // directory must be set before refreshDirectory runs, because that method returns
            // early while it is null.
            directory = new ListWidget<>().name("navigator.directory").widthRel(1f).expanded()
                    .scrollDirection(new VerticalScrollData());
            TextFieldWidget search = new TextFieldWidget().name("navigator.search").widthRel(1f).height(20)
                    .background(LoreUiStyle.NAVIGATOR_SEARCH).hoverBackground(LoreUiStyle.NAVIGATOR_SEARCH)
                    .setTextColor(0xFFE0E0E0).value(new StringValue.Dynamic(() -> query, this::search))
                    .setMaxLength(64).autoUpdateOnChange(true).setFocusOnGuiOpen(true);
            panel.child(Flow.col().sizeRel(1f).padding(10).childPadding(6)
                    .child(IKey.lang("gtsr.navigator.title").asWidget().color(LoreUiStyle.NAVIGATOR_TITLE).shadow(true).widthRel(1f).height(18))
                    .child(search)
                    .child(directory)
                    .child(IKey.dynamic(() -> "gtsr.navigator.coordinates".equals(statusKey)
                            ? StatCollector.func_74837_a(statusKey, x, z, distance)
                            : StatCollector.func_74838_a(statusKey)).asWidget().color(0xFFE8D49A)
                            .shadow(false).name("navigator.status").widthRel(1f).textAlign(Alignment.TopLeft))
                    .child(Flow.row().widthRel(1f).height(20).childPadding(4)
                            .child(LoreWidgets.button("navigator.previous", "<", () -> LoreWidgets.scroll(directory, -1)).width(24))
                    .child(LoreWidgets.button("navigator.query", "gtsr.navigator.query", this::request)
                            .expanded().setEnabledIf(w -> selected >= 0 && !pending))
                    .child(LoreWidgets.button("navigator.next", ">", () -> LoreWidgets.scroll(directory, 1)).width(24))
                    .child(LoreWidgets.button("navigator.close", "gui.done", LoreWidgets::close).width(60))));
            language = Minecraft.func_71410_x().field_71474_y.field_74363_ab;
            refreshDirectory();
            return panel;
        }

        private void refreshDirectory() {
            if (directory == null) return;
            directory.removeAll();
            // The filter is trimmed and lower-cased with Locale.ROOT, and an empty filter matches
            // every entry; the raw id is compared unchanged while the display name is lower-cased
            // first.
            String filter = query.trim().toLowerCase(Locale.ROOT);
            int found = 0;
            for (int i = 0; i < ids.size(); i++) {
                // The lambdas use the entry's index in the full list, not its position among the
                // filtered rows.
                final int index = i;
                String id = ids.get(i);
                if (!id.contains(filter) && !RuinLocateCommand.displayName(id).toLowerCase(Locale.ROOT).contains(filter)) continue;
                found++;
                directory.child(LoreWidgets.button("navigator.entry." + id,
                        IKey.dynamic(() -> (selected == index ? "\u00a7e\u25cf " : "") + RuinLocateCommand.displayName(id)),
                        () -> select(index)).widthRel(1f).height(27)
                        .tooltipBuilder(t -> t.addLine(IKey.dynamic(() -> RuinLocateCommand.displayName(id)))));
            }
            // When nothing matches, a muted hint row replaces the list entries.
            if (found == 0) directory.child(IKey.lang("gtsr.navigator.no_match").asWidget().color(LoreUiStyle.NAVIGATOR_MUTED).shadow(true).widthRel(1f));
            // After each rebuild the list scrolls back to the top.
            directory.getScrollData().scrollTo(directory.getScrollArea(), 0);
        }
    }
}
