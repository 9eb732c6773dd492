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
import gregtech.api.enums.SubTag;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicMachineWithRecipe;
import gregtech.api.metatileentity.implementations.MTEHatchDynamo;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEHatchMaintenance;
import gregtech.api.metatileentity.implementations.MTEHatchMuffler;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTModHandler;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;
import gregtech.api.util.GTUtility;
import gregtech.api.util.GTRecipeConstants;
import gregtech.common.blocks.ItemMachines;
import gregtech.common.items.GTIntegratedCircuitItem;
import gregtech.common.items.ItemFluidDisplay;
import gregtech.common.items.MetaGeneratedItem01;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputME;
import gregtech.common.tileentities.machines.MTEHatchCraftingInputSlave;
import gregtech.common.tileentities.machines.MTEHatchInputBusME;
import gregtech.common.tileentities.machines.MTEHatchInputME;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import java.util.List;

/** The launcher makes one GTMod for the host mod "gregtech" and runs its pre-init where GT's falls in the load order. */
public final class GTMod {
    public static final GTProxy proxy = new GTProxy();

    /**
     * GT's pre-init: the machine block and its item and the machine tile entity registered, material init (the mods'
     * handlers run, generated ids take their slots), a fluid or gas named after each material that has one (steam is
     * IC2's "steam") and its plasma ("plasma.name") and molten form ("molten.name"), supercritical steam, the ore block
     * (an ore stack for each material with ores), the generated-materials item with its dusts, ore products, ingots
     * (iron's is Minecraft's), cells, parts and circuits and the components (a cell holds 1000 L of its material's fluid
     * or gas), the programmed circuit, and the fluid display item.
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
        fluid("ic2uumatter", 0x8000FF); // IC2's UU matter, which GT's machines use
        GameRegistry.registerBlock(GregTechAPI.sBlockOres1, "gt.blockores");
        for (Materials material : GregTechAPI.sGeneratedMaterials) {
            if (material != null && OrePrefixes.crushed.doGenerateItem(material)) {
                GTOreDictUnificator.set(OrePrefixes.ore, material, new ItemStack(GregTechAPI.sBlockOres1, 1, material.mMetaItemSubID));
            }
        }
        MetaGeneratedItem01 items = new MetaGeneratedItem01();
        GameRegistry.registerItem(items, "gt.metaitem.01");
        items.setComponents();
        GTOreDictUnificator.set(OrePrefixes.ingot, Materials.Iron, new ItemStack(Items.field_151042_j));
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
        registerMachines();
    }

    /** GT's hatches and buses the project names, and the LV electric furnace, at the stand-in's own ids. */
    private static void registerMachines() {
        for (int tier : new int[] {1, 3, 5, 14}) {
            String v = GTValues.VN[tier], t = String.format("%02d", tier);
            item("Hatch_Input_" + v).set(new MTEHatchInput(1000 + tier, "hatch.input.tier." + t, "Input Hatch (" + v + ")", tier).getStackForm(1));
            item("Hatch_Output_" + v).set(new MTEHatchOutput(1020 + tier, "hatch.output.tier." + t, "Output Hatch (" + v + ")", tier).getStackForm(1));
        }
        for (int tier : new int[] {1, 3, 5}) {
            String v = GTValues.VN[tier], t = String.format("%02d", tier);
            item("Hatch_Input_Bus_" + v).set(new MTEHatchInputBus(1040 + tier, "hatch.input_bus.tier." + t, "Input Bus (" + v + ")", tier).getStackForm(1));
            item("Hatch_Output_Bus_" + v).set(new MTEHatchOutputBus(1060 + tier, "hatch.output_bus.tier." + t, "Output Bus (" + v + ")", tier).getStackForm(1));
        }
        for (int tier : new int[] {1, 5, 6}) {
            String v = GTValues.VN[tier], t = String.format("%02d", tier);
            item("Hatch_Energy_" + v).set(new MTEHatchEnergy(1080 + tier, "hatch.energy.tier." + t, "Energy Hatch (" + v + ")", tier).getStackForm(1));
        }
        for (int tier : new int[] {1, 5}) {
            String v = GTValues.VN[tier], t = String.format("%02d", tier);
            item("Hatch_Dynamo_" + v).set(new MTEHatchDynamo(1100 + tier, "hatch.dynamo.tier." + t, "Dynamo Hatch (" + v + ")", tier).getStackForm(1));
        }
        ItemList.Hatch_Muffler_HV.set(new MTEHatchMuffler(1123, "hatch.muffler.tier.03", "Muffler Hatch (HV)", 3).getStackForm(1));
        ItemList.Hatch_AutoMaintenance.set(new MTEHatchMaintenance(1140, "hatch.maintenance.auto", "Auto Maintenance Hatch", 6, true).getStackForm(1));
        ItemList.Hatch_Input_ME.set(new MTEHatchInputME(1141, false, "hatch.input_me", "Stocking Input Hatch (ME)").getStackForm(1));
        ItemList.Hatch_Input_Bus_ME.set(new MTEHatchInputBusME(1142, false, "hatch.input_bus_me", "Stocking Input Bus (ME)").getStackForm(1));
        ItemList.Hatch_CraftingInput_Bus_ME.set(new MTEHatchCraftingInputME(1143, "hatch.crafting_input_me", "Crafting Input Buffer (ME)", true).getStackForm(1));
        ItemList.Hatch_CraftingInput_Bus_ME_ItemOnly.set(new MTEHatchCraftingInputME(1144, "hatch.crafting_input_me_bus", "Crafting Input Bus (ME)", false).getStackForm(1));
        ItemList.Hatch_CraftingInput_Bus_Slave.set(new MTEHatchCraftingInputSlave(1145, "hatch.crafting_input_slave", "Crafting Input Proxy").getStackForm(1));
        new MTEBasicMachineWithRecipe(1150, "basicmachine.e_furnace.tier.01", "Basic Electric Furnace", 1,
                RecipeMaps.furnaceRecipes);
    }

