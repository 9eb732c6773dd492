/*
 * Starts a client-side server once and checks the Critical NEI recipe pages, the mixin list and
 * two display formulas. maps() gathers the construction and stellar recipe maps plus one map per
 * released machine kind. The catalogue test walks every recipe of those maps through its frontend:
 * it places the slots, draws the description and builds the tooltip. It also records which
 * operations it saw, so missing kinds fail once the loop ends. The mixin test reads the started
 * server's log and asks a fresh GTSRMixinPlugin directly, and the last test checks the power and
 * fusion-discount strings against numbers worked out from the recipe data.
 */
package com.velvelia.gtsr.client.nei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gtnewhorizons.modularui.api.math.Pos2d;
import com.velvelia.gtsr.api.recipe.CriticalNEILayout;
import com.velvelia.gtsr.api.recipe.CriticalRecipeFrontend;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.mixin.GTSRMixinPlugin;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.util.GTRecipe;
import gregtech.nei.GTNEIDefaultHandler;
import gregtech.nei.RecipeDisplayInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fluids.FluidStack;

/** The Critical NEI pages from the client start: every catalogue recipe laid out and drawn. */
class CriticalNEIShowcaseTest {
    /**
     * Set once in start and read again by previewMixinsWaitForTheirHost, which searches its log.
     */
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // The client-side start is what writes the mixin config line that the mixin test looks
        // for.
        server = MinecraftServer.start(Side.CLIENT);
    }

    static List<RecipeMap<?>> maps() {
        // Copied into an ArrayList because List.of is immutable and the loop below appends one map
        // per released kind.
        List<RecipeMap<?>> maps = new ArrayList<>(List.of(CriticalRecipeMaps.construction,
                CriticalRecipeMaps.stellarIrradiation, CriticalRecipeMaps.stellarLifecycle));
        for (CriticalMachineKind kind : CriticalMachineKind.releasedValues()) maps.add(CriticalRecipeMaps.forKind(kind));
        return maps;
    }

    /**
     * Job 5: every page of the catalogue (construction per released kind, solar, turbine, battery, sun, the stellar
     * maps) gets its slots inside the 170 x 174 panel without overlap, its description drawn (but on the battery's
     * chemical pages, whose bar GL scales) and its tooltip lines.
     */
    @Test
    void everyCataloguePageIsLaidOutAndDrawn() {
        Set<String> operations = new HashSet<>();
        for (RecipeMap<?> map : maps()) {
            CriticalRecipeFrontend frontend = (CriticalRecipeFrontend) map.getFrontend();
            // An empty map fails with its unlocalized name as the message, so a map with no
            // recipes cannot pass the loop by doing nothing.
            assertFalse(map.getAllRecipes().isEmpty(), map.unlocalizedName);
            for (GTRecipe recipe : map.getAllRecipes()) {
                CriticalRecipeMaps.DisplayInfo info = CriticalRecipeMaps.displayInfo(recipe);
                // Construction recipes are keyed as "build." plus their kind key and all others by
                // operation name. The checks after the loop need every released kind and the
                // turbine, solar_dust and sun operations to appear at least once.
                operations.add(info.construction() ? "build." + info.kind.key : info.operation);
                // On the construction map the fluids and items come from the CriticalRecipeMaps
                // helpers instead of mFluidInputs and mInputs, so the slot counts asked for must
                // come from the same source.
                FluidStack[] fluids = map == CriticalRecipeMaps.construction ? CriticalRecipeMaps.constructionFluids(recipe)
                        : recipe.mFluidInputs;
                int items = map == CriticalRecipeMaps.construction ? CriticalRecipeMaps.constructionItems(recipe).length
                        : recipe.mInputs.length;
                // All four slot groups go into one list so the overlap check also compares inputs
                // with outputs and items with fluids.
                List<Pos2d> slots = new ArrayList<>(frontend.getItemInputPositions(items));
                slots.addAll(frontend.getItemOutputPositions(recipe.mOutputs.length));
                slots.addAll(frontend.getFluidInputPositions(fluids.length));
                slots.addAll(frontend.getFluidOutputPositions(recipe.mFluidOutputs.length));
                Set<String> taken = new HashSet<>();
                for (Pos2d slot : slots) {
                    // A slot must fit whole: x from WINDOW_X up to WINDOW_X + WIDTH - SLOT, and y
                    // from 0 up to WINDOW_Y + HEIGHT - SLOT. For example, a slot at x = WINDOW_X +
                    // WIDTH - SLOT passes, and one pixel further right fails.
                    assertTrue(slot.x >= CriticalNEILayout.WINDOW_X && slot.x + CriticalNEILayout.SLOT
                            <= CriticalNEILayout.WINDOW_X + CriticalNEILayout.WIDTH && slot.y >= 0
                            && slot.y + CriticalNEILayout.SLOT <= CriticalNEILayout.WINDOW_Y + CriticalNEILayout.HEIGHT,
                            info.operation + " slot " + slot.x + "," + slot.y);
                    // Overlap is detected by identical top-left corners: Set.add returns false on
                    // a repeated "x,y" key.
                    assertTrue(taken.add(slot.x + "," + slot.y), info.operation + " overlaps at " + slot.x + "," + slot.y);
                }
                // The chemical page's efficiency bar is scaled with GL: drawn only where GL is.
                if (info.compound == null) frontend.drawDescription(new RecipeDisplayInfo(recipe));
                // Called with a null stack and an empty list. The whole returned list is then
                // compared with the showcase helper's expected lines for plasma or solar recipes.
                List<String> tip = frontend.handleNEIItemTooltip(null, new ArrayList<>(),
                        new GTNEIDefaultHandler.CachedDefaultRecipe(recipe));
                if (info.plasma != null) assertEquals(CriticalNEIShowcase.plasmaTooltip(info.plasma), tip);
                if (info.solar != null) assertEquals(CriticalNEIShowcase.solarTooltip(info.solar), tip);
            }
        }
        // Each released kind must have had at least one construction recipe in the catalogue.
        for (CriticalMachineKind kind : CriticalMachineKind.releasedValues()) assertTrue(operations.contains("build." + kind.key), kind.key);
        // Passing the set's contents as the message shows which operations were actually found.
        assertTrue(operations.containsAll(List.of("turbine", "solar_dust", "sun")), operations.toString());
    }

    /**
     * The preview and Angelica mixins are listed for the client and kept off by the plugin where their host's shape is
     * absent (no BlockRenderer6343 or Celeritas meshing task here); the machine-visual ones apply.
     */
    @Test
    void previewMixinsWaitForTheirHost() {
        // Takes the first log line that lists the mixin config; orElseThrow fails the test if that
        // line was never logged.
        String listed = server.log().stream().filter(line -> line.startsWith("Mixin config mixins.gtsr.json")).findFirst()
                .orElseThrow();
        assertTrue(listed.contains("RenderBlocksMachineVisualMixin") && listed.contains("WorldRendererMachineVisualMixin"));
        assertFalse(listed.contains("nei.") || listed.contains("angelica."), listed);
        // The plugin is queried directly: the preview mixin aimed at the BlockRenderer6343 world
        // class is refused, while the machine-visual mixin on RenderBlocks is applied.
        GTSRMixinPlugin plugin = new GTSRMixinPlugin();
        assertFalse(plugin.shouldApplyMixin("blockrenderer6343.client.world.TrackedDummyWorld",
                "com.velvelia.gtsr.mixin.nei.CriticalPreviewWorldMixin"));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.renderer.RenderBlocks",
                "com.velvelia.gtsr.mixin.RenderBlocksMachineVisualMixin"));
    }

    /** Power shows amperes past the top tier's voltage, rounded up; a fusion page's discount is its saving on the native cost. */
    @Test
    void powerAndDiscountRules() {
        // The voltage stored at index 14 of GTValues.V, used as the limit past which amperes are
        // shown.
        long top = gregtech.api.enums.GTValues.V[14];
        assertTrue(CriticalNEIShowcase.power(100).contains("1A "));
        // top * 2 + 1 is one EU above two top-tier amps, so rounding up gives 3A.
        assertTrue(CriticalNEIShowcase.power(top * 2 + 1).contains("3A "));
        for (GTRecipe recipe : CriticalRecipeMaps.forKind(CriticalMachineKind.SUN).getAllRecipes()) {
            CriticalRecipeMaps.DisplayInfo info = CriticalRecipeMaps.displayInfo(recipe);
            // Recipes without a positive native EU/t are skipped, which keeps the division below
            // from using zero.
            if (info.nativeEut <= 0) continue;
            // Saving as a percentage of the native cost: with nativeEut 1000 and baseEu 800 this
            // gives 100 * 200 / 1000 = 20.0.
            double saving = 100.0 * (info.nativeEut - info.baseEu.doubleValue()) / info.nativeEut;
            // Grouping commas are stripped before parsing, and the 1e-4 tolerance allows for the
            // rounding in the printed value.
            assertEquals(saving, Double.parseDouble(CriticalNEIShowcase.fusionDiscount(info).replace(",", "")), 1e-4);
        }
    }
}
