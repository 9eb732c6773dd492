/*
 * Turns steam into ore drawn from the veins of chosen dimensions. The dimensions come from display
 * items in the controller slot and an inner 24-slot inventory. From their veins forceRefreshPool
 * builds a weighted ore pool. The pool is cached against the dimension list it was built from and
 * rebuilt when that list changes, when a plugin slot changes, or after loading. Each second,
 * workSecond draws an ore, checks output space, prices the steam (and UU matter in directional
 * mode) from the mode, fortune, dimension and filter factors, and takes fluids only once
 * everything is available. Mode, fortune, filters, aim and plugin slots are all kept in NBT.
 */
package com.velvelia.gtsr.common.machine;

import com.gtnewhorizon.structurelib.structure.IStructureDefinition;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.HatchElement;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;
import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;

import gtneioreplugin.plugin.item.ItemDimensionDisplay;
import gtneioreplugin.util.GT5OreLayerHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

/**
 * Aggregates ore out of the crust of chosen dimensions: the dimension display items of the GT NEI
 * ore plugin in the controller slot and the 24 plugin slots choose the dimensions (none: the
 * machine's own), whose veins make the ore pool. Every second it takes steam (24,000 L, or 240 L
 * of dense steam, times the steam multiplier) and gives one ore, drawn by weight from the pool
 * less the filtered ores, or in directional mode the aimed ore for UU matter as well; raw ore, or
 * crushed or purified ore with fortune.
 */
public class MTECrustMatterAggregator extends MTESingularityMachineBase {

    /**
     * This sizes the PluginSlots array and every loop over it.
     */
    public static final int PLUGIN_SLOTS = 24;
    /** Steam bonus of the ore modes raw, crushed, purified. */
    public static final double[] ORE_MODE_STEAM_BONUS = {0.0, 0.5, 1.0};
    /** Steam bonus of the fortune levels III to XV. */
    public static final double[] FORTUNE_STEAM_BONUS = {0.0, 0.25, 0.5, 1.0, 1.5, 2.0, 3.0};
    public static final long STEAM_PER_SECOND = 24_000;
    /**
     * Dense steam costs 1/100 of the plain steam litres: 240 L against 24,000 L.
     */
    public static final long DENSE_STEAM_PER_SECOND = 240;
    /** Each dimension past the first adds this much (%) to the steam. */
    public static final double DIMENSION_INCREASE = 50.0;
    /**
     * The dimension ids 0, -1 and 1 map to fallback abbreviations, used only when no display item
     * is present. The abbreviations are looked up as keys in GT5OreLayerHelper.dimToOreWrapper.
     * Any other dimension has no fallback and gives an empty pool.
     */
    private static final Map<Integer, String> DIMENSION_ABBREVIATIONS = Map.of(0, "Ow", -1, "Ne", 1, "EN");
    /**
     * Only the length is used: each vein spreads its weight over four ores, a quarter each.
     */
    private static final String[] VEIN_SHARES = {"primary", "secondary", "between", "sporadic"};
    private static IStructureDefinition<MTESingularityMachineBase> STRUCTURE_DEFINITION;

    /**
     * This is set from the world on the first server tick and saved, so the fallback dimension is
     * known after a reload.
     */
    public int mCurrentDimId;
    /**
     * 0 is raw ore, 1 is crushed and 2 is purified. This indexes ORE_MODE_STEAM_BONUS.
     */
    public int mOreMode;
    /**
     * The value moves through the odd numbers 3 to 15 via cycleFortune. It is read only when
     * mOreMode is not 0.
     */
    public int mFortune = 3;
    public boolean mDirectional;
    /**
     * This holds ore keys in insertion order. draw skips them outside directional mode.
     */
    private final Set<String> filtered = new LinkedHashSet<>();
    /**
     * This holds the key of the ore that directional mode yields, or null when nothing is aimed.
     */
    private String aimed;
    private final PluginSlots pluginSlots = new PluginSlots();
    private final List<Ore> pool = new ArrayList<>();
    /**
     * This is the dimension list the pool was built from; null marks the pool as stale so the next
     * getOrePool rebuilds it.
     */
    private List<String> poolDimensions;

