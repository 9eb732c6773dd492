/*
 * Finds the GregTech recipe a critical machine can run next and packages it as a RecipeMatch, and
 * lists chemical fuels with their EU-per-litre value. The match paths (match for the selected
 * processing mode, matchFusion for fusion) all follow the same steps. ParallelHelper gives an
 * input- and power-bound parallel on copied inputs. A binary search with fits shrinks it to what
 * the machine state can still deliver. A second helper run then consumes a fresh copy so itemDelta
 * and fluidDelta can read off the real cost. Each path returns the first recipe that yields a
 * positive parallel, or null.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.api.compat.GTVersionCompat;
import com.velvelia.gtsr.common.critical.recipe.RecipeMatch;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;

import gregtech.api.enums.GTValues;
import gregtech.api.enums.VoidingMode;
import gregtech.api.interfaces.IOutputBus;
import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.interfaces.tileentity.IVoidable;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.recipe.RecipeMetadataKey;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeConstants;
import gregtech.api.util.GTUtility;
import gregtech.api.util.OverclockCalculator;
import gregtech.api.util.ParallelHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalGTRecipes {

    private CriticalGTRecipes() {
    }

    /**
     * One fuel fluid priced in EU per litre; the stored stack is a copy reset to amount 1, so it
     * names the fluid rather than a quantity and later changes to the caller's stack do not reach
     * it.
     */
    public static final class ChemicalFuel {
        public final FluidStack fluid;
        public final BigInteger euPerL;
        public final int spectrum;

        public ChemicalFuel(FluidStack fluid, BigInteger euPerL, int spectrum) {
            // A null fluid or a negative price is rejected; a zero price passes here, although
            // addChemicalFuels never builds one.
            if (fluid == null || fluid.getFluid() == null || euPerL == null || euPerL.signum() < 0) {
                throw new IllegalArgumentException("Invalid chemical fuel price");
            }
            this.fluid = fluid.copy();
            this.fluid.amount = 1;
            this.euPerL = euPerL;
            this.spectrum = spectrum;
        }
    }

    /**
     * Merges four fuel maps into one list keyed by fluid, using the map order below; putIfAbsent
     * keeps the first entry for a fluid, so a fluid found in dieselFuels keeps that price even if
     * a later map lists it.
     */
    public static List<ChemicalFuel> chemicalFuels() {
        Map<GTUtility.FluidId, ChemicalFuel> fuels = new LinkedHashMap<>();
        addChemicalFuels(fuels, RecipeMaps.dieselFuels, 1, 0);
        addChemicalFuels(fuels, RecipeMaps.gasTurbineFuels, 1, 1);
        addChemicalFuels(fuels, GTVersionCompat.requireGppRecipeMap("rocketFuels"), 3, 2);
        addChemicalFuels(fuels, RecipeMaps.denseLiquidFuels, 1, 0);
        return new ArrayList<>(fuels.values());
    }

    /**
     * The price is the recipe's special value times bonus, e.g. a special value of 100 in the
     * rocket map with bonus 3 gives 300 EU/L. Disabled, fake and non-positive recipes are skipped.
     */
    private static void addChemicalFuels(Map<GTUtility.FluidId, ChemicalFuel> fuels, RecipeMap<?> map, int bonus, int spectrum) {
        for (GTRecipe recipe : map.getAllRecipes()) {
            if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mSpecialValue <= 0) {
                continue;
            }
            // A filled container in the first item slot takes precedence; otherwise the first
            // fluid input is used, and recipes with neither are ignored.
            FluidStack fluid = recipe.mInputs != null && recipe.mInputs.length > 0 ? GTUtility.getFluidForFilledItem(recipe.mInputs[0], true)
                    : recipe.mFluidInputs != null && recipe.mFluidInputs.length > 0 ? recipe.mFluidInputs[0] : null;
            if (fluid != null) {
                fuels.putIfAbsent(GTUtility.FluidId.create(fluid), new ChemicalFuel(fluid,
                        BigInteger.valueOf(recipe.mSpecialValue).multiply(BigInteger.valueOf(bonus)), spectrum));
            }
        }
    }

    /**
     * Returns null until the stellar runtime data is ready. It then scans every fusion recipe and
     * returns the first that passes the capability and contract checks, has a power-limited
     * parallel above zero and fits the output side.
     */
    public static RecipeMatch matchFusion(CriticalMachineState state, MTECriticalMachine host) {
        if (host == null || !CriticalStellarRuntime.ready(state.getStellarRuntimeData())) {
            return null;
        }
        ItemStack[] items = host.criticalRecipeItemsSnapshot();
        FluidStack[] fluids = concat(host.criticalPhysicalFluidsSnapshot(), host.criticalMEFluidsSnapshot());
        for (GTRecipe recipe : RecipeMaps.fusionRecipes.getAllRecipes()) {
            long threshold = recipe.getMetadataOrDefault(GTRecipeConstants.FUSION_THRESHOLD, -1L);
            if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mDuration <= 0
                    || !CriticalStellarPolicy.nativeCapability(threshold, recipe.mEUt, GTValues.V[10])
                    || !knownFusionContract(recipe)) {
                continue;
            }
            // The power budget depends on host power, the per-tick energy cap and whether sustain
            // was already paid this tick; the parallel it allows is capped at 8196.
            int powerParallel = CriticalStellarPolicy.powerLimitedParallel(
                    CriticalStellarPolicy.processingPowerBudget(host.criticalRecipePower(),
                            MTECriticalMachine.criticalEnergyTickCap(),
                            state.getStellarRuntimeData().func_74767_n("sustainPaidThisTick")),
                    recipe.mEUt, recipe.mDuration, 8196);
            if (powerParallel <= 0) {
                continue;
            }
            // Available EU/t is Long.MAX_VALUE here, so only inputs and powerParallel bound this
            // probe; the copies keep the snapshots untouched.
            ParallelHelper limit = helper(recipe, copies(items), copies(fluids), powerParallel, Long.MAX_VALUE, false, false);
            // Largest parallel whose outputs can still be delivered
            int low = 0, high = limit.getCurrentParallel();
            while (low < high) {
                // Rounding the midpoint up guarantees progress when low = middle; e.g. high 5: try
                // 3 (fits, low 3), try 4 (fails, high 3), stop at 3.
                int middle = low + ((high - low + 1) / 2);
                if (fits(state, recipe, middle)) low = middle;
                else high = middle - 1;
            }
            if (low == 0) {
                continue;
            }

            ItemStack[] remainingItems = copies(items);
            FluidStack[] remainingFluids = copies(fluids);
            // This run consumes from remainingItems and remainingFluids, and the difference from
            // the snapshots becomes the input cost of the match.
            ParallelHelper execution = helper(recipe, remainingItems, remainingFluids, low, Long.MAX_VALUE, true, true);
            int parallel = execution.getCurrentParallel();
            if (parallel <= 0) {
                continue;
            }
            return new RecipeMatch("native_fusion",
                    itemDelta(items, remainingItems), fluidDelta(fluids, remainingFluids),
                    copies(execution.getItemOutputs()), copies(execution.getFluidOutputs()),
                    CriticalStellarPolicy.duration(recipe.mDuration),
                    CriticalStellarPolicy.runEuPerTick(recipe.mEUt, recipe.mDuration, parallel),
                    0L,
                    fusionFingerprint(recipe, threshold), recipe.mDuration, recipe.mEUt,
                    threshold, parallel, 4);
        }
        return null;
    }

    /**
     * Builds a name-based UUID from the recipe's duration, EU/t, threshold, NBT sensitivity,
     * chances and fluid inputs and outputs. Recipes equal in those fields get the same string,
     * independent of key order, because the data goes through canonicalNbt.
     */
    private static String fusionFingerprint(GTRecipe recipe, long threshold) {
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("duration", recipe.mDuration);
        data.func_74768_a("eut", recipe.mEUt);
        data.func_74772_a("threshold", threshold);
        data.func_74757_a("nbtSensitive", recipe.isNBTSensitive);
        if (recipe.mFluidInputChances != null) data.func_74783_a("inputChances", recipe.mFluidInputChances);
        if (recipe.mFluidOutputChances != null) data.func_74783_a("outputChances", recipe.mFluidOutputChances);
        NBTTagList inputs = new NBTTagList();
        for (FluidStack fluid : recipe.mFluidInputs) {
            if (fluid != null) {
                inputs.func_74742_a(fluid.writeToNBT(new NBTTagCompound()));
            }
        }
        data.func_74782_a("inputs", inputs);
        NBTTagList outputs = new NBTTagList();
        for (FluidStack fluid : recipe.mFluidOutputs) {
            if (fluid != null) {
                outputs.func_74742_a(fluid.writeToNBT(new NBTTagCompound()));
            }
        }
        data.func_74782_a("outputs", outputs);
        // nameUUIDFromBytes hashes the canonical text, so the result is stable across runs for the
        // same recipe data.
        return UUID.nameUUIDFromBytes(canonicalNbt(data).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Serialises NBT to a text that does not depend on key order: compound keys are sorted and
     * length-prefixed, lists keep their order, arrays are tagged B or I, and other tags are
     * written as type id, length and text so neighbouring values cannot blur together.
     */
    private static String canonicalNbt(NBTBase tag) {
        if (tag instanceof NBTTagCompound) {
            NBTTagCompound compound = (NBTTagCompound) tag;
            StringBuilder result = new StringBuilder("{");
            for (String key : new TreeSet<>(compound.func_150296_c())) {
                result.append(key.length()).append(':').append(key)
                        .append(canonicalNbt(compound.func_74781_a(key)));
            }
            return result.append('}').toString();
        }
        if (tag instanceof NBTTagList) {
            // Works on a copy and takes entries from the front until it is empty, so the recipe's
            // own list is left intact and order is preserved.
            NBTTagList list = (NBTTagList) ((NBTTagList) tag).func_74737_b();
            StringBuilder result = new StringBuilder("[");
            while (list.func_74745_c() > 0) {
                result.append(canonicalNbt(list.func_74744_a(0)));
            }
            return result.append(']').toString();
        }
        if (tag instanceof NBTTagByteArray) {
            return "B" + Arrays.toString(((NBTTagByteArray) tag).func_150292_c());
        }
        if (tag instanceof NBTTagIntArray) {
            return "I" + Arrays.toString(((NBTTagIntArray) tag).func_150302_c());
        }
        String value = tag.toString();
        return tag.func_74732_a() + ":" + value.length() + ":" + value;
    }

    /**
     * Accepts only fluid-only fusion recipes: no item inputs or outputs, no special item, no
     * empty-output requirement, and no metadata key other than the fusion threshold.
     */
    private static boolean knownFusionContract(GTRecipe recipe) {
        if (recipe.mInputs.length != 0 || recipe.mOutputs.length != 0 || recipe.mSpecialItems != null
                || recipe.mNeedsEmptyOutput) {
            return false;
        }
        for (Map.Entry<RecipeMetadataKey<?>, Object> entry : recipe.getMetadataStorage().getEntries()) {
            if (entry.getKey() != GTRecipeConstants.FUSION_THRESHOLD) {
                return false;
            }
        }
        return true;
    }

    /**
     * Machine view given to ParallelHelper with no busses, hatches or ME dumping and voiding off;
     * fits checks output room against the machine state rather than through this view.
     */
    private static final IVoidable OUTPUT_VIEW = new IVoidable() {
        @Override public boolean supportsVoidProtection() { return false; }
        @Override public VoidingMode getVoidingMode() { return VoidingMode.VOID_NONE; }
        @Override public void setVoidingMode(VoidingMode voidingMode) { }
        @Override public List<IOutputBus> getOutputBusses() { return Collections.emptyList(); }
        @Override public List<IOutputHatch> getOutputHatches() { return Collections.emptyList(); }
        @Override public boolean canDumpItemToME(List<GTUtility.ItemId> items) { return false; }
        @Override public boolean canDumpFluidToME(List<GTUtility.FluidId> fluids) { return false; }
    };

    /**
     * Uses the processing mode chosen in state. The assembly-line mode tries the host's assembly
     * recipes in order; every other mode looks up its recipe map and walks matching candidates.
     * The first prepared result is returned.
     */
    public static RecipeMatch match(CriticalMachineState state, MTECriticalMachine host) {
        if (host == null) {
            return null;
        }
        String mode = CriticalProcessingModes.selected(state);
        ItemStack[] items = host.criticalRecipeItemsSnapshot();
        FluidStack[] fluids = concat(host.criticalPhysicalFluidsSnapshot(), host.criticalMEFluidsSnapshot());
        long voltage = host.criticalRecipeVoltage();
        long power = host.criticalRecipePower();

        if ("assembly_line".equals(mode)) {
            for (GTRecipe.RecipeAssemblyLine original : host.criticalAssemblyRecipes()) {
                // Rewraps the assembly-line recipe as a plain GTRecipe with copied inputs, its
                // single output, ore-dictionary alternatives and no fluid outputs, so prepare can
                // handle it like any other recipe.
                GTRecipe recipe = new GTRecipe.GTRecipe_WithAlt(false, copies(original.mInputs),
                        new ItemStack[]{original.mOutput.func_77946_l()}, null, null, null, null, null,
                        copies(original.mFluidInputs), new FluidStack[0], original.mDuration,
                        original.mEUt, 0, original.mOreDictAlt, null);
                RecipeMatch result = prepare(state, recipe, items, fluids, voltage, power, mode);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        RecipeMap<?> map = CriticalProcessingModes.map(mode);
        if (map == null) {
            return null;
        }
        // Voltage is multiplied by the map's amperage (minimum 1), clamped at Long.MAX_VALUE on
        // overflow; e.g. 512 V with amperage 2 gives 1024.
        long recipeVoltage = voltage > Long.MAX_VALUE / Math.max(1, map.getAmperage())
                ? Long.MAX_VALUE : voltage * Math.max(1, map.getAmperage());
        Iterator<GTRecipe> candidates = map.findRecipeQuery().items(items).fluids(fluids)
                .voltage(voltage).filter(candidate -> candidate.mEnabled && !candidate.mFakeRecipe && candidate.mEUt >= 0)
                .findAll().iterator();
        while (candidates.hasNext()) {
            GTRecipe recipe = candidates.next();
            int maxParallel = Integer.MAX_VALUE;
            // Quantum force transformer recipes are limited by the catalysts present among the
            // items, where 0 means skip, and are replaced by their base recipe before being
            // prepared.
            if (map == GTVersionCompat.requireGppRecipeMap("quantumForceTransformerRecipes")) {
                maxParallel = CriticalAdvancedRecipes.qftCatalysts(recipe, items);
                if (maxParallel == 0) {
                    continue;
                }
                recipe = CriticalAdvancedRecipes.qftBase(recipe);
                if (recipe == null) {
                    continue;
                }
            }
            RecipeMatch result = prepare(state, recipe, items, fluids, recipeVoltage, power, mode, maxParallel);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Public entry without a caller-imposed parallel cap.
     */
    public static RecipeMatch prepare(CriticalMachineState state, GTRecipe recipe, ItemStack[] items, FluidStack[] fluids, long voltage, long power, String id) {
        return prepare(state, recipe, items, fluids, voltage, power, id, Integer.MAX_VALUE);
    }

    private static RecipeMatch prepare(CriticalMachineState state, GTRecipe recipe, ItemStack[] items, FluidStack[] fluids, long voltage, long power, String id, int maxParallel) {
        // Rejects disabled, fake and negative-EU/t recipes, recipes above the allowed voltage, and
        // negative power.
        if (!recipe.mEnabled || recipe.mFakeRecipe || recipe.mEUt < 0 || recipe.mEUt > voltage || power < 0) {
            return null;
        }
        // Parallels are sized against 100x the power; the charged EU/t is divided back down, rounding up
        long undiscountedPower = power > Long.MAX_VALUE / 100 ? Long.MAX_VALUE : power * 100L;
        ParallelHelper limit = helper(recipe, copies(items), copies(fluids), maxParallel, undiscountedPower, false, false);
        int low = 0, high = limit.getCurrentParallel();
        while (low < high) {
            // The long arithmetic keeps high - low + 1 from overflowing when high is near
            // Integer.MAX_VALUE.
            int middle = (int) (low + ((long) high - low + 1L) / 2L);
            if (fits(state, recipe, middle)) low = middle;
            else high = middle - 1;
        }
        if (low == 0) {
            return null;
        }
        ItemStack[] remainingItems = copies(items);
        FluidStack[] remainingFluids = copies(fluids);
        ParallelHelper execution = helper(recipe, remainingItems, remainingFluids, low, undiscountedPower, true, true);
        int actual = execution.getCurrentParallel();
        if (actual <= 0) {
            return null;
        }
        // Rounds up, e.g. 30 EU/t at 7 parallels is 210, charged as 2 + 1 = 3 EU/t.
        long rawEu = (long) recipe.mEUt * actual;
        long eut = rawEu / 100L + ((rawEu % 100L == 0L) ? 0 : 1);
        // Every match from this path runs for a fixed 20 * 20 = 400 ticks, whatever the recipe's
        // own duration.
        return new RecipeMatch(id, itemDelta(items, remainingItems), fluidDelta(fluids, remainingFluids),
                copies(execution.getItemOutputs()), copies(execution.getFluidOutputs()), 20 * 20, eut, 0);
    }

    /**
     * Builds a ParallelHelper with overclocking off and tier skips at 0. When consume is true it
     * reduces the passed arrays in place, which is what the delta methods depend on; output says
     * whether outputs are computed.
     */
    private static ParallelHelper helper(GTRecipe recipe, ItemStack[] items, FluidStack[] fluids, int maximum, long power, boolean consume, boolean output) {
        return new ParallelHelper().setMachine(OUTPUT_VIEW, false, false).setRecipe(recipe)
                .setItemInputs(items).setFluidInputs(fluids).setMaxParallel(maximum)
                .setAvailableEUt(power).setEUtModifier(1.0)
                .setCalculator(OverclockCalculator.ofNoOverclock(recipe).setEUt(Long.MAX_VALUE).setMaxTierSkips(0))
                .setConsumption(consume).setOutputCalculation(output).build();
    }

    /**
     * Scales every item and fluid output by parallel in long arithmetic and asks the machine state
     * whether the whole batch can be delivered.
     */
    private static boolean fits(CriticalMachineState state, GTRecipe recipe, int parallel) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack original : recipe.mOutputs)
            if (original != null) {
                // Splits a scaled item count over several stacks of at most Integer.MAX_VALUE
                // each, e.g. 64 × 50,000,000 = 3.2 billion becomes one full stack plus
                // 1,052,516,353.
                for (long count = (long) original.field_77994_a * parallel; count > 0;) {
                    ItemStack stack = original.func_77946_l();
                    stack.field_77994_a = (int) Math.min(count, Integer.MAX_VALUE);
                    items.add(stack);
                    count -= stack.field_77994_a;
                }
            }
        List<CriticalEnergyPorts.FluidAmount> fluids = new ArrayList<>();
        for (FluidStack original : recipe.mFluidOutputs) {
            if (original == null) continue;
            // The fluid total is kept as a BigInteger, and zero totals are left out of the list.
            long count = (long) original.amount * parallel;
            if (count > 0) fluids.add(new CriticalEnergyPorts.FluidAmount(original, BigInteger.valueOf(count)));
        }
        return state.canDeliverScaledBatch(items.toArray(new ItemStack[0]), fluids);
    }

    /**
     * Arrays are compared slot by slot, which works because copies keeps positions; only slots
     * that went down produce a cost stack, sized by the drop.
     */
    private static ItemStack[] itemDelta(ItemStack[] before, ItemStack[] after) {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < before.length; i++) {
            if (before[i] == null) continue;
            int amount = before[i].field_77994_a - (after[i] == null ? 0 : after[i].field_77994_a);
            if (amount > 0) {
                ItemStack cost = before[i].func_77946_l();
                cost.field_77994_a = amount;
                result.add(cost);
            }
        }
        return result.toArray(new ItemStack[0]);
    }

    /**
     * Same slot-by-slot comparison as itemDelta, applied to fluid amounts.
     */
    private static FluidStack[] fluidDelta(FluidStack[] before, FluidStack[] after) {
        List<FluidStack> result = new ArrayList<>();
        for (int i = 0; i < before.length; i++) {
            if (before[i] == null) continue;
            int amount = before[i].amount - (after[i] == null ? 0 : after[i].amount);
            if (amount > 0) {
                FluidStack cost = before[i].copy();
                cost.amount = amount;
                result.add(cost);
            }
        }
        return result.toArray(new FluidStack[0]);
    }

    /**
     * A null array becomes empty, and null slots stay null so indices still line up with the
     * source.
     */
    private static ItemStack[] copies(ItemStack[] source) {
        if (source == null) return new ItemStack[0];
        return java.util.Arrays.stream(source).map(stack -> stack == null ? null : stack.func_77946_l()).toArray(ItemStack[]::new);
    }

    private static FluidStack[] copies(FluidStack[] source) {
        if (source == null) return new FluidStack[0];
        return java.util.Arrays.stream(source).map(stack -> stack == null ? null : stack.copy()).toArray(FluidStack[]::new);
    }

    /**
     * Physical fluids come first, then ME fluids, with order kept; both arrays must be non-null.
     */
    private static FluidStack[] concat(FluidStack[] first, FluidStack[] second) {
        FluidStack[] result = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
