/*
 * Schedules each damage highlight frame received from the server onto the client thread, keeps the
 * latest block positions and counts, shows them for 600 client ticks as line boxes in the world
 * and as HUD lines, then clears. EPOCH voids queued work when a world unloads or a connection
 * opens or closes: each of those events increments it, and queued tasks holding an older value do
 * nothing. Within one connection sessions only move forward; a new session restarts the timer and
 * posts a chat message. Boxes are drawn through ScreenLineStream when its begin succeeds,
 * otherwise through a private Tessellator in line mode.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalDamageHighlights;
import com.velvelia.miaokatzecore.client.render.GlScope;
import com.velvelia.miaokatzecore.client.render.ScreenLineStream;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Shows damage highlight frames received from the server as outlined block
 * boxes plus a HUD summary, for a limited number of ticks.
 */
@SideOnly(Side.CLIENT)
public final class CriticalDamageHighlightClient {

    /**
     * One instance is registered on both event buses and holds all display state.
     */
    private static final CriticalDamageHighlightClient INSTANCE =
        new CriticalDamageHighlightClient();
    private static final AtomicLong EPOCH = new AtomicLong();
    private World world;
    /**
     * Compared by identity; when it changes, the session counter is reset so the new connection's
     * sessions are accepted.
     */
    private Object activeConnection;
    private long latestSession;
    /**
     * Client ticks left to show the highlight; 600 is 30 seconds at 20 ticks per second.
     */
    private int remaining;
    private int knownTotal;
    private boolean scanPending;
    /**
     * Flat x, y, z block coordinates, three ints per highlighted block.
     */
    private int[] positions = new int[0];
    private ScreenLineStream lines;
    private Tessellator fallback;

    private CriticalDamageHighlightClient() {}

