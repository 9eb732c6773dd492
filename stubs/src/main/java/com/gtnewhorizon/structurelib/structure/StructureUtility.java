// Stand-in for StructureLib (host, not served): the element kinds structures are made of.
package com.gtnewhorizon.structurelib.structure;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

import com.gtnewhorizon.structurelib.StructureLibAPI;
import com.gtnewhorizon.structurelib.alignment.constructable.ChannelDataAccessor;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public final class StructureUtility {
    private StructureUtility() {}

    /** Survival placement of a block: pays one matching item from the source, then sets the block. */
    static IStructureElement.PlaceResult placeFromSource(World world, int x, int y, int z, Block block, int meta,
            AutoPlaceEnvironment env) {
        ItemStack item = new ItemStack(block, 1, meta);
        if (item.func_77973_b() == null || env == null || env.getSource() == null
                || !env.getSource().takeOne(item, true)) {
            return IStructureElement.PlaceResult.REJECT;
        }
        env.getSource().takeOne(item, false);
        world.func_147465_d(x, y, z, block, meta, 3);
        return IStructureElement.PlaceResult.ACCEPT;
    }

    /** The cell must be air; a build clears it. */
    /** A navigation element: moves the walk by (a, b, c) on the shape. */
    public static <T> IStructureNavigate<T> step(int a, int b, int c) {
        return new IStructureNavigate<T>() {
            @Override public int getStepA() { return a; }

            @Override public int getStepB() { return b; }

            @Override public int getStepC() { return c; }
        };
    }

    public static <T> IStructureElement<T> isAir() {
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) { return world.func_147437_c(x, y, z); }

            // In this stub the air cell spawns no hint and only reports true, while StructureLib's
            // isAir shows a hint particle on the cell.
            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) { return true; }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                world.func_147465_d(x, y, z, Blocks.field_150350_a, 0, 2);
                return true;
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return check(t, world, x, y, z) ? PlaceResult.SKIP : PlaceResult.REJECT;
            }
        };
    }

    /** The cell must hold this block with this metadata. */
    public static <T> IStructureElement<T> ofBlock(Block block, int meta) {
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) {
                return world.func_147439_a(x, y, z) == block && world.func_72805_g(x, y, z) == meta;
            }

            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
                return StructureLibAPI.hintParticle(world, x, y, z, block, meta);
            }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                return world.func_147465_d(x, y, z, block, meta, 2);
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                if (check(t, world, x, y, z)) return PlaceResult.SKIP;
                if (!world.func_147437_c(x, y, z)) return PlaceResult.REJECT;
                return placeFromSource(world, x, y, z, block, meta, env);
            }

            @Override public BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return BlocksToPlace.create(block, meta);
            }
        };
    }

    /** The cell must hold this block, any metadata. */
    public static <T> IStructureElement<T> ofBlockAnyMeta(Block block) {
        IStructureElement<T> exact = ofBlock(block, 0);
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) { return world.func_147439_a(x, y, z) == block; }

            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
                return exact.spawnHint(t, world, x, y, z, trigger);
            }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                return exact.placeBlock(t, world, x, y, z, trigger);
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return check(t, world, x, y, z) ? PlaceResult.SKIP : exact.survivalPlaceBlock(t, world, x, y, z, trigger, env);
            }
        };
    }

    /**
     * The cell must hold one of the tiered blocks; the first one found sets the machine's tier
     * (from {@code notSet}), every later one must be of the same tier. A build places the block of
     * the tier the trigger's size names (1 is the first tier, clamped to the list).
     */
    public static <T, E> IStructureElement<T> ofBlocksTiered(ITierConverter<E> tierExtractor,
            List<Pair<Block, Integer>> allKnownTiers, E notSet, BiConsumer<T, E> setter, Function<T, E> getter) {
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) {
                E tier = tierExtractor.convert(world.func_147439_a(x, y, z), world.func_72805_g(x, y, z));
                if (tier == null) return false;
                E current = getter.apply(t);
                if (current == null ? notSet == null : current.equals(notSet)) {
                    setter.accept(t, tier);
                    return true;
                }
                return tier.equals(current);
            }

            private Pair<Block, Integer> chosen(ItemStack trigger) {
                if (allKnownTiers.isEmpty()) return null;
                int index = trigger == null ? 0 : trigger.field_77994_a - 1;
                return allKnownTiers.get(Math.max(0, Math.min(allKnownTiers.size() - 1, index)));
            }

            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
                Pair<Block, Integer> block = chosen(trigger);
                return block != null && StructureLibAPI.hintParticle(world, x, y, z, block.getKey(), block.getValue());
            }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                Pair<Block, Integer> block = chosen(trigger);
                return block != null && world.func_147465_d(x, y, z, block.getKey(), block.getValue(), 2);
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                Pair<Block, Integer> block = chosen(trigger);
                if (block == null) return PlaceResult.REJECT;
                if (world.func_147439_a(x, y, z) == block.getKey() && world.func_72805_g(x, y, z) == block.getValue()) {
                    return PlaceResult.SKIP;
                }
                if (!world.func_147437_c(x, y, z)) return PlaceResult.REJECT;
                return placeFromSource(world, x, y, z, block.getKey(), block.getValue(), env);
            }

            @Override public BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                Pair<Block, Integer> block = chosen(trigger);
                return block == null ? null : BlocksToPlace.create(block.getKey(), block.getValue());
            }
        };
    }

    /** Any of the elements, tried in order. */
    @SafeVarargs
    public static <T> IStructureElementChain<T> ofChain(IStructureElement<T>... elements) {
        return () -> elements;
    }

    @SuppressWarnings("unchecked")
    public static <T> IStructureElementChain<T> ofChain(List<IStructureElement<T>> elements) {
        IStructureElement<T>[] array = elements.toArray(new IStructureElement[0]);
        return () -> array;
    }

    /** Runs the action on the machine each time the element checks true. */
    public static <T> IStructureElement<T> onElementPass(Consumer<T> onCheckPass, IStructureElement<T> element) {
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) {
                boolean valid = element.check(t, world, x, y, z);
                if (valid) onCheckPass.accept(t);
                return valid;
            }

            @Override public boolean couldBeValid(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.couldBeValid(t, world, x, y, z, trigger);
            }

            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.spawnHint(t, world, x, y, z, trigger);
            }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.placeBlock(t, world, x, y, z, trigger);
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return element.survivalPlaceBlock(t, world, x, y, z, trigger, env);
            }

            @Override public BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return element.getBlocksToPlace(t, world, x, y, z, trigger, env);
            }

            @Override public List<String> getDescription(T t) { return element.getDescription(t); }
        };
    }

    /** Builds the element with the trigger's value on the channel as the trigger size, when the trigger sets it. */
    public static <T> IStructureElement<T> withChannel(String channel, IStructureElement<T> element) {
        return new IStructureElement<T>() {
            @Override public boolean check(T t, World world, int x, int y, int z) { return element.check(t, world, x, y, z); }

            @Override public boolean couldBeValid(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.couldBeValid(t, world, x, y, z, ChannelDataAccessor.withChannel(trigger, channel));
            }

            @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.spawnHint(t, world, x, y, z, ChannelDataAccessor.withChannel(trigger, channel));
            }

            @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) {
                return element.placeBlock(t, world, x, y, z, ChannelDataAccessor.withChannel(trigger, channel));
            }

            @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return element.survivalPlaceBlock(t, world, x, y, z, ChannelDataAccessor.withChannel(trigger, channel),
                        env);
            }

            @Override public BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
                    AutoPlaceEnvironment env) {
                return element.getBlocksToPlace(t, world, x, y, z, ChannelDataAccessor.withChannel(trigger, channel), env);
            }

            @Override public List<String> getDescription(T t) { return element.getDescription(t); }
        };
    }

    /** Swaps the two outer indices of a shape: result[i][j] = shape[j][i]. */
    public static String[][] transpose(String[][] shape) {
        String[][] result = new String[shape[0].length][shape.length];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) result[i][j] = shape[j][i];
        }
        return result;
    }
}
