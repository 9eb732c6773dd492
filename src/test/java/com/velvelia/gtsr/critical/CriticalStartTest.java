/*
 * Checks on a fresh server that start-up registered what the Critical machine needs. That covers
 * the loom and one controller per kind at consecutive ids, the ME and pressure hatches, the
 * blocks, fluid and casing textures, the chunk-ticket callback and the mixins. It then reads each
 * recipe's display info to compare the kinds and operations of the recipe maps with expected sets,
 * and checks that the sun map holds as many recipes as the fusion map. The operations helper
 * gathers the operation names of one map's recipes into a set.
 */
package com.velvelia.gtsr.critical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CriticalFoundationMaterials;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMaterials;
import com.velvelia.gtsr.common.critical.CriticalRenderAnchors;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.base.MTEPressureSteamOutputHatch;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputBusME;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalOutputME;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTRecipe;
import gregtech.common.blocks.ItemMachines;
import net.minecraft.block.Block;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeChunkManager;

/** Job 1: the start registers the Critical machine's parts and fills its NEI catalogues. */
class CriticalStartTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // Started without CriticalFixture, since only what start-up registers is checked here.
        server = MinecraftServer.start(Side.SERVER);
    }

    @Test
    void machinesBlocksFluidTexturesTicketsMixinsAndCataloguesAreInPlace() {
        // The loom, then a controller per kind (the unreleased ones frozen), at their ids in the kinds' order.
        for (int i = 0; i <= CriticalMachineKind.values().length; i++) {
            // Index i maps to kind i - 1 and to the item-list entry i places after CriticalLoom,
            // so both the ids and GTSRItemList must follow the kinds' enum order.
            MTECriticalMachine machine = assertInstanceOf(MTECriticalMachine.class,
                GregTechAPI.METATILEENTITIES[MetaTileEntityID.CRITICAL_LOOM.ID + i]);
            // The loom carries no preset kind, which is why index 0 expects null.
            assertEquals(i == 0 ? null : CriticalMachineKind.values()[i - 1], machine.getPresetKind());
            // assertSame requires the item form to resolve to the very instance registered at that
            // id.
            assertSame(machine, ItemMachines.getMetaTileEntity(GTSRItemList.values()[GTSRItemList.CriticalLoom.ordinal() + i].get(1)));
        }
        assertInstanceOf(MTEHatchCriticalInputME.class, GregTechAPI.METATILEENTITIES[MetaTileEntityID.HATCH_CRITICAL_INPUT_ME.ID]);
        assertInstanceOf(MTEHatchCriticalInputBusME.class, GregTechAPI.METATILEENTITIES[MetaTileEntityID.HATCH_CRITICAL_INPUT_BUS_ME.ID]);
        assertInstanceOf(MTEHatchCriticalOutputME.class, GregTechAPI.METATILEENTITIES[MetaTileEntityID.HATCH_CRITICAL_OUTPUT_ME.ID]);
        assertInstanceOf(MTEHatchCriticalOutputBusME.class, GregTechAPI.METATILEENTITIES[MetaTileEntityID.HATCH_CRITICAL_OUTPUT_BUS_ME.ID]);
        assertInstanceOf(MTEPressureSteamOutputHatch.class, ItemMachines.getMetaTileEntity(GTSRItemList.PressureSteamOutputHatch.get(1)));

        // The lookup by registry name must give the same block CriticalMaterials hands out for the
        // material key.
        assertSame(CriticalMaterials.block("v2_reinforced_panel", false), Block.field_149771_c.func_82594_a("gtsr:critical_v2_reinforced_panel"));
        assertSame(CriticalRenderAnchors.BLOCK, Block.field_149771_c.func_82594_a("gtsr:critical_render_anchor"));
        assertNotNull(CriticalFoundationMaterials.fluid(1000));
        assertNotNull(Textures.BlockIcons.getCasingTextureForId(15872));
        assertNotNull(Textures.BlockIcons.getCasingTextureForId(15873));
        // Forge hands out a ticket only to a mod that has set a loading callback, so a non-null
        // ticket from the gtsr mod container proves the callback is in place.
        assertNotNull(ForgeChunkManager.requestTicket(Loader.instance().getIndexedModList().get("gtsr").getMod(),
            server.func_71218_a(0), ForgeChunkManager.Type.NORMAL), "the mod's ticket callback is set");
        // Each mixin must be listed under its mixins.gtsr.json name; the mixin's own name is the
        // failure message.
        for (String mixin : new String[] { "CriticalMEOutputProviderAccess", "MixinBlockCriticalProtection",
            "MixinEntityCriticalProtection", "MixinWorldCriticalClearance" }) {
            assertTrue(server.mixins().contains("mixins.gtsr.json:" + mixin), mixin);
        }

        Set<CriticalMachineKind> built = EnumSet.noneOf(CriticalMachineKind.class);
        // Only the construction map says which kinds can be built: an unreleased kind with a
        // recipe, or a released one without, makes the sets differ.
        for (GTRecipe recipe : CriticalRecipeMaps.construction.getAllRecipes()) built.add(CriticalRecipeMaps.displayInfo(recipe).kind);
        assertEquals(EnumSet.copyOf(CriticalMachineKind.releasedValues()), built);
        // Maps are compared by operation names as sets, so recipe counts and duplicate operations
        // do not matter.
        assertEquals(Set.of("solar_water", "solar_salt", "solar_plasma"), operations(CriticalRecipeMaps.forKind(CriticalMachineKind.SOLAR)));
        assertEquals(Set.of("turbine"), operations(CriticalRecipeMaps.forKind(CriticalMachineKind.TURBINE)));
        assertEquals(Set.of("chemical_compound"), operations(CriticalRecipeMaps.forKind(CriticalMachineKind.BATTERY)));
        assertEquals(Set.of("stellar_ignition", "stellar_sustain"), operations(CriticalRecipeMaps.stellarLifecycle));
        assertEquals(Set.of("solar_dust"), operations(CriticalRecipeMaps.stellarIrradiation));
        // Compared by size only: the sun map must hold exactly as many recipes as the fusion map.
        assertEquals(RecipeMaps.fusionRecipes.getAllRecipes().size(),
            CriticalRecipeMaps.forKind(CriticalMachineKind.SUN).getAllRecipes().size(), "every native fusion recipe is mirrored");
        // Any assembler recipe whose first output is the panel block's item shows the shell
        // recipes were added.
        assertTrue(RecipeMaps.assemblerRecipes.getAllRecipes().stream()
            .anyMatch(r -> r.mOutputs[0].func_77973_b() == net.minecraft.item.Item.func_150898_a(CriticalMaterials.block("v2_reinforced_panel", false))),
            "the shells' manufacturing recipes");
    }

    /**
     * Reads each recipe's operation through displayInfo; an empty map gives an empty set.
     */
    static Set<String> operations(RecipeMap<?> map) {
        Set<String> operations = new HashSet<>();
        for (GTRecipe recipe : map.getAllRecipes()) operations.add(CriticalRecipeMaps.displayInfo(recipe).operation);
        return operations;
    }
}
