// Stand-in for GregTech 5 (host, not served): how many copies of a recipe run at once, and their inputs and outputs.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import gregtech.api.interfaces.tileentity.IVoidable;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * The parallel is the largest count, up to the maximum, that the given inputs hold (each input
 * kind's held total over the recipe's need) and the available EU/t pays (recipe EU/t × modifier
 * per copy). With consumption on, the inputs are taken from the given stacks in place; with output
 * calculation on, the outputs are the recipe's times the parallel (chanced outputs rolled per copy).
 */
public class ParallelHelper {
    private static final Random RANDOM = new Random();

    private IVoidable machine;
    private GTRecipe recipe;
    private ItemStack[] itemInputs = new ItemStack[0];
    private FluidStack[] fluidInputs = new FluidStack[0];
    private int maxParallel = 1;
    private long availableEUt;
    private double eutModifier = 1.0;
    private OverclockCalculator calculator;
    private boolean consume;
    private boolean calculateOutputs;
    private int currentParallel;
    private ItemStack[] itemOutputs = new ItemStack[0];
    private FluidStack[] fluidOutputs = new FluidStack[0];

    /**
     * protectExcessItem and protectExcessFluid are ignored here, and the machine is stored but
     * never read, so build never lowers the parallel for lack of output room. GT's helper, with
     * void protection on, limits the parallel to what the machine's outputs can hold.
     */
    public ParallelHelper setMachine(IVoidable machine, boolean protectExcessItem, boolean protectExcessFluid) {
        this.machine = machine;
        return this;
    }

    public ParallelHelper setRecipe(GTRecipe recipe) {
        this.recipe = recipe;
        return this;
    }

    public ParallelHelper setItemInputs(ItemStack... inputs) {
        itemInputs = inputs == null ? new ItemStack[0] : inputs;
        return this;
    }

    public ParallelHelper setFluidInputs(FluidStack... inputs) {
        fluidInputs = inputs == null ? new FluidStack[0] : inputs;
        return this;
    }

    public ParallelHelper setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
        return this;
    }

    public ParallelHelper setAvailableEUt(long availableEUt) {
        this.availableEUt = availableEUt;
        return this;
    }

    public ParallelHelper setEUtModifier(double eutModifier) {
        this.eutModifier = eutModifier;
        return this;
    }

    public ParallelHelper setCalculator(OverclockCalculator calculator) {
        this.calculator = calculator;
        return this;
    }

    public ParallelHelper setConsumption(boolean consume) {
        this.consume = consume;
        return this;
    }

    public ParallelHelper setOutputCalculation(boolean calculateOutputs) {
        this.calculateOutputs = calculateOutputs;
        return this;
    }

    public ParallelHelper build() {
        currentParallel = 0;
        if (recipe == null || maxParallel <= 0) return this;
        long parallel = maxParallel;
        double perCopy = (calculator != null ? calculator.getConsumption() : recipe.mEUt) * eutModifier;
        if (perCopy > 0) parallel = Math.min(parallel, (long) Math.floor(availableEUt / perCopy));
        if (recipe.mInputs != null) {
            for (ItemStack needed : recipe.mInputs) {
                if (needed == null) continue;
                long held = 0;
                for (ItemStack item : itemInputs) if (GTUtility.areStacksEqual(item, needed)) held += item.field_77994_a;
                long want = 0;
                for (ItemStack same : recipe.mInputs) if (same != null && GTUtility.areStacksEqual(same, needed)) want += same.field_77994_a;
                if (want == 0) {
                    if (held == 0) parallel = 0;
                } else {
                    parallel = Math.min(parallel, held / want);
                }
            }
        }
        if (recipe.mFluidInputs != null) {
            for (FluidStack needed : recipe.mFluidInputs) {
                if (needed == null || needed.amount <= 0) continue;
                long held = 0;
                for (FluidStack fluid : fluidInputs) if (fluid != null && fluid.isFluidEqual(needed)) held += fluid.amount;
                long want = 0;
                for (FluidStack same : recipe.mFluidInputs) if (same != null && same.isFluidEqual(needed)) want += same.amount;
                parallel = Math.min(parallel, held / want);
            }
        }
        currentParallel = (int) Math.max(0, parallel);
        if (currentParallel == 0) return this;
        if (consume) consumeInputs();
        if (calculateOutputs) calculateOutputs();
        return this;
    }

    private void consumeInputs() {
        if (recipe.mInputs != null) {
            for (ItemStack needed : recipe.mInputs) {
                if (needed == null) continue;
                long left = (long) needed.field_77994_a * currentParallel;
                for (ItemStack item : itemInputs) {
                    if (left <= 0) break;
                    if (GTUtility.areStacksEqual(item, needed)) {
                        int taken = (int) Math.min(left, item.field_77994_a);
                        item.field_77994_a -= taken;
                        left -= taken;
                    }
                }
            }
        }
        if (recipe.mFluidInputs != null) {
            for (FluidStack needed : recipe.mFluidInputs) {
                if (needed == null) continue;
                long left = (long) needed.amount * currentParallel;
                for (FluidStack fluid : fluidInputs) {
                    if (left <= 0) break;
                    if (fluid != null && fluid.isFluidEqual(needed)) {
                        int taken = (int) Math.min(left, fluid.amount);
                        fluid.amount -= taken;
                        left -= taken;
                    }
                }
            }
        }
    }

    private void calculateOutputs() {
        List<ItemStack> items = new ArrayList<>();
        if (recipe.mOutputs != null) {
            for (int i = 0; i < recipe.mOutputs.length; i++) {
                ItemStack output = recipe.mOutputs[i];
                if (output == null) continue;
                int chance = recipe.mOutputChances != null && i < recipe.mOutputChances.length
                        ? recipe.mOutputChances[i] : 10000;
                long copies = chance >= 10000 ? currentParallel : rolled(chance);
                for (long count = copies * output.field_77994_a; count > 0;) {
                    ItemStack stack = output.func_77946_l();
                    stack.field_77994_a = (int) Math.min(count, Integer.MAX_VALUE);
                    items.add(stack);
                    count -= stack.field_77994_a;
                }
            }
        }
        itemOutputs = items.toArray(new ItemStack[0]);
        List<FluidStack> fluids = new ArrayList<>();
        if (recipe.mFluidOutputs != null) {
            for (FluidStack output : recipe.mFluidOutputs) {
                if (output == null) continue;
                for (long count = (long) output.amount * currentParallel; count > 0;) {
                    FluidStack stack = output.copy();
                    stack.amount = (int) Math.min(count, Integer.MAX_VALUE);
                    fluids.add(stack);
                    count -= stack.amount;
                }
            }
        }
        fluidOutputs = fluids.toArray(new FluidStack[0]);
    }

    private long rolled(int chance) {
        long copies = 0;
        for (int i = 0; i < currentParallel; i++) if (RANDOM.nextInt(10000) < chance) copies++;
        return copies;
    }

    public int getCurrentParallel() { return currentParallel; }

    public ItemStack[] getItemOutputs() { return itemOutputs; }

    public FluidStack[] getFluidOutputs() { return fluidOutputs; }
}