    public MTECrustMatterAggregator(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTECrustMatterAggregator(String name) {
        super(name);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTECrustMatterAggregator(mName);
    }

    @Override
    public IStructureDefinition<MTESingularityMachineBase> getStructureDefinition() {
        if (STRUCTURE_DEFINITION == null) {
            STRUCTURE_DEFINITION = definition(SingularityHatchElement.SteamInput, HatchElement.OutputBus);
        }
        return STRUCTURE_DEFINITION;
    }

    @Override
    public void checkMachine(IGregTechTileEntity tile, ItemStack stack, List<StructureError> errors) {
        if (!checkShell() || mSteamInputs.isEmpty() || mOutputBusses.size() == 0) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
            return;
        }
        updateAllHatchTextures();
    }

    /** A dimension display item of the GT NEI ore plugin. */
    public static boolean isDimensionDisplayItem(ItemStack stack) {
        return ItemDimensionDisplay.getDimension(stack) != null;
    }

    public IInventory getPluginSlotInventory() {
        return pluginSlots;
    }

    /** The controller slot, which takes a dimension display item too. */
    public int getControllerSlotIndex() {
        return 1;
    }

    @Override
    public boolean isItemValidForSlot(int slot, ItemStack stack) {
        // Only the controller slot is guarded here, and it accepts nothing but display items.
        return slot == getControllerSlotIndex() && isDimensionDisplayItem(stack);
    }

    @Override
    public void onFirstTick(IGregTechTileEntity tile) {
        super.onFirstTick(tile);
        // The world's dimension id is read on the server's first tick.
        if (tile.isServerSide()) mCurrentDimId = tile.getWorld().field_73011_w.field_76574_g;
    }

    /** The dimensions the display items choose, in slot order; none: the machine's own. */
    public List<String> chosenDimensions() {
        // The LinkedHashSet drops repeats and keeps order, with the controller first and then
        // slots 0 to 23. For example, controller "Ow", slot 0 "Ne" and slot 5 "Ow" give [Ow, Ne].
        Set<String> dimensions = new LinkedHashSet<>();
        String controller = ItemDimensionDisplay.getDimension(mInventory[getControllerSlotIndex()]);
        if (controller != null) dimensions.add(controller);
        for (int slot = 0; slot < PLUGIN_SLOTS; slot++) {
            String dimension = ItemDimensionDisplay.getDimension(pluginSlots.func_70301_a(slot));
            if (dimension != null) dimensions.add(dimension);
        }
        // The fallback applies only when no item chose a dimension and the current dimension has
        // an abbreviation.
        if (dimensions.isEmpty() && DIMENSION_ABBREVIATIONS.containsKey(mCurrentDimId)) {
            dimensions.add(DIMENSION_ABBREVIATIONS.get(mCurrentDimId));
        }
        return new ArrayList<>(dimensions);
    }

    /** Rebuilds the ore pool from the veins of the chosen dimensions. */
    public void forceRefreshPool() {
        // The dimension list is stored first, so getOrePool treats the rebuilt pool as fresh.
        // Dimensions with no vein data still count here, which matters for dimensionIncrease.
        poolDimensions = chosenDimensions();
        Map<String, Ore> ores = new LinkedHashMap<>();
        for (String dimension : poolDimensions) {
            GT5OreLayerHelper.NormalOreDimensionWrapper veins = GT5OreLayerHelper.dimToOreWrapper.get(dimension);
            if (veins == null) continue;
            for (GT5OreLayerHelper.OreLayerWrapper vein : veins.internalDimOreList) {
                for (int share = 0; share < VEIN_SHARES.length; share++) {
                    // A vein meta outside 0 to 999 gives a null material. Shares that produce no
                    // ore stack are then skipped.
                    Materials material = vein.Meta[share] < 0 || vein.Meta[share] >= 1000 ? null
                        : GregTechAPI.sGeneratedMaterials[vein.Meta[share]];
                    ItemStack ore = GTOreDictUnificator.get(OrePrefixes.ore, material, 1);
                    if (ore == null) continue;
                    // Ores are merged by key, so the same ore from several veins or dimensions
                    // adds up its weight. For example, a vein of weight 40 gives each of its four
                    // ores 10.
                    Ore entry = ores.computeIfAbsent(key(ore), id -> new Ore(id, material, ore));
                    entry.weight += vein.randomWeight / (float) VEIN_SHARES.length;
                    if (!entry.dimensions.contains(dimension)) entry.dimensions.add(dimension);
                }
            }
        }
        pool.clear();
        pool.addAll(ores.values());
        markDirty();
    }