    private static ItemList item(String name) { return ItemList.valueOf(name); }

    /**
     * GT's post-init recipes the project reads: a few fusion recipes (with their start-up EU), the
     * plasma generator fuels of their plasmas (cells, EU per litre as the special value), two
     * diesel generator fuels and methane as a gas turbine fuel; vanilla smelting, the air
     * centrifuge (nitrogen) and steel in the primitive and the electric blast furnace (1000 K); the ore processing.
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
        gasFuel(Materials.Methane, 104);
        smelting(new ItemStack(Blocks.field_150347_e), new ItemStack(Blocks.field_150348_b));
        smelting(new ItemStack(Blocks.field_150354_m), new ItemStack(Blocks.field_150359_w));
        smelting(new ItemStack(Blocks.field_150366_p), new ItemStack(Items.field_151042_j));
        ItemStack steel = GTOreDictUnificator.get(OrePrefixes.dust, Materials.Steel, 1);
        GTValues.RA.stdBuilder().fluidInputs(Materials.Air.getGas(5000)).fluidOutputs(Materials.Nitrogen.getGas(3900))
                .duration(100).eut(8).addTo(RecipeMaps.centrifugeRecipes);
        GTValues.RA.stdBuilder().itemInputs(new ItemStack(Items.field_151042_j), new ItemStack(Items.field_151044_h))
                .itemOutputs(steel).duration(200).eut(0).addTo(RecipeMaps.primitiveBlastRecipes);
        GTValues.RA.stdBuilder().itemInputs(new ItemStack(Items.field_151042_j)).itemOutputs(steel).duration(100).eut(120)
                .specialValue(1000).addTo(RecipeMaps.blastFurnaceRecipes);
        oreProcessing();
    }

    /**
     * GT's ore processing for each material with ores, one recipe a step, its byproducts (the first two it names, else
     * itself) as dusts: the ore macerated into two crushed ores; crushed ore washed in 1000 L of water into purified
     * ore; crushed and purified ore thermally centrifuged; crushed, purified and centrifuged ore macerated into impure
     * dust, pure dust and dust; impure and pure dust centrifuged into dust; purified ore sifted into gems and dust by
     * chance where the material has gems; pure dust magnetically separated where the material has it; the dust smelted
     * into its ingot.
     */
    private static void oreProcessing() {
        for (Materials material : GregTechAPI.sGeneratedMaterials) {
            if (material == null || !OrePrefixes.crushed.doGenerateItem(material)) continue;
            List<Materials> byproducts = material.mOreByProducts;
            Materials first = byproducts.isEmpty() ? material : byproducts.get(0);
            Materials second = byproducts.size() > 1 ? byproducts.get(1) : first;
            ItemStack crushed = GTOreDictUnificator.get(OrePrefixes.crushed, material, 1);
            ItemStack purified = GTOreDictUnificator.get(OrePrefixes.crushedPurified, material, 1);
            ItemStack centrifuged = GTOreDictUnificator.get(OrePrefixes.crushedCentrifuged, material, 1);
            ItemStack impure = GTOreDictUnificator.get(OrePrefixes.dustImpure, material, 1);
            ItemStack pure = GTOreDictUnificator.get(OrePrefixes.dustPure, material, 1);
            ItemStack dust = material.getDust(1), firstDust = first.getDust(1), stone = Materials.Stone.getDust(1);
            ItemStack firstTiny = GTOreDictUnificator.get(OrePrefixes.dustTiny, first, 1);
            ItemStack secondTiny = GTOreDictUnificator.get(OrePrefixes.dustTiny, second, 1);
            ore(RecipeMaps.maceratorRecipes, 2, GTOreDictUnificator.get(OrePrefixes.ore, material, 1), null,
                    new ItemStack[] {GTUtility.copyAmount(2, crushed), firstDust}, 10000, 1000);
            ore(RecipeMaps.maceratorRecipes, 2, crushed, null, new ItemStack[] {impure, firstDust}, 10000, 1000);
            ore(RecipeMaps.maceratorRecipes, 2, purified, null, new ItemStack[] {pure, firstDust}, 10000, 1000);
            ore(RecipeMaps.maceratorRecipes, 2, centrifuged, null, new ItemStack[] {dust, firstDust}, 10000, 1000);
            ore(RecipeMaps.oreWasherRecipes, 16, crushed, Materials.Water.getFluid(1000), new ItemStack[] {purified,
                    firstTiny, stone}, 10000, 10000, 10000);
            ore(RecipeMaps.thermalCentrifugeRecipes, 48, crushed, null, new ItemStack[] {centrifuged, secondTiny, stone},
                    10000, 10000, 10000);
            ore(RecipeMaps.thermalCentrifugeRecipes, 48, purified, null, new ItemStack[] {centrifuged, secondTiny},
                    10000, 10000);
            ore(RecipeMaps.centrifugeRecipes, 5, impure, null, new ItemStack[] {dust, firstTiny}, 10000, 10000);
            ore(RecipeMaps.centrifugeRecipes, 5, pure, null, new ItemStack[] {dust, secondTiny}, 10000, 10000);
            ItemStack gem = GTOreDictUnificator.get(OrePrefixes.gem, material, 1);
            if (gem != null) ore(RecipeMaps.sifterRecipes, 16, purified, null, new ItemStack[] {gem, dust}, 4500, 3500);
            if (material.mSubTags.contains(SubTag.ELECTROMAGNETIC_SEPERATION_IRON)) {
                ore(RecipeMaps.electroMagneticSeparatorRecipes, 24, pure, null, new ItemStack[] {dust,
                        GTOreDictUnificator.get(OrePrefixes.dustSmall, Materials.Iron, 1)}, 10000, 4000);
            }
            ItemStack ingot = GTOreDictUnificator.get(OrePrefixes.ingot, material, 1);
            if (ingot != null && !material.mSubTags.contains(SubTag.NO_SMELTING)) smelting(dust, ingot);
        }
    }

