package com.velvelia.miaokatzecore.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.velvelia.miaokatzecore.api.camera.CameraPose;
import com.velvelia.miaokatzecore.api.camera.CameraRay;
import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.api.camera.OrthographicProjection;
import com.velvelia.miaokatzecore.api.camera.ProjectedPoint;
import com.velvelia.miaokatzecore.api.camera.RayInterval;
import com.velvelia.miaokatzecore.client.camera.hud.CameraHudLayout;
import com.velvelia.miaokatzecore.client.camera.hud.CameraPointerCapture;
import com.velvelia.miaokatzecore.mixin.camera.MixinAngelicaFpsReducer;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.server.MinecraftServer;

/**
 * The camera as the client start joins it. The per-tick lifecycle and raw input need a window
 * (LWJGL Display), which this machine lacks; leasing, the automatic pause, the HUD layout, frame
 * picking and release run here.
 */
class WorldCameraTest {
    @Test
    void ownerLeasesTheViewPicksThroughItsFrameAndReleasesIt() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        for (String name : List.of("MixinEntityRenderer", "MixinMinecraft", "MixinMovementInputFromOptions",
                "MixinKeyBinding", "MixinEntity")) {
            assertTrue(server.mixins().contains("mixins.miaokatzecore.camera.json:camera." + name), name);
        }
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient world = new WorldClient();
        mc.field_71441_e = world;
        ScaledResolution gui = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        CameraPose pose = new CameraPose(0.5, 63.5, 0.5, 0.0, 90.0);
        WorldCameras.Source source = (partialTicks, width, height) ->
                new WorldCameras.View(pose, OrthographicProjection.scaled(width, height, 16.0, 1.0), true);

        // Angelica's automatic pause opens its menu through the camera, which remembers it.
        Method pause = MixinAngelicaFpsReducer.class.getDeclaredMethod("core$automaticPause", Minecraft.class, Operation.class);
        pause.setAccessible(true);
        pause.invoke(null, mc, (Operation<Void>) args -> { mc.field_71462_r = new GuiIngameMenu(); return null; });
        assertTrue(WorldCameraHooks.isAutomaticPauseScreen());
        assertFalse(CameraActivity.releasesForGui(true, WorldCameras.GuiPolicy.RELEASE, WorldCameraHooks.isAutomaticPauseScreen()));
        mc.field_71462_r = new GuiIngameMenu();
        assertFalse(WorldCameraHooks.isAutomaticPauseScreen());
        mc.field_71462_r = null;

        List<String> revoked = new ArrayList<>();
        WorldCameras.Lease map = WorldCameras.tryAcquire("map", world, 5, source, () -> revoked.add("map"));
        assertNull(WorldCameras.tryAcquire("preview", world, 5, source, () -> revoked.add("preview")));
        WorldCameras.Lease preview = WorldCameras.tryActivate("preview", world, 5, source, () -> revoked.add("preview"));
        assertFalse(map.active());
        assertEquals("preview", WorldCameras.currentOwnerId());
        map.close();
        assertEquals(List.of("map"), revoked);

        // The HUD panel in GUI units; a press at display pixels maps onto its controls.
        CameraHudLayout hud = new CameraHudLayout(gui.func_78326_a(), gui.func_78328_b(), 4, 4, 192, false);
        assertSame(CameraHudLayout.Control.YAW_MINUS, hud.hit(
                CameraPointerCapture.guiX(26, mc.field_71443_c, gui.func_78326_a()),
                CameraPointerCapture.guiY(mc.field_71440_d - 1 - 64, mc.field_71440_d, gui.func_78328_b())));
        assertSame(CameraHudLayout.Control.COLLAPSE, hud.hit(4 + 180, 4 + 5));
        assertEquals(0.5, hud.sliderFraction(4 + 96), 1e-9);

        // A top-down frame with the world cut above y 64: the centre ray falls through the anchor,
        // and picking starts at the cut.
        HeightSlice slice = HeightSlice.below(64, 0.0);
        WorldCameras.View view = source.sample(0.0F, gui.func_78326_a(), gui.func_78328_b());
        CameraFrame frame = new CameraFrame("preview", 2L, pose, view.projection, mc.field_71443_c, mc.field_71440_d,
                gui.func_78326_a(), gui.func_78328_b(), 1L, 1L, slice, slice, slice, SliceState.READY, true);
        CameraRay ray = frame.ray(mc.field_71443_c / 2.0, mc.field_71440_d / 2.0);
        assertEquals(0.5, ray.originX(), 1e-9);
        assertEquals(-1.0, ray.directionY(), 1e-9);
        RayInterval picked = new RayInterval(ray, 0.0, view.projection.far() - view.projection.near()).clip(slice);
        assertEquals(64.0, ray.originY() + ray.directionY() * picked.minDistance(), 1e-9);
        ProjectedPoint anchor = frame.project(0.5, 63.5, 0.5);
        assertEquals(0.0, anchor.ndcX(), 1e-9);
        assertEquals(0.0, anchor.ndcY(), 1e-9);

        // Releasing the lease revokes it and the hooks report no frame, settings or controls.
        preview.close();
        assertEquals(List.of("map", "preview"), revoked);
        assertNull(WorldCameras.currentOwnerId());
        assertNull(WorldCameraHooks.frame());
        assertNull(WorldCameraHooks.settings());
        assertSame(CameraControls.NONE, WorldCameraHooks.controls());
    }
}
