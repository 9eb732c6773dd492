/*
 * Builds display-only GregTech recipe maps for NEI catalogues: a construction map, two stellar
 * maps, and one map per released machine kind, created when the class initialises. Each add method
 * builds a DisplayInfo record and hands it to register, which appends it to a static list, stores
 * its list index in the recipe's special value, and compiles the recipe as a fake, zero-EU/t
 * entry. displayInfo reads that index back, and the NEI comparator sorts by it, so recipes appear
 * in registration order. Construction recipes replace their NEI inputs with fixed 18-item and
 * 6-fluid page arrays laid out in three rows.
 */
package com.velvelia.gtsr.api.recipe;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.critical.CompoundRecipe;
import com.velvelia.gtsr.common.critical.CriticalEnergyMath;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalPlasmaCatalog;
import com.velvelia.gtsr.common.critical.CriticalSolarPolicy;
import com.velvelia.gtsr.common.critical.CriticalStellarPolicy;

import gregtech.api.recipe.RecipeMap;
import gregtech.api.recipe.RecipeMapBackend;
import gregtech.api.recipe.RecipeMapBuilder;
import gregtech.api.util.GTRecipe;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.FluidStack;

public final class CriticalRecipeMaps {

    /**
     * Three rows of six item slots; the matching fluid page is three rows of two, so 6 slots.
     */
    public static final int CONSTRUCTION_PAGE_SIZE = 18;

    /**
     * Filled only for kinds from releasedValues, so get returns null for any other kind.
     */
    private static final EnumMap<CriticalMachineKind, RecipeMap<RecipeMapBackend>> MAPS = new EnumMap<>(
        CriticalMachineKind.class);
    /**
     * Only ever appended to, so an index stored in a recipe keeps pointing at the same entry.
     */
    private static final List<DisplayInfo> DISPLAY_INFO = new ArrayList<>();

    /**
     * 18 item inputs, 1 item output and 6 fluid inputs; the NEI getters show the padded page
     * arrays instead of the recipe's own inputs, so each stack keeps its row position.
     */
    public static final RecipeMap<RecipeMapBackend> construction = displayBuilder("gtsr.recipe.critical.loom")
        .maxIO(CONSTRUCTION_PAGE_SIZE, 1, 6, 0)
        .neiItemInputsGetter(CriticalRecipeMaps::constructionItems)
        .neiFluidInputsGetter(CriticalRecipeMaps::constructionFluids)
        .frontend((ui, nei) -> new CriticalRecipeFrontend(ui, nei, true))
        .build();
    /**
     * One item in and one item out; addDisplayRecipe routes the "solar_dust" operation here.
     */
    public static final RecipeMap<RecipeMapBackend> stellarIrradiation = displayBuilder(
        "gtsr.recipe.stellar_irradiation").maxIO(1, 1, 0, 0)
            .frontend(CriticalRecipeFrontend::new)
            .build();
    /**
     * One fluid in and one fluid out; receives every other operation starting with "stellar_".
     */
    public static final RecipeMap<RecipeMapBackend> stellarLifecycle = displayBuilder(
        "gtsr.recipe.stellar_lifecycle").maxIO(0, 0, 1, 1)
            .frontend(CriticalRecipeFrontend::new)
            .build();

    static {
        // Runs after the map fields above are built; a kind left out here makes forKind return
        // null, and register then throws for it.
        for (CriticalMachineKind kind : CriticalMachineKind.releasedValues()) {
            MAPS.put(kind, create(kind));
        }
    }

    private CriticalRecipeMaps() {}

    /**
     * A null kind falls back to the construction map.
     */
    public static RecipeMap<RecipeMapBackend> forKind(CriticalMachineKind kind) {
        return kind == null ? construction : MAPS.get(kind);
    }

    /**
     * A spectrum of -1 is passed when the caller gives none.
     */
    public static void addDisplayRecipe(CriticalMachineKind kind, GTRecipe recipe, String operation,
        BigInteger baseEu) {
        addDisplayRecipe(kind, recipe, operation, baseEu, -1);
    }

