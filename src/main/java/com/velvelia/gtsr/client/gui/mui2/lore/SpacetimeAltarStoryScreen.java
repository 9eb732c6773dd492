/*
 * Client-side screen that shows the spacetime altar story and offers an activate button, which
 * sends the reading's nonce through SpacetimeAltarStoryNetwork. The Model holds the reading and a
 * submitted flag and builds the panel. The screen captures the world and the tile entity at the
 * reading's position when it opens. On each update it closes when the world, the dimension, that
 * tile entity or its instance id stop matching the reading, or when the player moves too far away.
 */
package com.velvelia.gtsr.client.gui.mui2.lore;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.ClientGUI;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.velvelia.gtsr.common.dimension.prosperity.altar.SpacetimeAltarStoryNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.altar.TileSpacetimeAltarStory;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.tileentity.TileEntity;

@SideOnly(Side.CLIENT)
public final class SpacetimeAltarStoryScreen extends ModularScreen {
    public static final String PANEL = "spacetime_altar_story";
    private final Model model;
    private final WorldClient world;
    /**
     * Looked up once at opening; onUpdate compares the current tile entity at that position by
     * identity, so a replaced block closes the screen.
     */
    private final TileEntity board;

    public SpacetimeAltarStoryScreen(Model model, WorldClient world) {
        super("gtsr", model.buildPanel());
        this.model = model;
        this.world = world;
        this.board = world.func_147438_o(model.reading.x, model.reading.y, model.reading.z);
        pausesGame(false);
    }

    public static void open(SpacetimeAltarStoryNetwork.Reading reading, WorldClient world) {
        ClientGUI.open(new SpacetimeAltarStoryScreen(new Model(reading), world));
    }

    public Model model() { return model; }

    public void onResize(int width, int height) {
        // Caps the panel at 420x300 with an 8-pixel margin on each side and never below 1x1; e.g.
        // a window 200 tall gives a height of 184.
        getMainPanel().size(Math.max(1, Math.min(420, width - 16)), Math.max(1, Math.min(300, height - 16)));
        super.onResize(width, height);
    }

    public void onUpdate() {
        super.onUpdate();
        Minecraft minecraft = Minecraft.func_71410_x();
        // The screen closes if the tile entity is not a TileSpacetimeAltarStory, if its instanceId
        // differs from the reading's instance, or if func_70092_e to the block centre (each
        // coordinate plus 0.5) exceeds 64.
        if (minecraft.field_71441_e != world || minecraft.field_71439_g == null
                || minecraft.field_71439_g.field_71093_bK != model.reading.dimension
                || world.func_147438_o(model.reading.x, model.reading.y, model.reading.z) != board
                || !(board instanceof TileSpacetimeAltarStory)
                || !model.reading.instance.equals(((TileSpacetimeAltarStory) board).instanceId())
                || minecraft.field_71439_g.func_70092_e(model.reading.x + 0.5D, model.reading.y + 0.5D,
                model.reading.z + 0.5D) > 64.0D) close();
    }

    public static final class Model {
        private final SpacetimeAltarStoryNetwork.Reading reading;
        /**
         * Never reset, so one model sends at most one activation.
         */
        private boolean submitted;

        public Model(SpacetimeAltarStoryNetwork.Reading reading) { this.reading = reading; }
        public boolean submitted() { return submitted; }

        public void activate() {
            // A second press or call after submission does nothing.
            if (submitted) return;
            submitted = true;
            SpacetimeAltarStoryNetwork.activate(reading.nonce);
        }

        public ModularPanel buildPanel() {
            ModularPanel panel = new ModularPanel(PANEL).size(420, 300)
                    .background(LoreUiStyle.ALTAR_PANEL);
            ListWidget<IWidget, ?> text = new ListWidget<>().name("altar.paragraphs").widthRel(1f).expanded();
            // The five story paragraphs come from fixed language keys and keep this order.
            LoreWidgets.paragraphs(text, Arrays.asList(
                    "gtsr.altar.story.1","gtsr.altar.story.2","gtsr.altar.story.3",
                    "gtsr.altar.story.4","gtsr.altar.story.5"), LoreUiStyle.ALTAR_TEXT);
            panel.child(Flow.col().sizeRel(1f).padding(10).childPadding(6)
                    .child(IKey.lang("lore.entry.structures.spacetime_altar.title").asWidget().color(LoreUiStyle.ALTAR_TITLE).shadow(true).widthRel(1f).height(20))
                    .child(text)
                    .child(LoreWidgets.button("altar.activate", "gtsr.altar.activate", this::activate).widthRel(1f)
                            .setEnabledIf(w -> !submitted))
                    .child(LoreWidgets.button("altar.close", "gui.done", LoreWidgets::close).widthRel(1f)));
            return panel;
        }
    }
}
