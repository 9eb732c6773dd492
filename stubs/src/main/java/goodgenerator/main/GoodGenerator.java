// Stand-in for GoodGenerator (host, not served): its own load, which adds the recipes the project reads.
package goodgenerator.main;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import goodgenerator.api.recipe.ExtremeHeatExchangerRecipe;
import goodgenerator.api.recipe.GoodGeneratorRecipeMaps;
import gregtech.api.enums.Materials;
import gregtech.api.util.GTModHandler;
import net.minecraftforge.fluids.FluidStack;

/** The launcher makes one for the host mod "GoodGenerator" and runs its post-init in its place. */
public final class GoodGenerator {
    /** The extreme heat exchanger recipe of oxygen plasma. */
    @Mod.EventHandler
    public void onPostLoad(FMLPostInitializationEvent event) {
        GoodGeneratorRecipeMaps.extremeHeatExchangerFuels.add(new ExtremeHeatExchangerRecipe(
                new FluidStack[] {Materials.Oxygen.getPlasma(1000), GTModHandler.getDistilledWater(2000)},
                new FluidStack[] {Materials.Oxygen.getGas(1000), GTModHandler.getSuperHeatedSteam(1_600_000),
                        Materials.DenseSupercriticalSteam.getGas(1000)},
                1_260_000, 1));
    }
}
