// Stand-in for GoodGenerator (host, not served): an extreme heat exchanger recipe: hot fluid and water in, cooled fluid and two steams out.
package goodgenerator.api.recipe;

import gregtech.api.util.GTRecipe;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Inputs: the hot fluid (its amount the most consumed per second) and distilled water. Outputs:
 * the cooled fluid, normal steam and heated steam. The EU/t is the heat the fluid gives.
 */
public class ExtremeHeatExchangerRecipe extends GTRecipe {
    public ExtremeHeatExchangerRecipe(FluidStack[] inputs, FluidStack[] outputs, int eut, int specialValue) {
        mInputs = new net.minecraft.item.ItemStack[0];
        mOutputs = new net.minecraft.item.ItemStack[0];
        mFluidInputs = inputs;
        mFluidOutputs = outputs;
        mEUt = eut;
        mSpecialValue = specialValue;
    }

    public int getMaxHotFluidConsume() { return mFluidInputs[0].amount; }

    public Fluid getCooledFluid() { return mFluidOutputs[0].getFluid(); }

    public Fluid getNormalSteam() { return mFluidOutputs[1].getFluid(); }

    public Fluid getHeatedSteam() { return mFluidOutputs[2].getFluid(); }

    public int getEUt() { return mEUt; }
}