    /** The ore pool, refreshed when the chosen dimensions changed. */
    public List<Ore> getOrePool() {
        // Equality of the lists is compared, so reordering the display items also triggers a
        // rebuild.
        if (poolDimensions == null || !poolDimensions.equals(chosenDimensions())) forceRefreshPool();
        return pool;
    }

    /** An ore's key: its item's registry name and damage, "modid:name#meta". */
    public static String key(ItemStack ore) {
        // This key is what filters, the aim and NBT all store, so an ore is recognised by its item
        // and damage rather than by its stack.
        return Item.field_150901_e.func_148750_c(ore.func_77973_b()) + "#" + ore.func_77960_j();
    }

    public boolean isFiltered(String key) {
        return filtered.contains(key);
    }

    public boolean isAimed(String key) {
        return key.equals(aimed);
    }

    public void cycleOreMode() {
        // The mode cycles raw, then crushed, then purified, then back to raw.
        mOreMode = (mOreMode + 1) % ORE_MODE_STEAM_BONUS.length;
        markDirty();
    }

    /** Fortune III to XV in steps of two, only for crushed and purified ore. */
    public boolean cycleFortune() {
        // Raw mode refuses the change and leaves mFortune as it is.
        if (mOreMode == 0) return false;
        mFortune = mFortune >= 15 ? 3 : mFortune + 2;
        markDirty();
        return true;
    }

    /** Filters the ore out of the pool, or back in; refused for an ore not in the pool. */
    public boolean toggleFilter(String key) {
        if (!inPool(key)) return false;
        // A failed removal means the key was absent, so it is added instead: one call toggles in
        // either direction.
        if (!filtered.remove(key)) filtered.add(key);
        markDirty();
        return true;
    }

    public void toggleDirectional() {
        mDirectional = !mDirectional;
        markDirty();
    }

    /** Aims at the ore, or stops aiming when it is the aimed one; refused for an ore not in the pool. */
    public boolean aim(String key) {
        if (!inPool(key)) return false;
        aimed = key.equals(aimed) ? null : key;
        markDirty();
        return true;
    }

    /** Forgets the filters and the aim. */
    public void clearConfig() {
        filtered.clear();
        aimed = null;
        markDirty();
    }

    private boolean inPool(String key) {
        for (Ore ore : getOrePool()) if (ore.key.equals(key)) return true;
        return false;
    }

    private int fortuneLevel() {
        // Raw mode always gives level 0. Otherwise the level is clamped to 0..6, so fortune VII
        // gives (7 - 3) / 2 = 2, a bonus of 0.5.
        return mOreMode == 0 ? 0 : Math.max(0, Math.min(FORTUNE_STEAM_BONUS.length - 1, (mFortune - 3) / 2));
    }

    /** The ore mode's and fortune's steam factor. */
    public double modeFactor() {
        // For example, purified ore (1.0) at fortune IX (1.0) gives 1 + 1.0 + 1.0 = 3.0.
        return 1.0 + ORE_MODE_STEAM_BONUS[mOreMode] + FORTUNE_STEAM_BONUS[fortuneLevel()];
    }

    /** The steam increase (%) of the dimensions past the first. */
    public double dimensionIncrease() {
        // getOrePool is called before poolDimensions is read, so the list is current. Three
        // dimensions give 50 × 2 = 100%, and an empty pool gives 0.
        return DIMENSION_INCREASE * Math.max(0, getOrePool().isEmpty() ? 0 : poolDimensions.size() - 1);
    }

