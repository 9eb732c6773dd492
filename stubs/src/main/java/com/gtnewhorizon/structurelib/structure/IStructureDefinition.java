// Stand-in for StructureLib (host, not served): named shapes of elements, checked and built on the world.
package com.gtnewhorizon.structurelib.structure;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * A piece is a shape of elements; {@link #getStructureFor} gives its cells in walk order with
 * their shape positions from {@link #getPositionsFor}. Each operation walks the cells from the
 * controller at world (x, y, z), the controller being at shape (a, b, c) of the piece.
 */
public interface IStructureDefinition<T> {
    IStructureElement<T>[] getStructureFor(String name);

    /** The shape positions (a, b, c) of the piece's cells, in the order of {@link #getStructureFor}. */
    default int[][] getPositionsFor(String name) {
        return null;
    }

    /** Whether the shape position is one of the piece's cells. */
    default boolean isContainedInStructure(String name, int a, int b, int c) {
        int[][] positions = getPositionsFor(name);
        if (positions == null) return false;
        for (int[] position : positions) {
            if (position[0] == a && position[1] == b && position[2] == c) return true;
        }
        return false;
    }

    /** Walks the piece's cells until the walker returns false; true when every cell was visited. */
    default boolean iterate(String piece, World world, ExtendedFacing facing, int x, int y, int z, int a, int b, int c,
            IStructureWalker<T> walker) {
        IStructureElement<T>[] elements = getStructureFor(piece);
        int[][] positions = getPositionsFor(piece);
        if (elements == null || positions == null) return false;
        int[] abc = new int[3];
        int[] xyz = new int[3];
        for (int i = 0; i < elements.length; i++) {
            abc[0] = positions[i][0] - a;
            abc[1] = positions[i][1] - b;
            abc[2] = positions[i][2] - c;
            facing.getWorldOffset(abc, xyz);
            if (!walker.visit(elements[i], world, x + xyz[0], y + xyz[1], z + xyz[2], positions[i][0], positions[i][1],
                    positions[i][2])) {
                return false;
            }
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
