// Stand-in for GregTech 5 (host, not served): builds the structure element that takes a multiblock's hatches.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import com.gtnewhorizon.structurelib.StructureLibAPI;
import com.gtnewhorizon.structurelib.structure.AutoPlaceEnvironment;
import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.StructureUtility;
import com.gtnewhorizon.structurelib.structure.IStructureElementChain;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.common.blocks.ItemMachines;
import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * The element checks a GT tile at the cell and hands it to the first listed hatch kind whose
 * classes it belongs to and whose adder takes it (with the casing index). It never places in a
 * creative build. A survival build leaves a hatch already of a listed kind there ({@code SKIP}),
 * else pays a matching hatch item from the source, places it facing as the controller does, and
 * stops the build there ({@code ACCEPT_STOP}); kinds given by {@link #atLeast} are placed only
 * while the machine holds fewer than asked.
 */
public class HatchElementBuilder<T> {
    private final Map<IHatchElement<? super T>, Integer> mElements = new LinkedHashMap<>();
    private IGTHatchAdder<? super T> mAdder;
    private int mCasingIndex = -1;
    private int mDot = -1;
    private BiPredicate<? super T, ? super IGregTechTileEntity> mShouldSkip;
    private Function<? super T, ? extends Predicate<ItemStack>> mHatchItemFilter;
    private List<Class<? extends IMetaTileEntity>> mHatchClasses;

    private HatchElementBuilder() {}

    public static <T> HatchElementBuilder<T> builder() { return new HatchElementBuilder<>(); }

    @SafeVarargs
    public final HatchElementBuilder<T> anyOf(IHatchElement<? super T>... elements) {
        for (IHatchElement<? super T> element : elements) mElements.putIfAbsent(element, 0);
        return this;
    }

    /** These kinds, each wanted at least once. */
    @SafeVarargs
    public final HatchElementBuilder<T> atLeast(IHatchElement<? super T>... elements) {
        for (IHatchElement<? super T> element : elements) mElements.merge(element, 1, Integer::sum);
        return this;
    }

    public HatchElementBuilder<T> atLeast(Map<IHatchElement<? super T>, Integer> elements) {
        for (Map.Entry<IHatchElement<? super T>, Integer> entry : elements.entrySet()) {
            mElements.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        return this;
    }

    /** An adder used instead of the kinds' own. */
    public HatchElementBuilder<T> adder(IGTHatchAdder<? super T> adder) {
        mAdder = adder;
        return this;
    }

    public IGTHatchAdder<? super T> getAdder() { return mAdder; }

    public BiPredicate<? super T, ? super IGregTechTileEntity> getShouldSkip() { return mShouldSkip; }

    /** The machine classes accepted, in place of the kinds' classes. */
    @SafeVarargs
    public final HatchElementBuilder<T> hatchClasses(Class<? extends IMetaTileEntity>... classes) {
        mHatchClasses = new ArrayList<>(Arrays.asList(classes));
        return this;
    }

    public HatchElementBuilder<T> hatchClass(Class<? extends IMetaTileEntity> type) {
        if (mHatchClasses == null) mHatchClasses = new ArrayList<>();
        mHatchClasses.add(type);
        return this;
    }

    public HatchElementBuilder<T> casingIndex(int casingIndex) {
        mCasingIndex = casingIndex;
        return this;
    }

    public HatchElementBuilder<T> dot(int dot) {
        mDot = dot;
        return this;
    }

    public HatchElementBuilder<T> hint(int dot) { return dot(dot); }

    /** A tile that passes this is left as it is. */
    public HatchElementBuilder<T> shouldSkip(BiPredicate<? super T, ? super IGregTechTileEntity> shouldSkip) {
        mShouldSkip = shouldSkip;
        return this;
    }

    /** Hatch items a survival build may place must also pass this filter. */
    public HatchElementBuilder<T> hatchItemFilterAnd(Function<? super T, ? extends Predicate<ItemStack>> filter) {
        Function<? super T, ? extends Predicate<ItemStack>> previous = mHatchItemFilter;
        mHatchItemFilter = previous == null ? filter : t -> previous.apply(t).and(filter.apply(t));
        return this;
    }

    private List<Class<? extends IMetaTileEntity>> classes() {
        if (mHatchClasses != null) return mHatchClasses;
        List<Class<? extends IMetaTileEntity>> classes = new ArrayList<>();
        for (IHatchElement<? super T> element : mElements.keySet()) classes.addAll(element.mteClasses());
        return classes;
    }

    boolean accepts(IMetaTileEntity mte) {
        if (mte == null) return false;
        for (Class<? extends IMetaTileEntity> type : classes()) if (type.isInstance(mte)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    boolean add(T t, IGregTechTileEntity tile) {
        IMetaTileEntity mte = tile.getMetaTileEntity();
        if (!accepts(mte)) return false;
        Short casing = (short) mCasingIndex;
        if (mAdder != null) return ((IGTHatchAdder<T>) mAdder).apply(t, tile, casing);
        for (IHatchElement<? super T> element : mElements.keySet()) {
            if (element.matchesHatch(mte) && ((IGTHatchAdder<T>) element.adder()).apply(t, tile, casing)) return true;
        }
        return false;
    }

    boolean skips(T t, IGregTechTileEntity tile) {
        return mShouldSkip != null ? mShouldSkip.test(t, tile) : accepts(tile.getMetaTileEntity());
    }

    /** Whether a survival build may still place a hatch: some kind wanted more times than held. */
    @SuppressWarnings("unchecked")
    boolean wantsMore(T t) {
        boolean anyMinimum = false;
        for (Map.Entry<IHatchElement<? super T>, Integer> entry : mElements.entrySet()) {
            if (entry.getValue() <= 0) continue;
            anyMinimum = true;
            if (((IHatchElement<T>) entry.getKey()).count(t) < entry.getValue()) return true;
        }
        return !anyMinimum;
    }

    Predicate<ItemStack> itemFilter(T t) {
        Predicate<ItemStack> machine = stack -> accepts(ItemMachines.getMetaTileEntity(stack));
        return mHatchItemFilter == null ? machine : machine.and(mHatchItemFilter.apply(t));
    }

    public IStructureElement<T> build() {
        if (mElements.isEmpty() && mHatchClasses == null) throw new IllegalArgumentException("No hatch kinds given");
        if (mCasingIndex == -1) throw new IllegalArgumentException("No casing index given");
        return new HatchElement<>(this);
    }

    /** This element, then the given ones, tried in order. */
    @SafeVarargs
    public final IStructureElementChain<T> buildAndChain(IStructureElement<T>... fallbacks) {
        List<IStructureElement<T>> chain = new ArrayList<>();
        chain.add(build());
        Collections.addAll(chain, fallbacks);
        return StructureUtility.ofChain(chain);
    }

    /** This element, then the casing block. */
    public IStructureElementChain<T> buildAndChain(Block casing, int meta) {
        return buildAndChain(StructureUtility.<T>ofBlock(casing, meta));
    }

    private static final class HatchElement<T> implements IStructureElement<T> {
        private final HatchElementBuilder<T> builder;

        private HatchElement(HatchElementBuilder<T> builder) {
            this.builder = builder;
        }

        private static IGregTechTileEntity tile(World world, int x, int y, int z) {
            TileEntity tile = world.func_147438_o(x, y, z);
            return tile instanceof IGregTechTileEntity ? (IGregTechTileEntity) tile : null;
        }

        @Override public boolean check(T t, World world, int x, int y, int z) {
            IGregTechTileEntity tile = tile(world, x, y, z);
            return tile != null && builder.add(t, tile);
        }

        @Override public boolean couldBeValid(T t, World world, int x, int y, int z, ItemStack trigger) {
            IGregTechTileEntity tile = tile(world, x, y, z);
            return tile != null && builder.accepts(tile.getMetaTileEntity());
        }

        @Override public boolean spawnHint(T t, World world, int x, int y, int z, ItemStack trigger) {
            return StructureLibAPI.hintParticle(world, x, y, z, GregTechAPI.sBlockMachines, builder.mDot);
        }

        @Override public boolean placeBlock(T t, World world, int x, int y, int z, ItemStack trigger) { return false; }

        @Override public PlaceResult survivalPlaceBlock(T t, World world, int x, int y, int z, ItemStack trigger,
                AutoPlaceEnvironment env) {
            IGregTechTileEntity existing = tile(world, x, y, z);
            if (existing != null && builder.skips(t, existing)) return PlaceResult.SKIP;
            if (!world.func_147437_c(x, y, z) || !builder.wantsMore(t) || env == null || env.getSource() == null) {
                return PlaceResult.REJECT;
            }
            Predicate<ItemStack> filter = builder.itemFilter(t);
            Map<ItemStack, Integer> found = env.getSource().take(filter, true, 1);
            if (found == null || found.isEmpty()) return PlaceResult.REJECT;
            ItemStack hatch = found.keySet().iterator().next();
            env.getSource().take(candidate -> candidate != null && candidate.func_77973_b() == hatch.func_77973_b()
                    && candidate.func_77960_j() == hatch.func_77960_j(), false, 1);
            IMetaTileEntity prototype = ItemMachines.getMetaTileEntity(hatch);
            world.func_147465_d(x, y, z, GregTechAPI.sBlockMachines, prototype.getTileEntityBaseType(), 3);
            IGregTechTileEntity placed = tile(world, x, y, z);
            if (placed == null) return PlaceResult.REJECT;
            placed.setInitialValuesAsNBT(hatch.func_77978_p(), (short) hatch.func_77960_j());
            if (t instanceof MTEEnhancedMultiBlockBase) {
                placed.setFrontFacing(((MTEEnhancedMultiBlockBase<?>) t).getExtendedFacing().getDirection());
            }
            return PlaceResult.ACCEPT_STOP;
        }

        @Override public BlocksToPlace getBlocksToPlace(T t, World world, int x, int y, int z, ItemStack trigger,
                AutoPlaceEnvironment env) {
            return BlocksToPlace.create(builder.itemFilter(t));
        }

        /** The description keys of the hatch kinds it takes. */
        @Override public List<String> getDescription(T t) {
            List<String> keys = new ArrayList<>();
            for (IHatchElement<? super T> element : builder.mElements.keySet()) keys.add(element.getDescriptionLangKey());
            return keys;
        }
    }
}