    /** The steam increase (%) of filtering: the share of the pool's weight filtered out. */
    public double weightIncrease() {
        double total = 0;
        double removed = 0;
        for (Ore ore : getOrePool()) {
            total += ore.weight;
            if (filtered.contains(ore.key)) removed += ore.weight;
        }
        // For example, weights 30 and 10 with the 10 filtered give 25%. Filtering out everything
        // gives 0 rather than 100.
        return total <= 0 || removed >= total ? 0 : 100.0 * removed / total;
    }

    /** How rare the aimed ore is: the pool's weight over its own (1 with no aim). */
    private double aimFactor() {
        double total = 0;
        double own = 0;
        for (Ore ore : getOrePool()) {
            total += ore.weight;
            if (ore.key.equals(aimed)) own = ore.weight;
        }
        // For example, a pool weight of 40 with the aimed ore at 10 gives 4. No aim, or an aim
        // missing from the pool, gives 1.
        return own <= 0 ? 1 : total / own;
    }

    public double steamMultiplier() {
        double dimensions = 1 + dimensionIncrease() / 100;
        // Directional mode leaves out the filter increase because draw ignores filters then. For
        // example, crushed ore (1.5) over two dimensions (1.5) with 25% filtered costs 1.5 × 1.5 ×
        // 1.25 = 2.8125 times the base steam.
        return mDirectional ? modeFactor() * dimensions : modeFactor() * dimensions * (1 + weightIncrease() / 100);
    }

    /** UU matter a second (L) in directional mode, 0 otherwise. */
    public double uuMultiplier() {
        // For example, a mode factor of 3.0 and an aim factor of 4 give 12; workSecond rounds this
        // up to whole litres.
        return mDirectional ? modeFactor() * aimFactor() : 0;
    }

    /** Whether the steam input hatches hold dense steam, which pays at 1/100 of the litres. */
    public boolean isDenseState() {
        for (MTEHatch hatch : getSteamInputHatches()) {
            for (FluidStack fluid : held(hatch)) {
                // Dense steam in any hatch switches the whole second to dense pricing and dense
                // draining.
                if ("densesteam".equals(fluid.getFluid().getName())) return true;
            }
        }
        return false;
    }

    /** The ore this second gives, or null when there is none to give. */
    private Ore draw() {
        List<Ore> candidates = new ArrayList<>();
        float total = 0;
        for (Ore ore : getOrePool()) {
            // Directional mode keeps only the aimed ore, so with no aim there are no candidates
            // and no work is done. Otherwise every unfiltered ore is a candidate.
            if (mDirectional ? !ore.key.equals(aimed) : filtered.contains(ore.key)) continue;
            candidates.add(ore);
            total += ore.weight;
        }
        if (candidates.isEmpty() || total <= 0) return null;
        // The roll is scaled into [0, total), and weights are subtracted in pool order until it
        // goes negative. For example, weights 30 and 10 with a roll of 35 land on the second ore.
        float roll = getBaseMetaTileEntity().getRandomNumber(1_000_000) / 1_000_000.0F * total;
        for (Ore ore : candidates) {
            roll -= ore.weight;
            if (roll < 0) return ore;
        }
        // This is reached only if float rounding leaves the roll at or above zero after the last
        // weight.
        return candidates.get(candidates.size() - 1);
    }

    /** The stack the ore gives in the ore mode: raw, or crushed or purified by fortune. */
    public ItemStack product(Ore ore) {
        // Raw mode returns a copy, so the stack stored in the pool is never handed out.
        if (mOreMode == 0) return ore.ore.func_77946_l();
        ItemStack stack = GTOreDictUnificator.get(mOreMode == 1 ? OrePrefixes.crushed : OrePrefixes.crushedPurified,
            ore.material, (mFortune + 1) / 4);
        return stack != null ? stack : ore.ore.func_77946_l();
    }

