/*
 * Registers one Forge event-bus listener that acts only while WorldCameraHooks reports both a
 * frame and settings. Before the crosshair is drawn, it cancels that element when the HUD setting
 * is HIDDEN. After the whole overlay is drawn, it renders the camera HUD with the current
 * controls.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.client.camera.hud.CameraHud;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public final class CameraClientEvents
{
    /**
     * A static flag, so install registers at most one listener no matter how often it is called.
     */
    private static boolean installed;

    static void install()
    {
        if( installed )
        {
            return;
        }
        installed = true;
        MinecraftForge.EVENT_BUS.register( new CameraClientEvents() );
    }

    @SubscribeEvent
    public void beforeOverlay( RenderGameOverlayEvent.Pre event )
    {
        // Only the crosshair element is considered; every other Pre event passes through
        // untouched.
        if( event.type != RenderGameOverlayEvent.ElementType.CROSSHAIRS )
        {
            return;
        }
        CameraFrame frame = WorldCameraHooks.frame();
        CameraSettings settings = WorldCameraHooks.settings();
        if( frame != null && settings != null &&
            settings.hud().crosshair() == CameraSettings.Hud.Crosshair.HIDDEN )
        {
            // Cancelling the Pre event skips drawing the crosshair for this frame.
            event.setCanceled( true );
        }
    }

    @SubscribeEvent
    public void afterOverlay( RenderGameOverlayEvent.Post event )
    {
        // Filtering on ALL draws the HUD once per overlay pass, after every element.
        if( event.type != RenderGameOverlayEvent.ElementType.ALL )
        {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if( mc.field_71462_r != null || !mc.field_71415_G )
        {
            return;
        }

        CameraFrame frame = WorldCameraHooks.frame();
        CameraSettings settings = WorldCameraHooks.settings();
        if( frame != null && settings != null )
        {
            CameraHud.render( frame, settings, WorldCameraHooks.controls() );
        }
    }
}
