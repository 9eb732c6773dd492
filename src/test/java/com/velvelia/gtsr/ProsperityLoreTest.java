/*
 * Starts one client-side server for the class with a single player and drives the lore items and
 * blocks through it: using the journal or the compass opens a ModularUI screen, and right-clicking
 * the altar block opens the story screen. Most checks need server.tick() between an action and the
 * check, because screen openings, history updates and navigator answers arrive on ticks. The tests
 * share the player, the world and the ruin data, so each one moves the player back to the
 * dimension or position it changed. hold() and use() set slot 0 and tick, and whether a screen
 * stays open depends on what the hand holds.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityJournalScreen;
import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityNavigatorScreen;
import com.velvelia.gtsr.client.gui.mui2.lore.SpacetimeAltarStoryScreen;
import com.velvelia.gtsr.client.lore.GuiProsperityJournal;
import com.velvelia.gtsr.common.dimension.framework.GTSRDimTeleporter;
import com.velvelia.gtsr.common.dimension.prosperity.altar.TileSpacetimeAltarStory;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinsEncounterData;
import com.velvelia.gtsr.common.dimension.prosperity.lore.HistoryProgress;
import com.velvelia.gtsr.common.dimension.prosperity.lore.JournalTab;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.dimension.prosperity.lore.NavigatorNetwork;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** The journal, the ruin navigator and the altar story from the client start: used items and blocks open their screens. */
class ProsperityLoreTest {
    /**
     * Shared by every test; the start uses Side.CLIENT, so screens open as the current
     * ModularScreen.
     */
    static MinecraftServer server;
    static EntityPlayerMP reader;
    static WorldServer world;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.CLIENT);
        reader = server.addPlayer("Reader");
        world = server.func_71218_a(0);
    }

    /**
     * Puts the item, or nothing for null, in slot 0, selects that slot and ticks so the hand
     * change is seen; a screen tied to a held item closes on this tick.
     */
    static void hold(Item item) {
        reader.field_71071_by.field_70462_a[0] = item == null ? null : new ItemStack(item);
        reader.field_71071_by.field_70461_c = 0;
        server.tick();
    }

    /**
     * Calls the item's right-click with the held stack, then ticks so that the screen opened by
     * the reply becomes current.
     */
    static void use(Item item) {
        hold(item);
        item.func_77659_a(reader.func_70694_bm(), world, reader);
        server.tick();
    }

    @Test
    void usingTheJournalOpensItWithThePlayersHistoryAndItFollowsUpdatesUntilTheWorldGoes() {
        use(LoreRegistry.journal);
        ProsperityJournalScreen screen = (ProsperityJournalScreen) ModularScreen.getCurrent();
        ProsperityJournalScreen.Model journal = screen.model();
        // A fresh journal opens on the prologue entry.
        assertEquals("lore.entry.chapters.prologue.title", journal.currentEntry().titleKey());
        // Key '2' switches to the structures tab.
        screen.onKeyPressed('2', 0);
        assertEquals(JournalTab.STRUCTURES, journal.tab());
        // Pressing KEY_DOWN FIRST_CACHE times from the first entry lands on index FIRST_CACHE,
        // which is mire.
        for (int i = 0; i < RuinSite.FIRST_CACHE; i++) screen.onKeyPressed(' ', Keyboard.KEY_DOWN);
        assertEquals("mire", journal.currentEntry().id);
        assertEquals(List.of("gtsr.scene.story_locked"), journal.paragraphKeys());
        // The cache's visit confirms the record; the update reaches the open journal.
        HistoryProgress.visit(reader, 27);
        // This tick brings the new history to the model that is already open; before it, the keys
        // are still locked.
        server.tick();
        // Unlocked while the battle has not ended: both endings stay pending and the record is
        // shown as confirmed.
        assertEquals(List.of("lore.entry.structures.mire.p1", "lore.ruin.ending.pending", "lore.ruin.ending.pending",
                "lore.record.confirmed", "lore.entry.structures.mire.record"), journal.paragraphKeys());
        ((ButtonWidget<?>) WidgetTree.findByName(screen.getMainPanel(), "journal.tab.relics")).onMousePressed(0);
        // Pressing the relics tab button also selects that tab's first entry.
        assertEquals("future_city_address_witness", journal.currentEntry().id);

        // With story screens off, the journal opens GuiProsperityJournal instead of the ModularUI
        // screen; the flag is set back right away so the next use gets the ModularUI screen.
        Mui2TerminalRoutes.storyScreens = false;
        use(LoreRegistry.journal);
        Mui2TerminalRoutes.storyScreens = true;
        assertNull(ModularScreen.getCurrent());
        assertTrue(Minecraft.func_71410_x().field_71462_r instanceof GuiProsperityJournal);
        use(LoreRegistry.journal);
        assertTrue(ModularScreen.getCurrent() instanceof ProsperityJournalScreen);
        // A snapshot that arrives after the journal left the hand opens nothing.
        ModularScreen.getCurrent().close();
        // Calls the journal without holding it, then empties the hand; the reply that arrives
        // after this opens nothing.
        LoreRegistry.journal.func_77659_a(new ItemStack(LoreRegistry.journal), world, reader);
        hold(null);
        assertNull(ModularScreen.getCurrent());
        // The journal closes when the player's world changes.
        use(LoreRegistry.journal);
        assertTrue(ModularScreen.getCurrent() instanceof ProsperityJournalScreen);
        // Registers dimension 7 with provider type 0 so that the player can be moved there;
        // leaving world 0 closes the journal.
        DimensionManager.registerDimension(7, 0);
        server.func_71203_ab().transferPlayerToDimension(reader, 7, new GTSRDimTeleporter(server.func_71218_a(7)));
        server.tick();
        assertNull(ModularScreen.getCurrent());
        // Moves the player back to dimension 0 so that the later tests run in the shared world.
        server.func_71203_ab().transferPlayerToDimension(reader, 0, new GTSRDimTeleporter(world));
        server.tick();
    }

    @Test
    void theCompassOpensTheNavigatorWhoseQueriesReturnCoordinatesMissingCooldownOrTimeout() {
        // Two mire sites give the query for the mire entry, index FIRST_CACHE, something to find.
        RuinsEncounterData.get(world).addSite(new RuinSite("mire", 300, -40));
        RuinsEncounterData.get(world).addSite(new RuinSite("mire", 20, 20));
        Item compass = LoreRegistry.RELICS.get(NavigatorNetwork.COMPASS);
        use(compass);
        ProsperityNavigatorScreen screen = (ProsperityNavigatorScreen) ModularScreen.getCurrent();
        ProsperityNavigatorScreen.Model navigator = screen.model();
        navigator.select(RuinSite.FIRST_CACHE);
        ((ButtonWidget<?>) WidgetTree.findByName(screen.getMainPanel(), "navigator.query")).onMousePressed(0);
        // The request stays pending until the server answers; two ticks carry it there and back.
        assertTrue(navigator.pending());
        server.tick();
        server.tick();
        assertEquals("gtsr.navigator.coordinates", navigator.statusKey());
        // A second request right after the first falls inside the cooldown.
        navigator.request();
        server.tick();
        server.tick();
        assertEquals("gtsr.navigator.cooldown", navigator.statusKey());
        // Waits out the cooldown so that the next query is answered instead of refused.
        for (int i = 0; i < NavigatorNetwork.COOLDOWN_TICKS; i++) server.tick();
        // No site was added for index 0, so the answer is missing.
        navigator.select(0);
        navigator.request();
        server.tick();
        server.tick();
        assertEquals("gtsr.navigator.missing", navigator.statusKey());
        // No tick runs, so no answer comes; with the clock pushed 61 seconds ahead, the request
        // times out.
        navigator.request();
        navigator.tick(System.currentTimeMillis() + 61_000L);
        assertEquals("gtsr.navigator.timeout", navigator.statusKey());
        // The navigator closes once the compass leaves the hand.
        hold(LoreRegistry.journal);
        assertNull(ModularScreen.getCurrent());
    }

    @Test
    void theAltarStoryActivatesOnceAndClosesWhenTheAltarOrTheDistanceChanges() {
        // Two blocks along x from the player.
        int x = (int) reader.field_70165_t + 2, y = (int) reader.field_70163_u, z = (int) reader.field_70161_v;
        world.func_147465_d(x, y, z, LoreRegistry.draftPressureConsole, 0, 3);
        TileSpacetimeAltarStory altar = (TileSpacetimeAltarStory) world.func_147438_o(x, y, z);
        // Right-clicks the block; the story screen opens on the next tick.
        LoreRegistry.draftPressureConsole.func_149727_a(world, x, y, z, reader, 0, 0.5F, 0.5F, 0.5F);
        server.tick();
        SpacetimeAltarStoryScreen screen = (SpacetimeAltarStoryScreen) ModularScreen.getCurrent();
        ButtonWidget<?> activate = (ButtonWidget<?>) WidgetTree.findByName(screen.getMainPanel(), "altar.activate");
        // Two presses still submit only once; the altar becomes active after the following tick.
        activate.onMousePressed(0);
        activate.onMousePressed(0);
        assertTrue(screen.model().submitted());
        server.tick();
        assertTrue(altar.isActivated());

        // A new altar in its place closes the screen.
        world.func_147468_f(x, y, z);
        // Removing and placing the block again makes a new tile at the same spot, and the open
        // screen closes on the next tick.
        world.func_147465_d(x, y, z, LoreRegistry.draftPressureConsole, 0, 3);
        server.tick();
        assertNull(ModularScreen.getCurrent());
        LoreRegistry.draftPressureConsole.func_149727_a(world, x, y, z, reader, 0, 0.5F, 0.5F, 0.5F);
        server.tick();
        assertTrue(ModularScreen.getCurrent() instanceof SpacetimeAltarStoryScreen);
        // Moving 20 blocks away closes the screen, and the new altar stays inactive.
        reader.func_70107_b(x + 20, y, z);
        server.tick();
        assertNull(ModularScreen.getCurrent());
        assertFalse(((TileSpacetimeAltarStory) world.func_147438_o(x, y, z)).isActivated());
        // Returns the player to about where it started, for the tests that follow.
        reader.func_70107_b(x - 2, y, z);
    }

    @Test
    void queriesForNoRuinOrWithoutTheCompassGoMissingOrUnanswered() {
        use(LoreRegistry.RELICS.get(NavigatorNetwork.COMPASS));
        ProsperityNavigatorScreen.Model navigator = ((ProsperityNavigatorScreen) ModularScreen.getCurrent()).model();
        // Waits out any cooldown left by an earlier query.
        for (int i = 0; i < NavigatorNetwork.COOLDOWN_TICKS; i++) server.tick();
        // An index past the last ruin is refused, and selectedIndex() becomes -1.
        navigator.select(RuinSite.NAMES.length);
        assertEquals(-1, navigator.selectedIndex());
        NavigatorNetwork.query(RuinSite.NAMES.length, 99);
        navigator.select(2);
        navigator.request();
        // The server answers the first query (no ruin: missing, for a serial the screen never sent);
        // the second falls in the cooldown.
        server.tick();
        server.tick();
        assertEquals("gtsr.navigator.cooldown", navigator.statusKey());
        ModularScreen.getCurrent().close();
        // An unknown ruin name returns the usage message.
        assertEquals("Usage: commands.gtsr.ruinlocate.usage", server.executeCommand("ruinlocate nowhere"));
        // With a known name, the check only looks for the word player in the reply.
        assertTrue(server.executeCommand("ruinlocate mire").contains("player"));
    }

    @Test
    void anAltarActivationCountsOnlyForTheSameAltarWithinReach() {
        int x = (int) reader.field_70165_t - 3, y = (int) reader.field_70163_u, z = (int) reader.field_70161_v;
        world.func_147465_d(x, y, z, LoreRegistry.draftPressureConsole, 0, 3);
        LoreRegistry.draftPressureConsole.func_149727_a(world, x, y, z, reader, 0, 0.5F, 0.5F, 0.5F);
        server.tick();
        SpacetimeAltarStoryScreen screen = (SpacetimeAltarStoryScreen) ModularScreen.getCurrent();
        // The altar is replaced with no tick in between, so activate() refers to the old altar and
        // the new one stays inactive.
        world.func_147468_f(x, y, z);
        world.func_147465_d(x, y, z, LoreRegistry.draftPressureConsole, 0, 3);
        screen.model().activate();
        server.tick();
        assertFalse(((TileSpacetimeAltarStory) world.func_147438_o(x, y, z)).isActivated());

        LoreRegistry.draftPressureConsole.func_149727_a(world, x, y, z, reader, 0, 0.5F, 0.5F, 0.5F);
        server.tick();
        screen = (SpacetimeAltarStoryScreen) ModularScreen.getCurrent();
        // Moved 12 blocks away before activating, the request does not count, and the altar stays
        // inactive.
        reader.func_70107_b(x + 12, y, z);
        screen.model().activate();
        server.tick();
        assertFalse(((TileSpacetimeAltarStory) world.func_147438_o(x, y, z)).isActivated());
        // Returns the player to about its starting x.
        reader.func_70107_b(x + 3, y, z);
    }
}