    @Override
    protected boolean workSecond(boolean allowed) {
        // Each refusal comes before anything is spent. The output space is checked before fluids
        // are taken, and both fluid amounts are checked before either is drained, so a short
        // second consumes nothing.
        if (!allowed) return false;
        Ore ore = draw();
        if (ore == null) return false;
        ItemStack product = product(ore);
        if (!hasOutputSpace(product)) return false;
        boolean dense = isDenseState();
        String steamName = dense ? "densesteam" : "steam";
        // For example, plain steam at a multiplier of 2.8125 costs ceil(24,000 × 2.8125) = 67,500
        // L.
        long steam = (long) Math.ceil((dense ? DENSE_STEAM_PER_SECOND : STEAM_PER_SECOND) * steamMultiplier());
        // This is 0 outside directional mode, so the UU check always passes there and the take
        // asks for nothing.
        long uu = (long) Math.ceil(uuMultiplier());
        if (available(steamName) < steam || available("ic2uumatter") < uu) return false;
        take(steamName, steam);
        take("ic2uumatter", uu);
        addOutput(product);
        return true;
    }

    private long available(String fluid) {
        // The amount is summed by fluid name over every steam input hatch, so one fluid may be
        // split across hatches.
        long amount = 0;
        for (MTEHatch hatch : getSteamInputHatches()) {
            for (FluidStack held : held(hatch)) {
                if (fluid.equals(held.getFluid().getName())) amount += held.amount;
            }
        }
        return amount;
    }

    private void take(String fluid, long amount) {
        for (MTEHatch hatch : getSteamInputHatches()) {
            for (FluidStack held : held(hatch)) {
                if (amount <= 0) return;
                // The remaining amount shrinks by what each drain reports, and the loop returns
                // once it reaches zero.
                if (fluid.equals(held.getFluid().getName())) amount -= drain(hatch, held, amount);
            }
        }
    }

    /** Who may change the configuration: whoever may use the machine. */
    public boolean canConfigure(EntityPlayer player) {
        // A machine with no base tile entity refuses everyone.
        return getBaseMetaTileEntity() != null && getBaseMetaTileEntity().func_70300_a(player);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74768_a("mCurrentDimId", mCurrentDimId);
        tag.func_74768_a("mOreMode", mOreMode);
        tag.func_74768_a("mFortune", mFortune);
        tag.func_74757_a("mDirectional", mDirectional);
        // Filters are saved as a list of compounds, each holding one "key".
        NBTTagList keys = new NBTTagList();
        for (String key : filtered) {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74778_a("key", key);
            keys.func_74742_a(entry);
        }
        tag.func_74782_a("filtered", keys);
        // The aim is written only when set, and loading treats a missing key as no aim.
        if (aimed != null) tag.func_74778_a("aimed", aimed);
        NBTTagList slots = new NBTTagList();
        for (int slot = 0; slot < PLUGIN_SLOTS; slot++) {
            ItemStack stack = pluginSlots.func_70301_a(slot);
            // Empty slots are skipped, and each saved stack records its slot index.
            if (stack == null) continue;
            NBTTagCompound entry = GTUtility.saveItem(stack);
            entry.func_74768_a("slot", slot);
            slots.func_74742_a(entry);
        }
        tag.func_74782_a("pluginSlots", slots);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        mCurrentDimId = tag.func_74762_e("mCurrentDimId");
        // The mode is clamped to 0..2 so that it always indexes ORE_MODE_STEAM_BONUS.
        mOreMode = Math.max(0, Math.min(ORE_MODE_STEAM_BONUS.length - 1, tag.func_74762_e("mOreMode")));
        // A missing tag falls back to fortune III, the same as a new machine.
        mFortune = tag.func_74764_b("mFortune") ? tag.func_74762_e("mFortune") : 3;
        mDirectional = tag.func_74767_n("mDirectional");
        filtered.clear();
        // Type 10 is the NBT compound tag, the type that saveNBTData writes into these lists.
        NBTTagList keys = tag.func_150295_c("filtered", 10);
        for (int i = 0; i < keys.func_74745_c(); i++) filtered.add(keys.func_150305_b(i).func_74779_i("key"));
        aimed = tag.func_74764_b("aimed") ? tag.func_74779_i("aimed") : null;
        NBTTagList slots = tag.func_150295_c("pluginSlots", 10);
        for (int i = 0; i < slots.func_74745_c(); i++) {
            NBTTagCompound entry = slots.func_150305_b(i);
            int slot = entry.func_74762_e("slot");
            // Out-of-range slot indices are ignored. Stacks are written into the array directly,
            // which skips the refresh a setter would cause.
            if (slot >= 0 && slot < PLUGIN_SLOTS) pluginSlots.stacks[slot] = GTUtility.loadItem(entry);
        }
        // Clearing poolDimensions makes the next getOrePool rebuild the pool from the loaded
        // slots.
        poolDimensions = null;
    }

