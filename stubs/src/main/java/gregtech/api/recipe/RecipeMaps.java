// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

public final class RecipeMaps {
    /**
     * Each map here gets only the builder defaults, while GT gives each map its own slot counts,
     * NEI layout and frontend.
     */
    public static final RecipeMap<RecipeMapBackend> centrifugeRecipes = RecipeMapBuilder.of("gt.recipe.centrifuge").build();
    public static final RecipeMap<RecipeMapBackend> centrifugeNonCellRecipes = RecipeMapBuilder.of("gt.recipe.multicentrifuge").build();
    public static final RecipeMap<RecipeMapBackend> electrolyzerRecipes = RecipeMapBuilder.of("gt.recipe.electrolyzer").build();
    public static final RecipeMap<RecipeMapBackend> electrolyzerNonCellRecipes = RecipeMapBuilder.of("gt.recipe.multielectrolyzer").build();
    public static final RecipeMap<RecipeMapBackend> mixerRecipes = RecipeMapBuilder.of("gt.recipe.mixer").build();
    public static final RecipeMap<RecipeMapBackend> mixerNonCellRecipes = RecipeMapBuilder.of("gt.recipe.multimixer").build();
    public static final RecipeMap<RecipeMapBackend> chemicalDehydratorRecipes = RecipeMapBuilder.of("gt.recipe.chemicaldehydrator").build();
    public static final RecipeMap<RecipeMapBackend> chemicalDehydratorNonCellRecipes = RecipeMapBuilder.of("gt.recipe.multidehydrator").build();
    public static final RecipeMap<RecipeMapBackend> coldTrapRecipes = RecipeMapBuilder.of("gt.recipe.coldtrap").build();
    public static final RecipeMap<RecipeMapBackend> reactorProcessingUnitRecipes = RecipeMapBuilder.of("gt.recipe.reactorprocessingunit").build();
    public static final RecipeMap<RecipeMapBackend> nuclearSaltProcessingPlantRecipes = RecipeMapBuilder.of("gt.recipe.nuclearsaltprocessingplant").build();
    public static final RecipeMap<RecipeMapBackend> assemblerRecipes = RecipeMapBuilder.of("gt.recipe.assembler").build();
    public static final RecipeMap<RecipeMapBackend> fusionRecipes = RecipeMapBuilder.of("gt.recipe.fusionreactor").build();
    /** Fuel maps: a recipe's fluid input is the fuel, its special value the fuel value. */
    public static final RecipeMap<RecipeMapBackend> dieselFuels = RecipeMapBuilder.of("gt.recipe.dieselgeneratorfuel").build();
    public static final RecipeMap<RecipeMapBackend> gasTurbineFuels = RecipeMapBuilder.of("gt.recipe.gasturbinefuel").build();
    public static final RecipeMap<RecipeMapBackend> denseLiquidFuels = RecipeMapBuilder.of("gt.recipe.semifluidboilerfuels").build();
    public static final RecipeMap<RecipeMapBackend> plasmaFuels = RecipeMapBuilder.of("gt.recipe.plasmageneratorfuels").build();
    public static final RecipeMap<RecipeMapBackend> blastFurnaceRecipes = RecipeMapBuilder.of("gt.recipe.blastfurnace").build();
    public static final RecipeMap<RecipeMapBackend> vacuumFreezerRecipes = RecipeMapBuilder.of("gt.recipe.vacuumfreezer").build();
    public static final RecipeMap<RecipeMapBackend> implosionRecipes = RecipeMapBuilder.of("gt.recipe.implosioncompressor").build();
    public static final RecipeMap<RecipeMapBackend> multiblockChemicalReactorRecipes = RecipeMapBuilder.of("gt.recipe.largechemicalreactor").build();
    public static final RecipeMap<RecipeMapBackend> distillationTowerRecipes = RecipeMapBuilder.of("gt.recipe.distillationtower").build();
    public static final RecipeMap<RecipeMapBackend> crackingRecipes = RecipeMapBuilder.of("gt.recipe.craker").build();
    public static final RecipeMap<RecipeMapBackend> pyrolyseRecipes = RecipeMapBuilder.of("gt.recipe.pyro").build();
    public static final RecipeMap<RecipeMapBackend> plasmaForgeRecipes = RecipeMapBuilder.of("gt.recipe.plasmaforge").build();
    public static final RecipeMap<RecipeMapBackend> transcendentPlasmaMixerRecipes = RecipeMapBuilder.of("gt.recipe.transcendentplasmamixerrecipes").build();
    public static final RecipeMap<RecipeMapBackend> scannerFakeRecipes = RecipeMapBuilder.of("gt.recipe.scanner").build();
    public static final RecipeMap<RecipeMapBackend> rockBreakerFakeRecipes = RecipeMapBuilder.of("gt.recipe.rockbreaker").build();
    public static final RecipeMap<RecipeMapBackend> assemblylineVisualRecipes = RecipeMapBuilder.of("gt.recipe.fakeAssemblylineProcess").build();
    public static final RecipeMap<RecipeMapBackend> rocketFuels = RecipeMapBuilder.of("gt.recipe.rocketenginefuel").build();
    public static final RecipeMap<RecipeMapBackend> quantumForceTransformerRecipes = RecipeMapBuilder.of("gt.recipe.quantumforcesmelter").build();

    public static final RecipeMap<RecipeMapBackend> maceratorRecipes = RecipeMapBuilder.of("gt.recipe.macerator").build();
    public static final RecipeMap<RecipeMapBackend> hammerRecipes = RecipeMapBuilder.of("gt.recipe.hammer").build();
    public static final RecipeMap<RecipeMapBackend> chemicalBathRecipes = RecipeMapBuilder.of("gt.recipe.chemicalbath").build();
    public static final RecipeMap<RecipeMapBackend> oreWasherRecipes = RecipeMapBuilder.of("gt.recipe.orewasher").build();
    public static final RecipeMap<RecipeMapBackend> thermalCentrifugeRecipes = RecipeMapBuilder.of("gt.recipe.thermalcentrifuge").build();
    public static final RecipeMap<RecipeMapBackend> sifterRecipes = RecipeMapBuilder.of("gt.recipe.sifter").build();
    public static final RecipeMap<RecipeMapBackend> electroMagneticSeparatorRecipes = RecipeMapBuilder.of("gt.recipe.electromagneticseparator").build();
    public static final RecipeMap<RecipeMapBackend> primitiveBlastRecipes = RecipeMapBuilder.of("gt.recipe.primitiveblastfurnace").build();
    /**
     * Holds only the recipes added to it, while GT's furnace map reads the vanilla smelting
     * recipes.
     */
    public static final RecipeMap<RecipeMapBackend> furnaceRecipes = RecipeMapBuilder.of("mc.recipe.furnace").build();

    private RecipeMaps() {}
}
