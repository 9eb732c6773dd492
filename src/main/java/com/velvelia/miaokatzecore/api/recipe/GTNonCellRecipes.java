/*
 * Derives extra recipes from those added to six source maps during main registration and adds them
 * to paired target maps. beforeMain records each source map's recipes by identity. derive diffs
 * against that record and passes each new recipe alone through a one-recipe temporary input map
 * into the GT++ generator. It rebuilds every generated recipe in the target map's default
 * category, with the source recipe's NEI description and metadata, and adds it to the target.
 * beforeMain must run before derive, and both temporary maps leave the global registries once
 * derive finishes or throws.
 */
package com.velvelia.miaokatzecore.api.recipe;

import gregtech.GTMod;
import gregtech.api.recipe.RecipeCategory;
import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMapBuilder;
import gregtech.api.recipe.RecipeMaps;
import gregtech.api.recipe.RecipeMetadataKey;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTRecipeBuilder;

import gtPlusPlus.core.util.recipe.RecipeHashStrat;
import gtPlusPlus.xmod.gregtech.loaders.RecipeGenMultisUsingFluidInsteadOfCells;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

final class GTNonCellRecipes {
    // Treats recipes as duplicates only when every relevant field, chance and metadata entry matches.
    private static final Hash.Strategy<GTRecipe> EQUIVALENCE = new Hash.Strategy<GTRecipe>() {
        // Hashing delegates to the GT++ strategy; equals below narrows that down with flags,
        // chances, metadata and NEI text.
        @Override
        public int hashCode(GTRecipe recipe) {
            return RecipeHashStrat.RecipeHashingStrategy.hashCode(recipe);
        }

        @Override
        public boolean equals(GTRecipe left, GTRecipe right) {
            // Identical references, two nulls included, are equal; a null on one side, or
            // differing runtime classes such as a plain recipe against a WithAlt one, are not.
            if (left == right) {
                return true;
            }
            if (left == null || right == null || left.getClass() != right.getClass()) {
                return false;
            }
            // Item and fluid lists are compared in any order through sameItems and sameFluids,
            // while special items and alternative fluid inputs are compared by reference, so
            // distinct objects with equal content count as different.
            if (!RecipeHashStrat.areRecipesEqual(left, right)
                    || left.getRecipeCategory() != right.getRecipeCategory()
                    || !left.getMetadataStorage().getEntries().equals(right.getMetadataStorage().getEntries())
                    || left.mSpecialItems != right.mSpecialItems
                    || left.mSpecialValue != right.mSpecialValue
                    || left.mEnabled != right.mEnabled
                    || left.mHidden != right.mHidden
                    || left.mFakeRecipe != right.mFakeRecipe
                    || left.mCanBeBuffered != right.mCanBeBuffered
                    || left.mNeedsEmptyOutput != right.mNeedsEmptyOutput
                    || left.isNBTSensitive != right.isNBTSensitive
                    || !Arrays.equals(left.getNeiDesc(), right.getNeiDesc())
                    || !sameItems(left.mInputs, left.mInputChances, right.mInputs, right.mInputChances)
                    || !sameItems(left.mOutputs, left.mOutputChances, right.mOutputs, right.mOutputChances)
                    || !sameFluids(
                            left.mFluidInputs,
                            left.mFluidInputChances,
                            right.mFluidInputs,
                            right.mFluidInputChances)
                    || !sameFluids(
                            left.mFluidOutputs,
                            left.mFluidOutputChances,
                            right.mFluidOutputs,
                            right.mFluidOutputChances)
                    || left.mAltFluidInputs != right.mAltFluidInputs) {
                return false;
            }
            // The class check above means right is a WithAlt too, so this cast holds; ore
            // dictionary ids are compared element by element and the nested alternative arrays
            // deeply.
            if (left instanceof GTRecipe.GTRecipe_WithAlt) {
                GTRecipe.GTRecipe_WithAlt leftAlt = (GTRecipe.GTRecipe_WithAlt) left;
                GTRecipe.GTRecipe_WithAlt rightAlt = (GTRecipe.GTRecipe_WithAlt) right;
                return Arrays.equals(leftAlt.mOreDictIds, rightAlt.mOreDictIds)
                        && Arrays.deepEquals(leftAlt.mOreDictAlt, rightAlt.mOreDictAlt);
            }
            return true;
        }
    };

    /**
     * Each batch pairs a source map with the map that receives its derived recipes; the last two
     * share the nuclear salt processing plant map, so derive gives them one shared dedup set.
     */
    private final Batch[] batches = new Batch[] {
        new Batch(RecipeMaps.centrifugeRecipes, RecipeMaps.centrifugeNonCellRecipes),
        new Batch(RecipeMaps.electrolyzerRecipes, RecipeMaps.electrolyzerNonCellRecipes),
        new Batch(RecipeMaps.mixerRecipes, RecipeMaps.mixerNonCellRecipes),
        new Batch(RecipeMaps.chemicalDehydratorRecipes, RecipeMaps.chemicalDehydratorNonCellRecipes),
        new Batch(RecipeMaps.coldTrapRecipes, RecipeMaps.nuclearSaltProcessingPlantRecipes),
        new Batch(RecipeMaps.reactorProcessingUnitRecipes, RecipeMaps.nuclearSaltProcessingPlantRecipes)
    };