    public static void addDisplayRecipe(CriticalMachineKind kind, GTRecipe recipe, String operation,
        BigInteger baseEu, int spectrum) {
        // The operation overrides the kind, so "stellar_x" lands in stellarLifecycle whatever kind
        // is given; each of these records is page 0 of 1.
        RecipeMap<RecipeMapBackend> map = operation.equals("solar_dust") ? stellarIrradiation
            : operation.startsWith("stellar_") ? stellarLifecycle : forKind(kind);
        register(map, recipe, new DisplayInfo(map, kind, operation, baseEu, spectrum, 0, 1));
    }

    /**
     * Chemical compounds always use the BATTERY map; outputHeat fills the baseEu slot, while
     * inputHeat and the compound are set on the record afterwards.
     */
    public static void addChemicalRecipe(GTRecipe recipe, CompoundRecipe compound, BigInteger inputHeat,
        BigInteger outputHeat) {
        RecipeMap<RecipeMapBackend> map = forKind(CriticalMachineKind.BATTERY);
        DisplayInfo info = new DisplayInfo(map, CriticalMachineKind.BATTERY, "chemical_compound", outputHeat, -1, 0, 1);
        info.compound = compound;
        info.inputHeat = inputHeat;
        register(map, recipe, info);
    }

    /**
     * The SolarDisplay example is computed here, so its constructor's funding check can throw
     * during registration.
     */
    public static void addSolarDisplayRecipe(GTRecipe recipe, BigInteger sampleEquivalentEU, SteamMode mode) {
        RecipeMap<RecipeMapBackend> map = forKind(CriticalMachineKind.SOLAR);
        SolarDisplay solar = new SolarDisplay(mode);
        register(
            map,
            recipe,
            new DisplayInfo(
                map,
                CriticalMachineKind.SOLAR,
                mode == SteamMode.SALT ? "solar_salt" : "solar_water",
                sampleEquivalentEU,
                -1,
                0,
                1,
                solar));
    }

    /**
     * Plasma entries carry no base EU; the catalogue entry is attached to the record instead.
     */
    public static void addPlasmaDisplayRecipe(GTRecipe recipe, CriticalPlasmaCatalog.Entry plasma) {
        RecipeMap<RecipeMapBackend> map = forKind(CriticalMachineKind.SOLAR);
        DisplayInfo info = new DisplayInfo(map, CriticalMachineKind.SOLAR, "solar_plasma", BigInteger.ZERO, -1, 0, 1);
        info.plasma = plasma;
        register(map, recipe, info);
    }

    /**
     * Base EU comes from runEuPerTick with a third argument of 1; the native EU/t and ticks are
     * also kept on the record.
     */
    public static void addFusionRecipe(GTRecipe recipe, long nativeEut, int nativeTicks) {
        RecipeMap<RecipeMapBackend> map = forKind(CriticalMachineKind.SUN);
        DisplayInfo info = new DisplayInfo(
            map,
            CriticalMachineKind.SUN,
            "sun",
            BigInteger.valueOf(CriticalStellarPolicy.runEuPerTick(nativeEut, nativeTicks, 1)),
            -1,
            0,
            1);
        info.nativeEut = nativeEut;
        info.nativeTicks = nativeTicks;
        register(map, recipe, info);
    }

    /**
     * Defaults to one step in each of the three rows.
     */
    public static void addConstruction(GTRecipe recipe, CriticalMachineKind kind, int group, ItemStack[][] items,
        FluidStack[][] fluids) {
        addConstruction(recipe, kind, group, items, fluids, new int[] { 1, 1, 1 });
    }