    public static void register() {
        // Render, HUD and world-unload events come on the Forge bus; tick and connection events
        // come on the FML bus.
        MinecraftForge.EVENT_BUS.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    public static void receive(final CriticalDamageHighlights.Frame frame,
                               final Object connection) {
        final Minecraft mc = Minecraft.func_71410_x();
        final World receivedWorld = mc.field_71441_e;
        // Captured at receive time so the scheduled task can tell whether a clear was scheduled in
        // between.
        final long epoch = EPOCH.get();
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                // Drops the frame if a clear was scheduled since, or the connection, world or
                // dimension no longer matches.
                if (epoch != EPOCH.get() || connection != mc.func_147114_u()
                    || receivedWorld == null || receivedWorld != mc.field_71441_e
                    || receivedWorld.field_73011_w.field_76574_g != frame.dimension) return;
                INSTANCE.accept(receivedWorld, connection, frame);
            }
        });
    }

    private void accept(World receivedWorld, Object connection,
                        CriticalDamageHighlights.Frame frame) {
        if (connection != activeConnection) {
            activeConnection = connection;
            latestSession = 0L;
        }
        // Example: latest session 5 with the timer run out drops further session 5 frames, so an
        // expired display is not revived, while session 6 is accepted.
        if (frame.session < latestSession
            || (frame.session == latestSession && remaining <= 0)) return;
        // Only a new session restarts the 600-tick timer and posts the chat message; later frames
        // of the same session replace the data only.
        if (frame.session != latestSession) {
            latestSession = frame.session;
            remaining = 600;
            Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentTranslation(
                "gtsr.critical.ui.highlight.started"));
        }
        world = receivedWorld;
        positions = frame.positions;
        knownTotal = frame.knownTotal;
        scanPending = frame.scanPending;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Clears when the client world changed even if no unload event arrived.
        if (world != null && world != Minecraft.func_71410_x().field_71441_e) clear(false);
        // The decrement runs only while time is left, so the clear happens once, on the tick that
        // reaches zero.
        if (remaining > 0 && --remaining == 0) clear(false);
        // Retried on every idle tick because closeLines does nothing while no display exists.
        if (remaining == 0) closeLines();
    }

    @SubscribeEvent
    public void unload(WorldEvent.Unload event) {
        // Only client-side worlds trigger a clear.
        if (event.world.field_72995_K) clearScheduled(false);
    }

    @SubscribeEvent
    public void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        clearScheduled(true);
    }

    @SubscribeEvent
    public void connected(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        clearScheduled(true);
    }

    private static void clearScheduled(final boolean connectionChanged) {
        // Incrementing first voids pending receive tasks at once; the clear itself runs only if no
        // later clear was scheduled after it.
        final long epoch = EPOCH.incrementAndGet();
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            @Override
            public void run() {
                if (epoch == EPOCH.get()) INSTANCE.clear(connectionChanged);
            }
        });
    }

    private void clear(boolean connectionChanged) {
        world = null;
        positions = new int[0];
        knownTotal = 0;
        remaining = 0;
        scanPending = false;
        // A world unload keeps the connection and session, so with the timer at 0 further frames
        // of that session stay ignored.
        if (connectionChanged) {
            activeConnection = null;
            latestSession = 0L;
        }
        closeLines();
    }

    private void closeLines() {
        // The stream is closed only while the display exists; otherwise it is kept for a later
        // attempt.
        if (lines != null && Display.isCreated()) {
            lines.close();
            lines = null;
        }
    }

    @SubscribeEvent
    public void hud(RenderGameOverlayEvent.Text event) {
        if (remaining <= 0 || world != Minecraft.func_71410_x().field_71441_e) return;
        event.left.add(EnumChatFormatting.GOLD + StatCollector.func_74837_a(
            "gtsr.critical.ui.highlight.counts",
            new Object[] { positions.length / 3, knownTotal, (remaining + 19) / 20 }));
        String scan = StatCollector.func_74838_a("gtsr.critical.ui.highlight."
            + (scanPending ? "scanning" : "scanned"));
        // The truncated marker appears when the server reports more damaged blocks than positions
        // it sent.
        event.left.add(knownTotal > positions.length / 3
            ? scan + " · " + EnumChatFormatting.RED
                + StatCollector.func_74838_a("gtsr.critical.ui.highlight.truncated")
            : scan);
    }

    @SubscribeEvent
    public void render(RenderWorldLastEvent event) {
        if (remaining <= 0 || positions.length == 0
            || world != Minecraft.func_71410_x().field_71441_e) return;
        try (GlScope ignored = new GlScope()) {
            // Texturing is turned off on the lightmap unit and then on the default unit, which
            // stays active for drawing.
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77476_b);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            // With depth test and depth writes off, the outlines show through blocks and do not
            // hide later geometry.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glLineWidth(2F);
            if (lines == null) lines = new ScreenLineStream();
            // If the stream cannot begin, the same boxes go through the fallback Tessellator
            // instead.
            if (lines.begin(Tessellator.field_78398_a)) {
                try {
                    lines.color(1F, 0.32F, 0.08F, 0.95F);
                    boxes(lines, null);
                } finally {
                    lines.end();
                }
            } else {
                if (fallback == null) fallback = new Tessellator();
                // Mode 1 is GL_LINES, so every two vertices from line form one segment.
                fallback.func_78371_b(1);
                fallback.func_78369_a(1F, 0.32F, 0.08F, 0.95F);
                boxes(null, fallback);
                fallback.func_78381_a();
            }
        }
    }

    private void boxes(ScreenLineStream stream, Tessellator nativeLines) {
        for (int i = 0; i < positions.length; i += 3) {
            // Camera-relative coordinates; each box is expanded by 0.002 on every side, so its
            // edge length is 1.004.
            double x = positions[i] - RenderManager.field_78725_b - 0.002;
            double y = positions[i + 1] - RenderManager.field_78726_c - 0.002;
            double z = positions[i + 2] - RenderManager.field_78723_d - 0.002;
            double x2 = x + 1.004, y2 = y + 1.004, z2 = z + 1.004;
            // Twelve edges per box: four on the bottom face, four on the top face, then four
            // vertical.
            line(stream, nativeLines, x, y, z, x2, y, z);
            line(stream, nativeLines, x2, y, z, x2, y, z2);
            line(stream, nativeLines, x2, y, z2, x, y, z2);
            line(stream, nativeLines, x, y, z2, x, y, z);
            line(stream, nativeLines, x, y2, z, x2, y2, z);
            line(stream, nativeLines, x2, y2, z, x2, y2, z2);
            line(stream, nativeLines, x2, y2, z2, x, y2, z2);
            line(stream, nativeLines, x, y2, z2, x, y2, z);
            line(stream, nativeLines, x, y, z, x, y2, z);
            line(stream, nativeLines, x2, y, z, x2, y2, z);
            line(stream, nativeLines, x2, y, z2, x2, y2, z2);
            line(stream, nativeLines, x, y, z2, x, y2, z2);
        }
    }

    private static void line(ScreenLineStream stream, Tessellator nativeLines,
                             double x, double y, double z, double x2, double y2, double z2) {
        // A non-null stream selects the stream; otherwise the Tessellator gets two vertices per
        // segment.
        if (stream != null) stream.line(x, y, z, x2, y2, z2);
        else {
            nativeLines.func_78377_a(x, y, z);
            nativeLines.func_78377_a(x2, y2, z2);
        }
    }
}
