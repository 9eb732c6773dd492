package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.client.critical.CriticalFX;
import com.velvelia.gtsr.client.critical.CriticalRenderMetrics;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.server.MinecraftServer;

/** Job 3 (FX): a built Critical machine's effects follow its kind, its work and the viewer's distance and settings. */
class CriticalFXTest {
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start(Side.CLIENT);
    }

    private static void frame() {
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.0F));
    }

    @Test
    void sunAndSolarEffectsFollowTheirWorkAndOtherKindsDrawNone() throws Exception {
        Tessellator tessellator = new Tessellator();
        CriticalFixture sun = new CriticalFixture(server, 0, 0).withHatches();
        sun.build(CriticalMachineKind.SUN);
        frame();
        int idle = CriticalFX.render(sun.state, 100.0, tessellator);
        assertEquals(64, CriticalRenderMetrics.lastSunParticles, "the idle star");
        sun.state.setRuntimeBatch(200, 400, 1, "");
        frame();
        assertTrue(CriticalFX.render(sun.state, 100.0, tessellator) > idle);
        assertEquals(96, CriticalRenderMetrics.lastSunParticles, "the working star");

        CriticalFixture solar = new CriticalFixture(server, 1200, 0).withHatches();
        solar.build(CriticalMachineKind.SOLAR);
        frame();
        int dawn = CriticalFX.render(solar.state, 100.0, tessellator);
        solar.state.setRuntimeBatch(200, 400, 1, "");
        frame();
        int noon = CriticalFX.render(solar.state, 100.0, tessellator);
        assertTrue(dawn > 0 && noon > dawn, dawn + " then " + noon);

        CriticalFixture turbine = new CriticalFixture(server, 2400, 0).withHatches();
        turbine.build(CriticalMachineKind.TURBINE);
        turbine.state.setRuntimeBatch(200, 400, 1, "");
        assertEquals(0, CriticalFX.render(turbine.state, 100.0, tessellator));

        // Far away or on minimal particles nothing is drawn; further off, fewer are.
        sun.state.setRuntimeBatch(200, 400, 1, "");
        frame();
        assertEquals(0, CriticalFX.render(sun.state, 200.0 * 200.0, tessellator));
        int far = CriticalFX.render(sun.state, 170.0 * 170.0, tessellator);
        assertEquals(96 / 4, far);
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 2;
        assertEquals(0, CriticalFX.render(sun.state, 100.0, tessellator));
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 0;

        // One frame's budget is shared: once spent, nothing more is drawn until the next frame.
        frame();
        int drawn = 0;
        for (int i = 0; i < 20; i++) drawn += CriticalFX.render(sun.state, 100.0, tessellator);
        assertEquals(1536, drawn);
        assertEquals(0, CriticalFX.render(sun.state, 100.0, tessellator));
        frame();
        assertEquals(96, CriticalFX.render(sun.state, 100.0, tessellator));
    }
}