    public static void addConstruction(GTRecipe recipe, CriticalMachineKind kind, int group, ItemStack[][] items,
        FluidStack[][] fluids, int[] steps) {
        // The group is encoded in the operation string, e.g. group 2 gives "build_2", which
        // constructionStage parses back.
        DisplayInfo info = new DisplayInfo(construction, kind, "build_" + group, BigInteger.ZERO, -1, 0, 1);
        info.constructionItems = new ItemStack[CONSTRUCTION_PAGE_SIZE];
        info.constructionFluids = new FluidStack[6];
        // The page arrays are allocated before this check, so on failure they are simply dropped
        // with the record.
        if (items.length != 3 || fluids.length != 3 || steps.length != 3) {
            throw new IllegalArgumentException("Three construction rows required");
        }
        for (int row = 0; row < 3; row++) {
            if (steps[row] < 1) throw new IllegalArgumentException("Positive construction step count required");
            info.constructionSteps[row] = steps[row];
            // At most six items and two fluids per row, or the copies below would spill into the
            // next row.
            if (items[row].length > 6 || fluids[row].length > 2) throw new IllegalArgumentException(
                "Construction row exceeds six items / two fluids: " + kind + "/" + group + "/" + row);
            // Row r fills item slots r*6 to r*6+5 and fluid slots r*2 to r*2+1; for example, four
            // items in row 1 fill slots 6 to 9 and leave 10 and 11 null.
            System.arraycopy(items[row], 0, info.constructionItems, row * 6, items[row].length);
            System.arraycopy(fluids[row], 0, info.constructionFluids, row * 2, fluids[row].length);
        }
        // For group 0, slot 12 (the first slot of row 2) is overwritten with a one-item stack
        // whose size field is set to zero, replacing anything row 2 copied there.
        if (group == 0) {
            ItemStack accelerator = GTSRItemList.CriticalSteamEntangledSingularity.get(1);
            accelerator.field_77994_a = 0;
            info.constructionItems[12] = accelerator;
        }
        register(construction, recipe, info);
    }

    /**
     * Recipes without a construction page fall back to their own inputs, so this getter also works
     * for non-construction entries.
     */
    public static ItemStack[] constructionItems(GTRecipe recipe) {
        DisplayInfo info = displayInfo(recipe);
        return info == null || info.constructionItems == null ? recipe.mInputs : info.constructionItems;
    }

    public static FluidStack[] constructionFluids(GTRecipe recipe) {
        DisplayInfo info = displayInfo(recipe);
        return info == null || info.constructionFluids == null ? recipe.mFluidInputs : info.constructionFluids;
    }

    /**
     * A null map means the kind has no released map, as forKind returns null for those.
     */
    private static void register(RecipeMap<RecipeMapBackend> map, GTRecipe recipe, DisplayInfo info) {
        if (map == null) throw new IllegalArgumentException("No released critical catalogue: " + info.kind);
        // The special value holds the index of the recipe's entry in DISPLAY_INFO
        recipe.mSpecialValue = DISPLAY_INFO.size();
        // The size is read before the add, so it equals the new entry's index; with four entries
        // already stored, the recipe gets 4 and the record lands at index 4.
        DISPLAY_INFO.add(info);
        // The recipe is made visible, marked fake and given zero EU/t, and it takes the map's
        // default category before the backend compiles it.
        recipe.mHidden = false;
        recipe.mFakeRecipe = true;
        recipe.mEUt = 0;
        recipe.setRecipeCategory(map.getDefaultRecipeCategory());
        map.getBackend()
            .compileRecipe(recipe);
    }

    /**
     * A special value that is negative or past the list end yields null; any in-range value
     * resolves to an entry, whether or not register set it.
     */
    public static DisplayInfo displayInfo(GTRecipe recipe) {
        int index = recipe.mSpecialValue;
        return index >= 0 && index < DISPLAY_INFO.size() ? DISPLAY_INFO.get(index) : null;
    }

    private static RecipeMapBuilder<RecipeMapBackend> displayBuilder(String name) {
        return displayBuilder(name, false);
    }

