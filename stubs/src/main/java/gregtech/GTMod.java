// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added; GT's own load.
package gregtech;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import gregtech.api.GregTechAPI;
import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTOreDictUnificator;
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
     * GT's pre-init: the machine tile entity registered, material init (the mods' handlers run, generated ids take their slots), a
     * fluid and a gas named after each material that has one (steam is IC2's "steam") and supercritical steam, the ore
     * block (an ore stack for each material with ores), the generated-materials item with
     * its dusts and cells (a cell holds 1000 L of its material's fluid or gas), and the fluid
     * display item.
     */
    @Mod.EventHandler
    public void onPreLoad(FMLPreInitializationEvent event) {
        Materials.init();
        GameRegistry.registerTileEntity(BaseMetaTileEntity.class, "BaseMetaTileEntity");
        Materials.Steam.mGas = GTModHandler.getSteam(1L).getFluid();
        for (Materials material : Materials.getMaterialsMap().values()) {
            if (material.mFluid != null || material.mGas != null) continue;
            int rgb = material.mRGBa[0] << 16 | material.mRGBa[1] << 8 | material.mRGBa[2];
            if (material.hasCorrespondingFluid()) material.mFluid = fluid(material.mName, rgb);
            else if (material.hasCorrespondingGas()) material.mGas = fluid(material.mName, rgb);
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
        for (Materials material : GregTechAPI.sGeneratedMaterials) {
            if (material == null) continue;
            FluidStack contents = material.mFluid != null ? material.getFluid(1000) : material.getGas(1000);
            if (contents != null && OrePrefixes.cell.doGenerateItem(material)) {
                FluidContainerRegistry.registerFluidContainer(contents, GTOreDictUnificator.get(OrePrefixes.cell, material, 1), null);
            }
        }
        ItemFluidDisplay display = new ItemFluidDisplay();
        GameRegistry.registerItem(display, "gt.GregTech_FluidDisplay");
        ItemList.Display_Fluid.set(display);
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
