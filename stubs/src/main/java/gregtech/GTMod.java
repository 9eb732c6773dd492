// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added; GT's own load.
package gregtech;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.GTValues;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.GTModHandler;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipeConstants;
import gregtech.common.blocks.ItemMachines;
import gregtech.common.items.GTIntegratedCircuitItem;
import gregtech.common.items.ItemFluidDisplay;
import gregtech.common.items.MetaGeneratedItem01;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The launcher makes one GTMod for the host mod "gregtech" and runs its pre-init where GT's falls in the load order. */
public final class GTMod {
    public static final GTProxy proxy = new GTProxy();

    /**
     * GT's pre-init: the machine block and its item and the machine tile entity registered, material init (the mods'
     * handlers run, generated ids take their slots), a fluid or gas named after each material that has one (steam is
     * IC2's "steam") and its plasma ("plasma.name") and molten form ("molten.name"), supercritical steam, the ore block
     * (an ore stack for each material with ores), the generated-materials item with its dusts, cells, parts and
     * circuits and the components (a cell holds 1000 L of its material's fluid or gas), the programmed circuit, and the
     * fluid display item.
     */
    @Mod.EventHandler
    public void onPreLoad(FMLPreInitializationEvent event) {
        Materials.init();
        GameRegistry.registerBlock(GregTechAPI.sBlockMachines, ItemMachines.class, "gt.blockmachines");
        GameRegistry.registerTileEntity(BaseMetaTileEntity.class, "BaseMetaTileEntity");
        Materials.Steam.mGas = GTModHandler.getSteam(1L).getFluid();
        for (Materials material : Materials.getMaterialsMap().values()) {
            if (material.mFluid != null || material.mGas != null) continue;
            int rgb = material.mRGBa[0] << 16 | material.mRGBa[1] << 8 | material.mRGBa[2];
            if (material.hasCorrespondingFluid()) material.mFluid = fluid(material.mName, rgb);
            else if (material.hasCorrespondingGas()) material.mGas = fluid(material.mName, rgb);
            if (material.hasPlasma()) material.mPlasma = fluid("plasma." + material.mName, rgb);
            if (material.hasMolten()) material.mStandardMoltenFluid = fluid("molten." + material.mName, rgb);
        }
        fluid("supercriticalsteam", 0xFFFFFF);
        GameRegistry.registerBlock(GregTechAPI.sBlockOres1, "gt.blockores");
        for (Materials material : GregTechAPI.sGeneratedMaterials) {
            if (material != null && OrePrefixes.crushed.doGenerateItem(material)) {
                GTOreDictUnificator.set(OrePrefixes.ore, material, new ItemStack(GregTechAPI.sBlockOres1, 1, material.mMetaItemSubID));
            }
        }
        MetaGeneratedItem01 items = new MetaGeneratedItem01();
        GameRegistry.registerItem(items, "gt.metaitem.01");
        items.setComponents();
        GTIntegratedCircuitItem circuit = new GTIntegratedCircuitItem();
        GameRegistry.registerItem(circuit, "gt.integrated_circuit");
        ItemList.Circuit_Integrated.set(circuit);
        for (Materials material : GregTechAPI.sGeneratedMaterials) {
            if (material == null) continue;
            FluidStack contents = material.mFluid != null ? material.getFluid(1000) : material.getGas(1000);
            if (contents != null && OrePrefixes.cell.doGenerateItem(material)) {
                FluidContainerRegistry.registerFluidContainer(contents, GTOreDictUnificator.get(OrePrefixes.cell, material, 1), null);
            }
            if (material.mPlasma != null && OrePrefixes.cellPlasma.doGenerateItem(material)) {
                FluidContainerRegistry.registerFluidContainer(material.getPlasma(1000),
                        GTOreDictUnificator.get(OrePrefixes.cellPlasma, material, 1), null);
            }
        }
        ItemFluidDisplay display = new ItemFluidDisplay();
        GameRegistry.registerItem(display, "gt.GregTech_FluidDisplay");
        ItemList.Display_Fluid.set(display);
    }

    /**
     * GT's post-init recipes the project reads: a few fusion recipes (with their start-up EU), the
     * plasma generator fuels of their plasmas (cells, EU per litre as the special value) and two
     * diesel generator fuels.
     */
    @Mod.EventHandler
    public void onPostLoad(FMLPostInitializationEvent event) {
        fusion(Materials.Deuterium.getGas(125), Materials.Tritium.getGas(125), Materials.Helium.getPlasma(125), 16, 4096,
                40_000_000L);
        fusion(Materials.Carbon.getMolten(125), Materials.Helium3.getGas(125), Materials.Oxygen.getPlasma(125), 32, 4096,
                80_000_000L);
        fusion(Materials.Lithium.getMolten(16), Materials.Tungsten.getMolten(16), Materials.Iridium.getMolten(16), 32,
                32768, 300_000_000L);
        plasmaFuel(Materials.Helium, 81_920);
        plasmaFuel(Materials.Oxygen, 126_392);
        dieselFuel(Materials.Diesel, 480);
        dieselFuel(Materials.LightFuel, 305);
    }

    private static void dieselFuel(Materials material, int euPerLitre) {
        GTValues.RA.stdBuilder().fluidInputs(material.getFluid(1000L)).duration(0).eut(0).specialValue(euPerLitre)
                .addTo(RecipeMaps.dieselFuels);
    }

    private static void fusion(FluidStack first, FluidStack second, FluidStack output, int ticks, int eut, long startup) {
        GTValues.RA.stdBuilder().fluidInputs(first, second).fluidOutputs(output).duration(ticks).eut(eut)
                .metadata(GTRecipeConstants.FUSION_THRESHOLD, startup).addTo(RecipeMaps.fusionRecipes);
    }

    private static void plasmaFuel(Materials material, int euPerLitre) {
        GTValues.RA.stdBuilder().itemInputs(GTOreDictUnificator.get(OrePrefixes.cellPlasma, material, 1))
                .duration(0).eut(0).specialValue(euPerLitre).addTo(RecipeMaps.plasmaFuels);
    }

    private static Fluid fluid(String name, int rgb) {
        Fluid fluid = new Fluid(name).setColor(rgb);
        FluidRegistry.registerFluid(fluid);
        return FluidRegistry.getFluid(fluid.getName());
    }

    public static final class GTProxy {
        private int neiCacheReloads;

        /** NEI's recipe cache is rebuilt from the maps; the stand-in counts the rebuilds. */
        public void reloadNEICache() { neiCacheReloads++; }

        public int neiCacheReloads() { return neiCacheReloads; }
    }
}