    /**
     * Shared layout: no minimum inputs, no progress bar, ordering by special value (registration
     * order), and one recipe per page; the chemical layout moves and resizes the transfer
     * rectangle.
     */
    private static RecipeMapBuilder<RecipeMapBackend> displayBuilder(String name, boolean chemical) {
        return RecipeMapBuilder.of(name)
            .minInputs(0, 0)
            .dontUseProgressBar()
            .neiRecipeComparator(Comparator.comparingInt(recipe -> recipe.mSpecialValue))
            .neiTransferRect(chemical ? 104 : 83, chemical ? 54 : 58, chemical ? 12 : 55, chemical ? 52 : 37)
            .neiRecipeBackgroundSize(170, 174)
            .neiRecipeBackgroundOffset(5, 11)
            .neiHandlerInfo(builder -> builder.setHeight(180)
                .setMaxRecipesPerPage(1));
    }

    /**
     * I/O limits per kind: BATTERY allows 1 item input and 9 fluid inputs with no outputs, SUN
     * allows 3 fluid inputs and 1 fluid output, and other kinds 1 fluid input and 1 fluid output.
     */
    private static RecipeMap<RecipeMapBackend> create(CriticalMachineKind kind) {
        return displayBuilder("gtsr.recipe.critical." + kind.key, kind == CriticalMachineKind.BATTERY)
            .maxIO(
                kind == CriticalMachineKind.BATTERY ? 1 : 0,
                0,
                kind == CriticalMachineKind.BATTERY ? 9 : (kind == CriticalMachineKind.SUN ? 3 : 1),
                kind == CriticalMachineKind.BATTERY ? 0 : 1)
            .frontend((ui, nei) -> new CriticalRecipeFrontend(ui, nei, false, kind == CriticalMachineKind.BATTERY))
            .build();
    }

    /**
     * index feeds the steam heat lookups; SALT's -1 is never passed to them, because the salt path
     * below uses SUPERCRITICAL's index instead.
     */
    public enum SteamMode {

        NORMAL(0),
        SUPERHEATED(1),
        SUPERCRITICAL(2),
        DENSE_NORMAL(3),
        DENSE_SUPERHEATED(4),
        DENSE_SUPERCRITICAL(5),
        SALT(-1);

        public final int index;

        SteamMode(int index) {
            this.index = index;
        }
    }

    /**
     * Precomputes one worked solar batch for display, using fixed inputs: dimension 0.6 and the
     * second coolant and exciter entries.
     */
    public static final class SolarDisplay {

        public final SteamMode mode;
        public final BigInteger coefficient;
        public final BigInteger halfSaturationStock;
        public final BigInteger exampleStock;
        public final BigInteger inputLitres;
        public final BigInteger outputLitres;
        public final BigInteger heatEU;
        public final double multiplier;