    @Override
    protected MultiblockTooltipBuilder createTooltip() {
        return new MultiblockTooltipBuilder().addMachineType("Crust Matter Aggregator")
            .addInfo("Gives one ore a second from the veins of the dimensions its display items choose")
            .beginStructureBlock(3, 3, 3, true)
            .addController("Front center")
            .addStructureInfo("Steam input hatch, output bus: any casing")
            .toolTipFinisher();
    }

    /** One ore of the pool: its stack, material, weight and the dimensions it comes from. */
    public static final class Ore {
        public final String key;
        public final Materials material;
        public final ItemStack ore;
        /**
         * The weight is accumulated while forceRefreshPool merges vein shares; it is read as a
         * relative weight when drawing.
         */
        public float weight;
        public final List<String> dimensions = new ArrayList<>();

        Ore(String key, Materials material, ItemStack ore) {
            this.key = key;
            this.material = material;
            this.ore = ore;
        }
    }

    /** The 24 plugin slots: one dimension display item each; a change refreshes the pool. */
    private final class PluginSlots implements IInventory {
        /**
         * Each stack is one display item. A slot change nulls poolDimensions so the pool is
         * rebuilt.
         */
        private final ItemStack[] stacks = new ItemStack[PLUGIN_SLOTS];

        @Override
        public int func_70302_i_() {
            return PLUGIN_SLOTS;
        }

        @Override
        public ItemStack func_70301_a(int slot) {
            // An out-of-range index reads as an empty slot.
            return slot >= 0 && slot < PLUGIN_SLOTS ? stacks[slot] : null;
        }

        @Override
        public ItemStack func_70298_a(int slot, int amount) {
            // The whole stack is removed whatever amount is asked, since the stack limit is 1.
            ItemStack stack = func_70301_a(slot);
            if (stack == null || amount <= 0) return null;
            stacks[slot] = null;
            func_70296_d();
            return stack;
        }

        @Override
        public ItemStack func_70304_b(int slot) {
            // Nothing is handed back when the inventory closes; the items stay in the slots.
            return null;
        }

        @Override
        public void func_70299_a(int slot, ItemStack stack) {
            if (slot < 0 || slot >= PLUGIN_SLOTS) return;
            // Setting a slot goes through the same change hook as taking from it, so the pool
            // refreshes either way.
            stacks[slot] = stack;
            func_70296_d();
        }

        @Override
        public String func_145825_b() {
            return "gtsr.aggregator.plugins";
        }

        @Override
        public boolean func_145818_k_() {
            return false;
        }

        @Override
        public int func_70297_j_() {
            return 1;
        }

        @Override
        public void func_70296_d() {
            // Clearing the cached dimensions makes the next getOrePool rebuild the pool from the
            // new items.
            poolDimensions = null;
            markDirty();
        }

        @Override
        public boolean func_70300_a(EntityPlayer player) {
            // The slots are usable by exactly the players who may configure the machine.
            return canConfigure(player);
        }

        @Override
        public void func_70295_k_() {}

        @Override
        public void func_70305_f() {}

        @Override
        public boolean func_94041_b(int slot, ItemStack stack) {
            // Only display items are accepted, whichever slot is asked about.
            return isDimensionDisplayItem(stack);
        }
    }
}
