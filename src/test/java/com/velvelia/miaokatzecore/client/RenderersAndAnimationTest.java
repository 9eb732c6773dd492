package com.velvelia.miaokatzecore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.animation.AnimationV1;
import com.velvelia.miaokatzecore.api.animation.EpochKey;
import com.velvelia.miaokatzecore.api.animation.SampledFrame;
import com.velvelia.miaokatzecore.api.animation.runtime.ResourceLedger;
import com.velvelia.miaokatzecore.api.animation.runtime.RuntimeGenerations;
import com.velvelia.miaokatzecore.api.animation.runtime.SessionLifecycle;
import com.velvelia.miaokatzecore.api.miaovision.SceneBody;
import com.velvelia.miaokatzecore.api.miaovision.SceneBounds;
import com.velvelia.miaokatzecore.api.miaovision.SceneSnapshot;
import com.velvelia.miaokatzecore.api.ui.component.UiRect;
import com.velvelia.miaokatzecore.client.animation.AnimationSession;
import com.velvelia.miaokatzecore.client.animation.ResourceOwner;
import com.velvelia.miaokatzecore.client.miaovision.MiaoVisionRenderer;
import com.velvelia.miaokatzecore.client.miaovision.SceneCamera;
import com.velvelia.miaokatzecore.client.miaovision.SceneViewport;
import com.velvelia.miaokatzecore.client.ui.MinecraftGuidanceRenderer;
import com.velvelia.miaokatzecore.client.ui.MinecraftUiRenderer;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * The UI, guidance and scene renderers check their input before any GL call; their drawing needs a
 * GL context and is not run. The animation session presents frames to its host and retires what a
 * change invalidates.
 */
class RenderersAndAnimationTest {
    @Test
    void renderersRefuseBadInputAndTheSessionPresentsAndRetires() throws Exception {
        MinecraftServer.start(Side.CLIENT);
        Minecraft mc = Minecraft.func_71410_x();

        MinecraftUiRenderer ui = new MinecraftUiRenderer(mc.field_71466_p, 427, 240, 854, 480);
        assertEquals(mc.field_71466_p.func_78256_a("Hi"), ui.textWidth("Hi"));
        assertThrows(IllegalStateException.class, () -> ui.fill(new UiRect(0, 0, 4, 4), 0xFFFFFFFF), "no pass begun");
        assertThrows(IllegalArgumentException.class, () -> new MinecraftUiRenderer(mc.field_71466_p, 0, 240, 854, 480));
        // An empty viewport draws nothing, so no GL scope is opened.
        MinecraftGuidanceRenderer.render(mc, new UiRect(10, 10, 20, 20), 0, 240, "Title", "Detail", 0L, true);

        MiaoVisionRenderer scene = new MiaoVisionRenderer();
        SceneBounds room = new SceneBounds(0, 0, 0, 10, 10, 10);
        SceneSnapshot escaped = new SceneSnapshot("demo.room", 1, 0,
                List.of(new SceneBody("crate", 0.5, 0.5, 0.5, 12, 5, 5)));
        Runnable draw = () -> scene.render(escaped, room, new SceneViewport(0, 0, 64, 64),
                new SceneCamera(30, 20, 1), id -> null, null);
        assertThrows(IllegalArgumentException.class, draw::run, "a body outside the room");
        scene.close();
        assertThrows(IllegalStateException.class, draw::run);

        List<String> host = new ArrayList<>();
        AnimationSession session = new AnimationSession(new EpochKey(1, 1, 1), fade(0.0, 1.0),
                new AnimationSession.TrustedHost() {
                    @Override public void present(SampledFrame frame) { host.add("present " + frame.value("fade")); }
                    @Override public void stopTransientEffects() { host.add("stop"); }
                    @Override public void close() { host.add("close"); }
                });
        assertTrue(session.present(500));
        ResourceLedger ledger = new ResourceLedger(0, 1024, 1, 0, 0, 0);
        ResourceOwner.Handle<AutoCloseable> texture = session.resources().own(
                session.ticket(RuntimeGenerations.Purpose.GPU_UPLOAD), () -> host.add("texture freed"),
                ledger.reserve(0, 512, 1, 0, 0, 0));
        session.suspend();
        assertFalse(session.present(700));
        session.resume();
        // A new document retires the texture uploaded for the old one and frees its budget.
        session.replaceDocument(fade(1.0, 0.0));
        assertFalse(texture.valid());
        assertEquals(0, ledger.used(ResourceLedger.Dimension.GPU_BYTES));
        assertTrue(session.present(250));
        session.close();
        assertEquals(SessionLifecycle.State.CLOSED, session.state());
        assertEquals(List.of("present 0.5", "stop", "stop", "texture freed", "present 0.75", "stop", "close"), host);
    }

    private static AnimationV1.Document fade(double from, double to) {
        return new AnimationV1.Document("demo:fade", 0, 1000, 1L, List.of(new AnimationV1.Track("fade", "crate",
                AnimationV1.Property.OPACITY, List.of(new AnimationV1.Key(0, from, AnimationV1.Interpolation.LINEAR),
                        new AnimationV1.Key(1000, to, AnimationV1.Interpolation.LINEAR)))), List.of(), Set.of());
    }
}