    // Snapshots the source maps so recipes added afterwards can be identified.
    void beforeMain() {
        for (Batch batch : batches) {
            // An identity set makes the later diff track recipe objects, so a recipe added
            // afterwards that equals an earlier one still counts as new.
            batch.before = Collections.newSetFromMap(new IdentityHashMap<GTRecipe, Boolean>());
            batch.before.addAll(batch.source.getAllRecipes());
        }
    }

    /**
     * Fills added with every recipe present in the source now but absent from the snapshot, in
     * getAllRecipes order, then drops the snapshot.
     */
    private void finishRegistration() {
        for (Batch batch : batches) {
            batch.added.clear();
            for (GTRecipe recipe : batch.source.getAllRecipes()) {
                if (!batch.before.contains(recipe)) {
                    batch.added.add(recipe);
                }
            }
            batch.before = null;
        }
    }

    void derive() {
        finishRegistration();
        boolean empty = true;
        for (Batch batch : batches) {
            empty &= batch.added.isEmpty();
        }
        // With no new recipes in any batch, derive returns before creating the temporary maps.
        if (empty) {
            return;
        }

        // input is built outside the try and output inside it, so if building output throws,
        // finally still disposes input and skips the null output.
        RecipeMap<?> input = temporaryMap(INPUT_MAP);
        RecipeMap<?> output = null;
        try {
            output = temporaryMap(OUTPUT_MAP);
            Map<RecipeMap<?>, Set<GTRecipe>> seenByTarget = new IdentityHashMap<RecipeMap<?>, Set<GTRecipe>>();
            for (Batch batch : batches) {
                if (batch.added.isEmpty()) {
                    continue;
                }
                // One dedup set per target identity, seeded with the target's existing recipes, so
                // a derived recipe equal to an existing one, or to one derived earlier in this
                // call for that target, is not added again.
                Set<GTRecipe> seen = seenByTarget.computeIfAbsent(batch.target, target -> {
                    Set<GTRecipe> recipes = new ObjectOpenCustomHashSet<GTRecipe>(EQUIVALENCE);
                    recipes.addAll(target.getAllRecipes());
                    return recipes;
                });
                for (GTRecipe recipe : batch.added) {
                    // Each source recipe is converted alone, so whatever the generator leaves in
                    // output belongs to it and can take its NEI description and metadata.
                    input.add(recipe);
                    RecipeGenMultisUsingFluidInsteadOfCells.generateRecipesNotUsingCells(input, output);
                    for (GTRecipe converted : output.getAllRecipes()) {
                        GTRecipe restored = withMetadata(recipe, converted, batch.target);
                        // Only recipes in the default category are deduplicated against the target map.
                        if (recipe.getRecipeCategory() != batch.source.getDefaultRecipeCategory()
                                || seen.add(restored)) {
                            batch.target.add(restored);
                        }
                    }
                    // Both maps are emptied so the next recipe starts from an empty input and
                    // output.
                    input.getBackend().clearRecipes();
                    output.getBackend().clearRecipes();
                }
                batch.added.clear();
            }
        } finally {
            dispose(input);
            if (output != null) {
                dispose(output);
            }
        }
    }

    /**
     * Pairs each left stack with a distinct, still unmatched right stack of equal chance, in any
     * order. For example, left [A, A] against right [A, B] fails, because the second A finds only
     * B. Only left entries must find a partner here.
     */
    private static boolean sameItems(
            ItemStack[] left, int[] leftChances, ItemStack[] right, int[] rightChances) {
        boolean[] matched = new boolean[right.length];
        for (int i = 0; i < left.length; i++) {
            int match = -1;
            for (int j = 0; j < right.length; j++) {
                if (!matched[j]
                        && chance(leftChances, i) == chance(rightChances, j)
                        && ItemStack.func_77989_b(left[i], right[j])) {
                    match = j;
                    break;
                }
            }
            if (match < 0) {
                return false;
            }
            matched[match] = true;
        }
        return true;
    }

    /**
     * Same one-to-one matching as sameItems, with isFluidStackIdentical deciding each pair.
     */
    private static boolean sameFluids(
            FluidStack[] left, int[] leftChances, FluidStack[] right, int[] rightChances) {
        boolean[] matched = new boolean[right.length];
        for (int i = 0; i < left.length; i++) {
            int match = -1;
            for (int j = 0; j < right.length; j++) {
                if (!matched[j]
                        && chance(leftChances, i) == chance(rightChances, j)
                        && left[i].isFluidStackIdentical(right[j])) {
                    match = j;
                    break;
                }
            }
            if (match < 0) {
                return false;
            }
            matched[match] = true;
        }
        return true;
    }

    /**
     * A null chance array, or one shorter than the stacks, reads as 10_000 for missing slots, so
     * an absent chance and an explicit 10_000 compare equal.
     */
    private static int chance(int[] chances, int index) {
        return chances == null || index >= chances.length ? 10_000 : chances[index];
    }