    /** One ore processing recipe of 400 ticks: the input and its fluid (or none), the outputs at their chances. */
    private static void ore(RecipeMap<?> map, int eut, ItemStack input, FluidStack fluid, ItemStack[] outputs,
            int... chances) {
        GTRecipeBuilder builder = GTValues.RA.stdBuilder().itemInputs(input).itemOutputs(outputs).duration(400).eut(eut);
        if (fluid != null) builder.fluidInputs(fluid);
        for (GTRecipe recipe : builder.addTo(map)) recipe.mOutputChances = chances;
    }

    /** The furnace map is vanilla smelting (cobblestone, sand, iron ore) and dusts into ingots, at 4 EU/t for 64 ticks. */
    private static void smelting(ItemStack input, ItemStack output) {
        GTValues.RA.stdBuilder().itemInputs(input).itemOutputs(output).duration(64).eut(4).addTo(RecipeMaps.furnaceRecipes);
    }

    private static void dieselFuel(Materials material, int euPerLitre) {
        GTValues.RA.stdBuilder().fluidInputs(material.getFluid(1000L)).duration(0).eut(0).specialValue(euPerLitre)
                .addTo(RecipeMaps.dieselFuels);
    }

    private static void gasFuel(Materials material, int euPerLitre) {
        GTValues.RA.stdBuilder().fluidInputs(material.getGas(1000L)).duration(0).eut(0).specialValue(euPerLitre)
                .addTo(RecipeMaps.gasTurbineFuels);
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
        // Only the name and colour are set, so every fluid made here, gases and plasmas included,
        // keeps Forge's defaults and counts as not gaseous; GT registers its own gases and plasmas
        // as gaseous.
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
