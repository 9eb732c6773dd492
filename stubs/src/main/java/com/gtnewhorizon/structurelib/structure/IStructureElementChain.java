// Stand-in for StructureLib (host, not served): an element made of alternatives, tried in order.
package com.gtnewhorizon.structurelib.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public interface IStructureElementChain<T> extends IStructureElement<T> {
    IStructureElement<T>[] fallbacks();

    @Override default boolean check(T t, World world, int x, int y, int z) {
        for (IStructureElement<T> element : fallbacks()) if (element.check(t, world, x, y, z)) return true;
        return false;
    }

    @Override default boolean couldBeValid(T t, World world, int x, int y, int z, ItemStack trigger) {
        for (IStructureElement<T> element : fallbacks()) if (element.couldBeValid(t, world, x, y, z, trigger)) return true;
        return false;
    }

    @Override default boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
        for (IStructureElement<T> element : fallbacks()) if (element.spawnHint(t, world, x, y, z, trigger)) return true;
        return false;
    }

    @Override default boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
        for (IStructureElement<T> element : fallbacks()) if (element.placeBlock(t, world, x, y, z, trigger)) return true;
        return false;
    }

    /** The first alternative that places decides; one that skips lets the next try (SKIP if none places). */
    @Override default PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
            AutoPlaceEnvironment env) {
        PlaceResult none = PlaceResult.REJECT;
        for (IStructureElement<T> element : fallbacks()) {
            PlaceResult result = element.survivalPlaceBlock(t, world, x, y, z, trigger, env);
            if (result == PlaceResult.SKIP) none = result;
            else if (result != PlaceResult.REJECT) return result;
        }
        return none;
    }

    /** What all the alternatives may place: any of their predicates, all their listed stacks. */
    @Override default BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
            AutoPlaceEnvironment env) {
        List<Predicate<ItemStack>> predicates = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        for (IStructureElement<T> element : fallbacks()) {
            BlocksToPlace blocks = element.getBlocksToPlace(t, world, x, y, z, trigger, env);
            if (blocks == null) continue;
            predicates.add(blocks.getPredicate());
            if (blocks.getStacks() != null) blocks.getStacks().forEach(stacks::add);
        }
        if (predicates.isEmpty()) return null;
        return new BlocksToPlace(stack -> predicates.stream().anyMatch(predicate -> predicate.test(stack)), stacks);
    }

    /** The descriptions of all the alternatives. */
    @Override default List<String> getDescription(T t) {
        List<String> descriptions = new ArrayList<>();
        for (IStructureElement<T> element : fallbacks()) descriptions.addAll(element.getDescription(t));
        return descriptions;
    }
}