    /**
     * Builds a throwaway map with one slot per item and fluid direction and no NEI registration;
     * dispose undoes its registry entries.
     */
    private static RecipeMap<?> temporaryMap(String name) {
        return RecipeMapBuilder.of(name).maxIO(1, 1, 1, 1).disableRegisterNEI().build();
    }

    // Removes a temporary map and its category from the global registries.
    private static void dispose(RecipeMap<?> map) {
        map.getBackend().clearRecipes();
        // The two-argument remove deletes an entry only while the name still maps to this
        // instance, so another map registered under that name stays.
        RecipeMap.ALL_RECIPE_MAPS.remove(map.unlocalizedName, map);
        RecipeCategory category = map.getDefaultRecipeCategory();
        RecipeCategory.ALL_RECIPE_CATEGORIES.remove(category.unlocalizedName, category);
    }

    /**
     * Rebuilds a generated recipe with its own inputs, outputs, timing and flags, but with the
     * target's default category and the source recipe's NEI description and metadata entries. A
     * builder rejection becomes an IllegalStateException.
     */
    private static GTRecipe withMetadata(GTRecipe source, GTRecipe converted, RecipeMap<?> target) {
        GTRecipeBuilder builder = GTRecipeBuilder.builder()
                .itemInputsUnsafe(converted.mInputs)
                .itemOutputs(converted.mOutputs)
                .fluidInputs(converted.mFluidInputs)
                .fluidOutputs(converted.mFluidOutputs)
                .duration(converted.mDuration)
                .eut(converted.mEUt)
                .special(converted.mSpecialItems)
                .specialValue(converted.mSpecialValue)
                .recipeCategory(target.getDefaultRecipeCategory())
                .setNEIDesc(source.getNeiDesc());
        if (!converted.mEnabled) {
            builder.disabled();
        }
        if (converted.mHidden) {
            builder.hidden();
        }
        if (converted.mFakeRecipe) {
            builder.fake();
        }
        if (!converted.mCanBeBuffered) {
            builder.noBuffer();
        }
        if (converted.mNeedsEmptyOutput) {
            builder.needsEmptyOutput();
        }
        if (converted.isNBTSensitive) {
            builder.nbtSensitive();
        }
        for (Map.Entry<RecipeMetadataKey<?>, Object> entry : source.getMetadataStorage().getEntries()) {
            copyMetadata(builder, entry.getKey(), entry.getValue());
        }

        final GTRecipe restored;
        // For an alternative-input recipe, the ore dictionary arrays and alternative fluids are
        // shared by reference with the generated recipe rather than rebuilt.
        if (converted instanceof GTRecipe.GTRecipe_WithAlt) {
            GTRecipe.GTRecipe_WithAlt alt = (GTRecipe.GTRecipe_WithAlt) converted;
            GTRecipe.GTRecipe_WithAlt copy = builder.forceOreDictInput()
                    .buildWithAlt()
                    .orElseThrow(() -> new IllegalStateException("Native NonCell alternative rejected"));
            copy.mOreDictAlt = alt.mOreDictAlt;
            copy.mOreDictIds = alt.mOreDictIds;
            copy.mAltFluidInputs = alt.mAltFluidInputs;
            restored = copy;
        } else {
            restored = builder.build()
                    .orElseThrow(() -> new IllegalStateException("Native NonCell recipe rejected"));
        }
        // Chance arrays, owners and stack traces are assigned after building, by reference, so the
        // result keeps the generated recipe's chances exactly as EQUIVALENCE compares them.
        restored.mInputChances = converted.mInputChances;
        restored.mOutputChances = converted.mOutputChances;
        restored.mFluidInputChances = converted.mFluidInputChances;
        restored.mFluidOutputChances = converted.mFluidOutputChances;
        restored.owners = converted.owners;
        restored.stackTraces = converted.stackTraces;
        return restored;
    }

    /**
     * Binding the key's type parameter lets key.cast turn the raw entry value into the T that
     * builder.metadata expects.
     */
    private static <T> void copyMetadata(
            GTRecipeBuilder builder, RecipeMetadataKey<T> key, Object value) {
        builder.metadata(key, key.cast(value));
    }

    static void reloadRecipeCache() {
        GTMod.proxy.reloadNEICache();
    }

    private static final class Batch {
        private final RecipeMap<?> source;
        private final RecipeMap<?> target;
        /**
         * Identity snapshot of the source map, set by beforeMain and reset to null by
         * finishRegistration.
         */
        private Set<GTRecipe> before;
        /**
         * Recipes new since the snapshot, filled by finishRegistration and emptied by derive after
         * conversion.
         */
        private final List<GTRecipe> added = new ArrayList<GTRecipe>();

        private Batch(RecipeMap<?> source, RecipeMap<?> target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final String INPUT_MAP = "miaokatzecore.recipe.noncell_input";
    private static final String OUTPUT_MAP = "miaokatzecore.recipe.noncell_output";
}
