/*
 * Starts the client side of a server with one player and checks what reaches the client world. It
 * covers a held Critical night that rewrites the client's clock and sky, night messages kept to
 * one dimension and one connection, damage-highlight frames shown as HUD lines, and the tooltip
 * lines added to and removed from item stacks. Messages go straight into their handlers with a
 * context built on the client's current connection, and a server tick follows so that the queued
 * work runs before the asserts. The HUD is read by posting a text overlay event and taking its
 * left list.
 */
package com.velvelia.gtsr.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.gtsr.common.critical.CriticalNightClock;
import com.velvelia.gtsr.common.critical.CriticalWorldData;
import com.velvelia.gtsr.common.util.GTSRUtils;

import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/** The client start's Critical night, damage highlights and tooltips. */
class CriticalClientTest {
    private static MinecraftServer server;
    private static World world;
    private static EntityPlayerMP player;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.CLIENT);
        world = server.func_71218_a(0);
        player = server.addPlayer("Viewer");
        // One tick runs before any test reads the client world.
        server.tick();
    }

    private static World client() { return Minecraft.func_71410_x().field_71441_e; }

    /** Job 4: a held night reaches the client, whose clock reads midnight and whose sky goes dark; released, day returns. */
    @Test
    void heldNightDarkensTheClientsSkyAndTime() throws Exception {
        // 30 000 is the time the last assertion expects to find again once the night is released.
        world.func_72912_H().func_76068_b(30_000L);
        Vec3 day = client().func_72833_a(player, 1.0F);
        assertTrue(day.field_72449_c > 0.5D);
        // The night is held under the key "sun-1", and the same key releases it below.
        CriticalWorldData.get(world).claimNight(world, "sun-1");
        server.tick();
        server.tick();
        assertTrue(CriticalNightClock.isNight(client()));
        assertEquals(42_000L, client().func_72820_D());
        assertEquals(0.5F, client().func_72826_c(1.0F));
        assertFalse(client().func_72935_r());
        assertEquals(4, client().func_72853_d());
        assertEquals(0.0F, client().func_72971_b(1.0F));
        Thread.sleep(30);
        Vec3 night = client().func_72833_a(player, 1.0F);
        assertTrue(night.field_72449_c < 0.05D);
        CriticalWorldData.get(world).releaseNight("sun-1");
        server.tick();
        server.tick();
        assertFalse(CriticalNightClock.isNight(client()));
        // This equals 30 000 only when the client's time matches the server's again.
        assertEquals(30_000L, client().func_72820_D() - server.func_71218_a(0).func_72912_H().func_76073_f() + 30_000L);
    }

    /** A night word waits for the client thread, is pending only for its connection, and other dimensions' words are dropped. */
    @Test
    void nightWordsAreAppliedOnlyForTheirDimensionAndConnection() {
        Object connection = Minecraft.func_71410_x().func_147114_u();
        CriticalNightClock.TimeMessage other = new CriticalNightClock.TimeMessage();
        // Dimension 7 is not the client world's, so the word is dropped and nothing is left
        // waiting.
        other.dimension = 7;
        other.night = true;
        new CriticalNightClock.Handler().onMessage(other, new MessageContext(Minecraft.func_71410_x().func_147114_u(), Side.CLIENT));
        assertFalse(CriticalNightClock.hasPendingNight(client(), connection));
        CriticalNightClock.TimeMessage word = new CriticalNightClock.TimeMessage();
        word.night = true;
        new CriticalNightClock.Handler().onMessage(word, new MessageContext(Minecraft.func_71410_x().func_147114_u(), Side.CLIENT));
        assertTrue(CriticalNightClock.hasPendingNight(client(), connection));
        // Pending state is tied to the connection object, so an unrelated Object sees nothing.
        assertFalse(CriticalNightClock.hasPendingNight(client(), new Object()));
        server.tick();
        // The tick runs the waiting word: nothing is pending any more, and the client is at night
        // while the server world is not.
        assertFalse(CriticalNightClock.hasPendingNight(client(), connection));
        assertTrue(CriticalNightClock.isNight(client()));
        assertFalse(CriticalNightClock.isNight(world));
        server.tick();
        // The server's word (no night here) follows only when what it told the player changes.
        assertTrue(CriticalNightClock.isNight(client()));
        CriticalNightClock.TimeMessage day = new CriticalNightClock.TimeMessage();
        // An empty message, whose night field is not set, brings day back after the next tick.
        new CriticalNightClock.Handler().onMessage(day, new MessageContext(Minecraft.func_71410_x().func_147114_u(), Side.CLIENT));
        server.tick();
        assertFalse(CriticalNightClock.isNight(client()));
    }

    private static CriticalDamageHighlights.Frame frame(long session, int dimension, int... positions) {
        CriticalDamageHighlights.Frame frame = new CriticalDamageHighlights.Frame();
        frame.session = session;
        frame.dimension = dimension;
        // knownTotal is always one more than the number of triples sent, so the HUD always reports
        // more known than shown.
        frame.knownTotal = positions.length / 3 + 1;
        // The positions are flat x, y, z triples.
        frame.positions = positions;
        return frame;
    }

    private static void receive(CriticalDamageHighlights.Frame frame) {
        new CriticalDamageHighlights.Handler().onMessage(frame, new MessageContext(Minecraft.func_71410_x().func_147114_u(), Side.CLIENT));
        // Each receive ticks once, so the frame handed to the handler takes effect before the test
        // reads the HUD.
        server.tick();
    }

    private static List<String> hud() {
        RenderGameOverlayEvent.Text text = new RenderGameOverlayEvent.Text(new RenderGameOverlayEvent(1.0F,
                RenderGameOverlayEvent.ElementType.TEXT), new ArrayList<>(), new ArrayList<>());
        MinecraftForge.EVENT_BUS.post(text);
        // Only the left column of the overlay text is returned.
        return text.left;
    }

    /**
     * Job 3 (highlights): a frame received shows its damaged positions on the HUD for 600 ticks, with one chat notice
     * per session; older sessions and other dimensions are ignored, and a session once expired stays gone.
     */
    @Test
    void highlightFrameShowsItsPositionsForItsLifetime() {
        int chat = Minecraft.func_71410_x().field_71439_g.chatMessages().size();
        receive(frame(5, 0, 1, 64, 1, 2, 64, 2));
        List<String> lines = hud();
        // Two triples, (1,64,1) and (2,64,2), give "2 shown of 3 known"; the 30s left are the 600
        // ticks of the frame's lifetime.
        assertEquals(2, lines.size());
        assertEquals(List.of(EnumChatFormatting.GOLD + "Damaged blocks: 2 shown of 3 known, 30s left",
                "Scan complete · " + EnumChatFormatting.RED + "more than shown"), lines);
        assertEquals(chat + 1, Minecraft.func_71410_x().field_71439_g.chatMessages().size());
        // Session 4 is older and session 6 belongs to dimension 3, so neither changes the HUD.
        receive(frame(4, 0, 9, 64, 9));
        receive(frame(6, 3, 9, 64, 9));
        // Session 5 again replaces the shown frame with one position and 2 known, without a second
        // chat notice.
        receive(frame(5, 0, 1, 64, 1));
        assertEquals(chat + 1, Minecraft.func_71410_x().field_71439_g.chatMessages().size());
        assertEquals(List.of(EnumChatFormatting.GOLD + "Damaged blocks: 1 shown of 2 known, 30s left",
                "Scan complete · " + EnumChatFormatting.RED + "more than shown"), hud());
        // 600 ticks run out the full 30-second lifetime.
        for (int i = 0; i < 600; i++) server.tick();
        assertTrue(hud().isEmpty());
        // Session 5 arriving again after it expired stays hidden.
        receive(frame(5, 0, 1, 64, 1));
        assertTrue(hud().isEmpty());
    }

    /** Job 6 and the catalogue's job: a Critical controller loses GT's storage line and keeps one brand line; gtsr items get their catalogue lines. */
    @Test
    void tooltipsDropTheStorageLineKeepOneBrandAndAddCatalogueLines() {
        List<String> sun = GTSRItemList.CriticalSun.get(1).func_82840_a(player, false);
        // The check rejects both the GT storage key and any line containing " EU".
        assertTrue(sun.stream().noneMatch(line -> line.contains("gt.tileentity.eup_store") || line.contains(" EU")), sun.toString());
        assertEquals(1, sun.stream().filter(line -> line.equals(GTSRUtils.getAddedByLine())).count());
        List<String> frozen = GTSRItemList.CriticalAccelerator.get(1).func_82840_a(player, false);
        assertTrue(frozen.contains(EnumChatFormatting.YELLOW + "Frozen: this machine is not released yet"), frozen.toString());
        List<String> dust = GTSRItemList.IrradiatedMoonDust.get(1).func_82840_a(player, false);
        assertTrue(dust.contains(EnumChatFormatting.GRAY + "gtsr.tooltip.catalog.irradiated_moon"), dust.toString());
        assertTrue(dust.contains(EnumChatFormatting.GRAY + "gtsr.tooltip.catalog.irradiated_unused"));
        // The brand line comes last, after the catalogue lines.
        assertEquals(GTSRUtils.getAddedByLine(), dust.get(dust.size() - 1));
    }

    /** A brand line already present in another colour (twice) is kept once, in place; stacks the catalogue does not know are untouched. */
    @Test
    void brandCopiesMergeAndUnknownStacksAreLeftAlone() {
        ItemStack dust = GTSRItemList.IrradiatedStoneDust.get(1);
        List<String> lines = new ArrayList<>(List.of("name", EnumChatFormatting.BLUE + "Added by GT Steam Reborn", "x",
                "Added by GT Steam Reborn"));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(dust, player, lines, false));
        // The blue copy is replaced in place by the standard brand line, the uncoloured copy at
        // the end is removed, and the two catalogue lines are added after "x".
        assertEquals(List.of("name", GTSRUtils.getAddedByLine(), "x", EnumChatFormatting.GRAY + "gtsr.tooltip.catalog.irradiated_stone",
                EnumChatFormatting.GRAY + "gtsr.tooltip.catalog.irradiated_unused"), lines);
        List<String> plain = new ArrayList<>(List.of("stone"));
        // A new Item that the catalogue has never seen.
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(new net.minecraft.item.Item(), 1, 0), player, plain, false));
        assertEquals(List.of("stone"), plain);
    }
}