        private SolarDisplay(SteamMode mode) {
            this.mode = mode;
            halfSaturationStock = CriticalSolarPolicy.stockHalfSaturationLitres();
            CriticalSolarPolicy.Entry coolant = CriticalSolarPolicy.COOLANTS.get(1);
            CriticalSolarPolicy.Entry exciter = CriticalSolarPolicy.EXCITERS.get(1);
            double dimension = 0.6d;
            multiplier = dimension * coolant.multiplier * exciter.multiplier;
            boolean salt = mode == SteamMode.SALT;
            BigInteger base = salt ? CriticalSolarPolicy.baseHotSaltLitres()
                : CriticalSolarPolicy.baseDenseSupercriticalLitres();
            BigInteger halfHeatPerDenseL = CriticalEnergyMath.steamHeatPerL(SteamMode.DENSE_SUPERCRITICAL.index);
            // Salt keeps the base litres; water scales the base by the DENSE_SUPERCRITICAL heat
            // per litre over this mode's heat per litre, and integer division truncates the
            // result.
            coefficient = salt ? base
                : base.multiply(halfHeatPerDenseL)
                    .divide(CriticalEnergyMath.steamHeatPerL(mode.index));
            // The example stock is five times half-saturation for salt and ten times for water.
            exampleStock = halfSaturationStock.multiply(BigInteger.valueOf(salt ? 5L : 10L));
            if (salt) {
                outputLitres = CriticalSolarPolicy
                    .batchHotSaltLitres(exampleStock, dimension, coolant, exciter);
                inputLitres = outputLitres;
                // Salt heat is output litres times 1000 times the SUPERCRITICAL heat per litre,
                // halved and truncated.
                heatEU = outputLitres.multiply(BigInteger.valueOf(1000L))
                    .multiply(CriticalEnergyMath.steamHeatPerL(SteamMode.SUPERCRITICAL.index))
                    .divide(BigInteger.valueOf(2L));
            } else {
                BigInteger halfHeat = CriticalSolarPolicy
                    .batchWaterHalfHeat(exampleStock, dimension, coolant, exciter, mode.index);
                outputLitres = CriticalSolarPolicy.steamLitres(halfHeat, mode.index);
                inputLitres = CriticalSolarPolicy
                    .batchWaterLitres(halfHeat, mode.index);
                // Water heat is the batch half-heat value halved, again truncated.
                heatEU = halfHeat.divide(BigInteger.valueOf(2L));
            }
            // The example may not consume more input litres than the stock it was given, so a mode
            // whose batch overdraws throws here.
            if (inputLitres.compareTo(exampleStock) > 0) {
                throw new IllegalArgumentException("Unfunded solar catalogue example: " + mode);
            }
        }
    }

    /**
     * Side record for one display recipe, found through the recipe's special value; the add
     * methods in this class always pass page 0 of 1.
     */
    public static final class DisplayInfo {

        public final RecipeMap<?> recipeMap;
        public final CriticalMachineKind kind;
        public final String operation;
        public final BigInteger baseEu;
        public final int spectrum;
        public final int page;
        public final int pages;
        public final SolarDisplay solar;
        public CriticalPlasmaCatalog.Entry plasma;
        private ItemStack[] constructionItems;
        private FluidStack[] constructionFluids;
        /**
         * Stays {1, 1, 1} unless addConstruction copies validated step counts into it.
         */
        private final int[] constructionSteps = { 1, 1, 1 };
        public CompoundRecipe compound;
        public BigInteger inputHeat = BigInteger.ZERO;
        public long nativeEut;
        public int nativeTicks;

        private DisplayInfo(RecipeMap<?> recipeMap, CriticalMachineKind kind, String operation, BigInteger baseEu,
            int spectrum, int page, int pages) {
            this(recipeMap, kind, operation, baseEu, spectrum, page, pages, null);
        }

        private DisplayInfo(RecipeMap<?> recipeMap, CriticalMachineKind kind, String operation, BigInteger baseEu,
            int spectrum, int page, int pages, SolarDisplay solar) {
            this.recipeMap = recipeMap;
            this.kind = kind;
            this.operation = operation;
            this.baseEu = baseEu;
            this.spectrum = spectrum;
            this.page = page;
            this.pages = pages;
            this.solar = solar;
        }

        public boolean construction() {
            return operation.startsWith("build_");
        }

        /**
         * Parses the digits after the six-character "build_" prefix, e.g. "build_3" gives 3, and
         * returns -1 for other operations.
         */
        public int constructionStage() {
            return construction() ? Integer.parseInt(operation.substring(6)) : -1;
        }

        public int constructionGroup() {
            return constructionStage();
        }

        /**
         * Valid rows are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
         */
        public int constructionSteps(int row) {
            return constructionSteps[row];
        }
    }

    /**
     * Translates a key under the "gtsr.critical.nei." prefix; formatted below does the same with
     * format arguments.
     */
    public static String text(String key) {
        return StatCollector.func_74838_a("gtsr.critical.nei." + key);
    }

    public static String formatted(String key, Object... values) {
        return StatCollector.func_74837_a("gtsr.critical.nei." + key, values);
    }
}
