// Stand-in for StructureLib (host, not served): one kind of cell of a structure: what it accepts and how it is built.
package com.gtnewhorizon.structurelib.structure;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public interface IStructureElement<T> {
    boolean check(T t, World world, int x, int y, int z);

    /** Whether the cell might become valid; by default whether it is valid. */
    default boolean couldBeValid(T t, World world, int x, int y, int z, ItemStack trigger) {
        return check(t, world, x, y, z);
    }

    boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger);

    /** Creative build: places the cell's block; true when placed. */
    boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger);

    /** Survival build: places the cell paying from the environment's source. */
    default PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
            AutoPlaceEnvironment env) {
        return PlaceResult.REJECT;
    }

    /** What may be placed in the cell, or null when the element does not say. */
    default BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
            AutoPlaceEnvironment env) {
        return null;
    }

    default List<String> getDescription(T t) { return Collections.emptyList(); }

    /** Whether the element only moves the walk (a {@link IStructureNavigate}) instead of being a cell. */
    default boolean isNavigating() { return false; }

    enum PlaceResult {
        /** Placed; go on. */
        ACCEPT,
        /** Placed; stop building for now. */
        ACCEPT_STOP,
        /** Cannot be placed here. */
        REJECT,
        /** Nothing to place. */
        SKIP
    }

    /** The items an element may place: listed stacks, or any stack a predicate accepts. */
    final class BlocksToPlace {
        private final Predicate<ItemStack> predicate;
        private final Iterable<ItemStack> stacks;

        BlocksToPlace(Predicate<ItemStack> predicate, Iterable<ItemStack> stacks) {
            this.predicate = predicate;
            this.stacks = stacks;
        }

        public static BlocksToPlace create(ItemStack... stacks) { return create(Arrays.asList(stacks)); }

        public static BlocksToPlace create(Collection<ItemStack> stacks) {
            return new BlocksToPlace(candidate -> {
                for (ItemStack stack : stacks) {
                    if (candidate != null && stack != null && candidate.func_77973_b() == stack.func_77973_b()
                            && candidate.func_77960_j() == stack.func_77960_j()) {
                        return true;
                    }
                }
                return false;
            }, stacks);
        }

        public static BlocksToPlace create(Block block, int meta) { return create(new ItemStack(block, 1, meta)); }

        public static BlocksToPlace create(Predicate<ItemStack> predicate) { return new BlocksToPlace(predicate, null); }

        public static BlocksToPlace createEmpty() { return new BlocksToPlace(stack -> false, Collections.emptyList()); }

        public Predicate<ItemStack> getPredicate() { return predicate; }

        public Iterable<ItemStack> getStacks() { return stacks; }
    }
}
