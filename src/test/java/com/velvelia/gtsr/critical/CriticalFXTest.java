/*
 * Checks the client-side star and solar effects of built Critical machines. Each test builds a
 * machine through CriticalFixture on a client-side server. It then posts a render-tick start with
 * frame() to open a new frame. Finally it calls CriticalFX.render with a machine state, a squared
 * viewer distance and a Tessellator, and compares the returned count with CriticalRenderMetrics.
 * Both tests share one server, and every fixture sits at its own x. Calls within one frame share a
 * particle budget, so frame() must come before each measurement that needs a fresh one.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.client.critical.CriticalFX;
import com.velvelia.gtsr.client.critical.CriticalRenderAnchorRenderer;
import com.velvelia.gtsr.client.critical.CriticalRenderMetrics;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalRenderAnchors;
import com.velvelia.gtsr.common.critical.TileEntityCriticalRenderAnchor;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;

/** Job 3 (FX): a built Critical machine's effects follow its kind, its work and the viewer's distance and settings. */
class CriticalFXTest {
    /**
     * Started once for the class; every fixture in both tests is placed in its world.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = CriticalFixture.start(Side.CLIENT);
    }

    /**
     * Posts a render-tick START. The later asserts show this resets the per-frame draw budget, so
     * every render expected to draw needs one first.
     */
    private static void frame() {
        FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.0F));
    }

    @Test
    void sunAndSolarEffectsFollowTheirWorkAndOtherKindsDrawNone() throws Exception {
        Tessellator tessellator = new Tessellator();
        CriticalFixture sun = new CriticalFixture(server, 0, 0).withHatches();
        sun.build(CriticalMachineKind.SUN);
        frame();
        // The second argument is a squared distance, so 100.0 means ten blocks. The idle star
        // draws 64 particles, and lastSunParticles records that count.
        int idle = CriticalFX.render(sun.state, 100.0, tessellator);
        assertEquals(64, CriticalRenderMetrics.lastSunParticles, "the idle star");
        // Starting a runtime batch makes the machine count as working, which raises the star from
        // 64 to 96 particles.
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
        // A turbine returns 0 even while working, so no frame() is needed before this call.
        assertEquals(0, CriticalFX.render(turbine.state, 100.0, tessellator));

        // Far away or on minimal particles nothing is drawn; further off, fewer are.
        sun.state.setRuntimeBatch(200, 400, 1, "");
        frame();
        assertEquals(0, CriticalFX.render(sun.state, 200.0 * 200.0, tessellator));
        // At 170 blocks (squared 28,900) the working star's 96 particles fall to a quarter, 24. At
        // 200 blocks (squared 40,000) none are drawn.
        int far = CriticalFX.render(sun.state, 170.0 * 170.0, tessellator);
        assertEquals(96 / 4, far);
        // With this set to 2 the render draws nothing even at ten blocks. Putting 0 back right
        // after lets the budget check below draw again.
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 2;
        assertEquals(0, CriticalFX.render(sun.state, 100.0, tessellator));
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 0;

        // One frame's budget is shared: once spent, nothing more is drawn until the next frame.
        frame();
        int drawn = 0;
        // Twenty calls at 96 each would be 1920, but the frame's budget stops them at 1536, which
        // is sixteen full draws. The next call in the same frame draws 0, and only the next
        // frame() restores 96.
        for (int i = 0; i < 20; i++) drawn += CriticalFX.render(sun.state, 100.0, tessellator);
        assertEquals(1536, drawn);
        assertEquals(0, CriticalFX.render(sun.state, 100.0, tessellator));
        frame();
        assertEquals(96, CriticalFX.render(sun.state, 100.0, tessellator));
    }

    /** The client's copy of a formed solar array's render anchor carries its state to its bound renderer's CriticalFX call. */
    @Test
    void theAnchorsRendererIsBoundAndItsClientCopyCarriesTheFormedSolarState() throws Exception {
        CriticalFixture solar = new CriticalFixture(server, 3600, 0).withHatches();
        solar.build(CriticalMachineKind.SOLAR);
        // Two ticks let the formed anchor reach the client world before its tile entity is looked
        // up at the anchor's coordinates.
        solar.tick(2);
        TileEntity copy = Minecraft.func_71410_x().field_71441_e.func_147438_o(CriticalRenderAnchors.getX(solar.state),
            CriticalRenderAnchors.getY(solar.state), CriticalRenderAnchors.getZ(solar.state));
        solar.tick(1);
        // The dispatcher's class-to-renderer map must hold a CriticalRenderAnchorRenderer for the
        // client copy's class.
        assertInstanceOf(CriticalRenderAnchorRenderer.class,
            TileEntityRendererDispatcher.field_147556_a.field_147559_m.get(copy.getClass()));
        CriticalMachineState visual = ((TileEntityCriticalRenderAnchor) copy).getVisualState();
        assertTrue(visual.isStructureValidated());
        assertEquals(solar.state.getMeshOriginX(), visual.getMeshOriginX());
        frame();
        // The visual state read from the client copy is enough, after a fresh frame, for a nonzero
        // draw.
        assertTrue(CriticalFX.render(visual, 100.0, new Tessellator()) > 0);
    }
}
