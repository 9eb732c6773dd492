// Stand-in for StructureLib (host, not served): named shapes of elements, checked and built on the world.
package com.gtnewhorizon.structurelib.structure;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * A piece is a shape of elements; {@link #getStructureFor} gives its cells in walk order, with
 * navigation elements ({@link IStructureNavigate}) that move the walk to the next cell's shape
 * position (a walk starts at shape (0, 0, 0) and moves one along a after each cell). Each
 * operation walks the cells from the controller at world (x, y, z), the controller being at
 * shape (a, b, c) of the piece.
 */
public interface IStructureDefinition<T> {
    IStructureElement<T>[] getStructureFor(String name);

    /** Whether the shape position is one of the piece's cells. */
    default boolean isContainedInStructure(String name, int a, int b, int c) {
        boolean[] found = {false};
        iterate(name, null, ExtendedFacing.DEFAULT, 0, 0, 0, 0, 0, 0, (element, w, wx, wy, wz, ea, eb, ec) -> {
            found[0] = ea == a && eb == b && ec == c;
            return !found[0];
        });
        return found[0];
    }

    /**
     * Walks the piece's cells until the walker returns false; true when every cell was visited. The
     * walker gets each cell's world position and its shape position relative to the controller.
     */
    default boolean iterate(String piece, World world, ExtendedFacing facing, int x, int y, int z, int a, int b, int c,
            IStructureWalker<T> walker) {
        IStructureElement<T>[] elements = getStructureFor(piece);
        if (elements == null) return false;
        int[] position = new int[3];
        int[] abc = new int[3];
        int[] xyz = new int[3];
        for (IStructureElement<T> element : elements) {
            if (element.isNavigating()) {
                IStructureNavigate<T> step = (IStructureNavigate<T>) element;
                position[0] += step.getStepA();
                position[1] += step.getStepB();
                position[2] += step.getStepC();
                continue;
            }
            abc[0] = position[0] - a;
            abc[1] = position[1] - b;
            abc[2] = position[2] - c;
            facing.getWorldOffset(abc, xyz);
            if (!walker.visit(element, world, x + xyz[0], y + xyz[1], z + xyz[2], abc[0], abc[1], abc[2])) {
                return false;
            }
            position[0]++;
        }
        return true;
    }

    /** True when every cell's element accepts what the world holds there. */
    default boolean check(T object, String piece, World world, ExtendedFacing facing, int x, int y, int z, int a, int b,
            int c, boolean forceCheckAllElements) {
        if (getStructureFor(piece) == null) return false;
        boolean[] valid = {true};
        iterate(piece, world, facing, x, y, z, a, b, c, (element, w, wx, wy, wz, ea, eb, ec) -> {
            if (!element.check(object, w, wx, wy, wz)) {
                valid[0] = false;
                return forceCheckAllElements;
            }
            return true;
        });
        return valid[0];
    }

    /** Creative build ({@code hintsOnly} false) places every cell's block; hints only show them. */
    default boolean buildOrHints(T object, ItemStack trigger, String piece, World world, ExtendedFacing facing, int x,
            int y, int z, int a, int b, int c, boolean hintsOnly) {
        if (getStructureFor(piece) == null) return false;
        return iterate(piece, world, facing, x, y, z, a, b, c, (element, w, wx, wy, wz, ea, eb, ec) -> {
            if (hintsOnly) {
                element.spawnHint(object, w, wx, wy, wz, trigger);
            } else if (!element.check(object, w, wx, wy, wz)) {
                element.placeBlock(object, w, wx, wy, wz, trigger);
            }
            return true;
        });
    }

    default boolean hints(T object, ItemStack trigger, String piece, World world, ExtendedFacing facing, int x, int y,
            int z, int a, int b, int c) {
        return buildOrHints(object, trigger, piece, world, facing, x, y, z, a, b, c, true);
    }

    default boolean build(T object, ItemStack trigger, String piece, World world, ExtendedFacing facing, int x, int y,
            int z, int a, int b, int c) {
        return buildOrHints(object, trigger, piece, world, facing, x, y, z, a, b, c, false);
    }

    /**
     * Survival build: every cell that does not check is placed by its element, paying from the
     * environment's source, until {@code elementBudget} elements are placed or one asks to stop.
     * Returns the number placed, or -1 when no cell was missing.
     */
    default int survivalBuild(T object, ItemStack trigger, String piece, World world, ExtendedFacing facing, int x,
            int y, int z, int a, int b, int c, int elementBudget, ISurvivalBuildEnvironment env, boolean check) {
        if (getStructureFor(piece) == null) return 0;
        AutoPlaceEnvironment placeEnvironment = AutoPlaceEnvironment.fromLegacy(env.getSource(), env.getActor(),
                message -> {});
        int[] built = {0};
        boolean[] missing = {false};
        iterate(piece, world, facing, x, y, z, a, b, c, (element, w, wx, wy, wz, ea, eb, ec) -> {
            if (element.check(object, w, wx, wy, wz)) return true;
            missing[0] = true;
            if (built[0] >= elementBudget) return false;
            IStructureElement.PlaceResult result = element.survivalPlaceBlock(object, w, wx, wy, wz, trigger,
                    placeEnvironment);
            if (result == IStructureElement.PlaceResult.ACCEPT) {
                built[0]++;
            } else if (result == IStructureElement.PlaceResult.ACCEPT_STOP) {
                built[0]++;
                return false;
            }
            return true;
        });
        return missing[0] ? built[0] : -1;
    }
}
