/*
 * show sets the key, the world and the countdown. The client tick handler counts down at the end
 * of each tick and zeroes the count when the world has changed, and the overlay handler draws
 * while the count is above zero. The state is static, so a new show replaces the title on screen
 * and restarts the countdown. register must run before any title appears; later calls do nothing.
 */
package com.velvelia.gtsr.client.lore;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.util.StatCollector;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The title shown on entering a structure: its translated key, centred in the upper third of the
 * screen for 60 client ticks (fading over the last 20), and dropped at once when the world changes.
 */
@SideOnly(Side.CLIENT)
public final class StructureTitleOverlay {

    static final int TICKS = 60;
    private static String key;
    private static WorldClient world;
    private static int ticksLeft;
    private static boolean registered;

    private StructureTitleOverlay() {}

    public static void register() {
        if (registered) return;
        // One instance is registered on both buses: the FML bus delivers its ticks and the Forge
        // bus its overlay events.
        StructureTitleOverlay overlay = new StructureTitleOverlay();
        FMLCommonHandler.instance().bus().register(overlay);
        MinecraftForge.EVENT_BUS.register(overlay);
        registered = true;
    }

    public static void show(WorldClient shownIn, String titleKey) {
        key = titleKey;
        world = shownIn;
        ticksLeft = TICKS;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ticksLeft <= 0) return;
        // Compared by identity with the world given to show.
        if (Minecraft.func_71410_x().field_71441_e != world) ticksLeft = 0;
        else ticksLeft--;
    }

    @SubscribeEvent
    public void render(RenderGameOverlayEvent.Post event) {
        // Draws once per frame, after the ALL element only.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || ticksLeft <= 0) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ScaledResolution resolution = new ScaledResolution(minecraft, minecraft.field_71443_c, minecraft.field_71440_d);
        String text = StatCollector.func_74838_a(key);
        // Alpha stays full until 20 ticks remain, then falls linearly and never drops below 4.
        // Example: 10 ticks left gives 10 * 255 / 20 = 127.
        int alpha = Math.max(4, Math.min(255, ticksLeft * 255 / 20));
        // The alpha goes in the top byte of the colour; the x position centres the text by
        // subtracting its width.
        minecraft.field_71466_p.func_78276_b(text, (resolution.func_78326_a() - minecraft.field_71466_p.func_78256_a(text)) / 2,
            resolution.func_78328_b() / 3, alpha << 24 | 0xE8D49A);
    }
}
