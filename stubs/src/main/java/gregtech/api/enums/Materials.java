// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.IMaterialHandler;
import gregtech.api.util.GTOreDictUnificator;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * A material by name, with its generated-material id (mMetaItemSubID, -1 for none), colour, the
 * item kinds GT generates for it (mTypes: 1 dusts, 2 metal, 8 ore products, 16 cell, 64 plasma cell, 256 gems...) and its fluid and gas once
 * GT has made them. The project names only these few of GT's materials.
 */
public class Materials {
    static final int LIQUID = 1, GAS = 2, PLASMA = 4, MOLTEN = 8;
    private static final Map<String, Materials> MATERIALS_MAP = new LinkedHashMap<>();
    /** Handlers GT calls during its material init, in the order they were added. */
    public static final List<IMaterialHandler> mMaterialHandlers = new ArrayList<>();

    public static Materials Stone = new Materials(299, TextureSet.SET_ROUGH, "Stone", "Stone", 0xCDCDCD, 1, false, false);
    public static Materials Titanium = new Materials(28, TextureSet.SET_METALLIC, "Titanium", "Titanium", 0xDCA0F0, 1 | 2, false, false);
    public static Materials Steel = new Materials(305, TextureSet.SET_METALLIC, "Steel", "Steel", 0x808080, 1 | 2, false, false);
    public static Materials TungstenSteel = new Materials(316, TextureSet.SET_METALLIC, "TungstenSteel", "Tungstensteel", 0x6464A0, 1 | 2, false, false);
    /** Iron has ores: its crushed, purified and centrifuged ores and impure and pure dusts are generated; and a plasma. */
    public static Materials Iron = new Materials(32, TextureSet.SET_METALLIC, "Iron", "Iron", 0xC8C8C8, 1 | 2 | 8, PLASMA);
    public static Materials Copper = new Materials(35, TextureSet.SET_SHINY, "Copper", "Copper", 0xFF6400, 1 | 2 | 8, false, false);
    public static Materials Tin = new Materials(57, TextureSet.SET_DULL, "Tin", "Tin", 0xDCDCDC, 1 | 2 | 8, false, false);
    /** Diamond (the borer's vanilla ore) has ores and gems (256), no ingot. */
    public static Materials Diamond = new Materials(619, TextureSet.SET_SHINY, "Diamond", "Diamond", 0xC8FFFF, 1 | 8 | 256, false, false);
    public static Materials Methane = new Materials(-1, TextureSet.SET_FLUID, "Methane", "Methane", 0xFFFFFF, 16, false, true);
    public static Materials Air = new Materials(-1, TextureSet.SET_FLUID, "Air", "Air", 0xA9D0F5, 16, false, true);
    public static Materials Lubricant = new Materials(-1, TextureSet.SET_FLUID, "Lubricant", "Lubricant", 0xFFC400, 16, true, false);
    public static Materials Mercury = new Materials(-1, TextureSet.SET_SHINY, "Mercury", "Mercury", 0xFFDCDC, 16, true, false);
    public static Materials SodiumPersulfate = new Materials(-1, TextureSet.SET_FLUID, "SodiumPersulfate", "Sodium Persulfate", 0xFFFFFF, 16, true, false);
    /** IC2's steam ("steam"), as GT binds it. */
    public static Materials Steam = new Materials(-1, TextureSet.SET_FLUID, "Steam", "Steam", 0xFFFFFF, 16, false, true);
    public static Materials DenseSteam = new Materials(-1, TextureSet.SET_FLUID, "DenseSteam", "Dense Steam", 0xFFFFFF, 16, false, true);
    public static Materials Bronze = new Materials(300, TextureSet.SET_METALLIC, "Bronze", "Bronze", 0xFF8000, 1 | 2, false, false);
    public static Materials Water = new Materials(-1, TextureSet.SET_FLUID, "Water", "Water", 0x0000FF, 16, true, false);
    public static Materials Lava = new Materials(-1, TextureSet.SET_FLUID, "Lava", "Lava", 0xFF4000, 16, true, false);
    public static Materials DenseSuperheatedSteam = new Materials(-1, TextureSet.SET_FLUID, "DenseSuperheatedSteam", "Dense Superheated Steam", 0xFFFFFF, 16, false, true);
    public static Materials DenseSupercriticalSteam = new Materials(-1, TextureSet.SET_FLUID, "DenseSupercriticalSteam", "Dense Supercritical Steam", 0xFFFFFF, 16, false, true);
    /** Refinery gas. */
    public static Materials Gas = new Materials(-1, TextureSet.SET_FLUID, "Gas", "Refinery Gas", 0xFFFFFF, 16, false, true);
    /** Natural gas. */
    public static Materials NatruralGas = new Materials(-1, TextureSet.SET_FLUID, "NatruralGas", "Natural Gas", 0xFFFFFF, 16, false, true);
    public static Materials Ammonia = new Materials(-1, TextureSet.SET_FLUID, "Ammonia", "Ammonia", 0x3F3480, 16, false, true);
    public static Materials Creosote = new Materials(-1, TextureSet.SET_FLUID, "Creosote", "Creosote", 0x804000, 16, true, false);

    /** The material of a name nobody registered. */
    public static Materials _NULL = new Materials(-1, TextureSet.SET_DULL, "_NULL", "NULL", 0xFFFFFF, 0, 0);

    // Generated items: 1 dusts, 2 metal parts, 4 pipes, 32 circuits of a tier, 128 wires and cables.
    public static Materials Neutronium = new Materials(600, TextureSet.SET_METALLIC, "Neutronium", "Neutronium", 0xFAFAFA, 2 | 4, 0);
    public static Materials NaquadahAlloy = new Materials(601, TextureSet.SET_METALLIC, "NaquadahAlloy", "Naquadah Alloy", 0x282828, 2, 0);
    /**
     * Several ids from 600 up in this stub are not the ones GT gives the same materials. Europium
     * is 70 in GT, not 602; Diamond is 500, not 619; Oxygen is 13, not 618. So code that relies on
     * GT's own numbers finds other slots of the generated materials here.
     */
    public static Materials Europium = new Materials(602, TextureSet.SET_METALLIC, "Europium", "Europium", 0xFFAAFF, 2, 0);
    public static Materials Platinum = new Materials(603, TextureSet.SET_METALLIC, "Platinum", "Platinum", 0xFFFFC8, 2, MOLTEN);
    public static Materials Iridium = new Materials(604, TextureSet.SET_METALLIC, "Iridium", "Iridium", 0xF0F0F5, 2, MOLTEN);
    public static Materials Osmium = new Materials(605, TextureSet.SET_METALLIC, "Osmium", "Osmium", 0x3232FF, 2, 0);
    public static Materials CosmicNeutronium = new Materials(606, TextureSet.SET_METALLIC, "CosmicNeutronium", "Cosmic Neutronium", 0x323232, 2, 0);
    public static Materials SiliconDioxide = new Materials(607, TextureSet.SET_DULL, "SiliconDioxide", "Silicon Dioxide", 0xC8C8C8, 1, 0);
    public static Materials TungstenCarbide = new Materials(608, TextureSet.SET_METALLIC, "TungstenCarbide", "Tungstencarbide", 0x330066, 2, 0);
    public static Materials Graphite = new Materials(609, TextureSet.SET_DULL, "Graphite", "Graphite", 0x808080, 1, 0);
    public static Materials Glass = new Materials(610, TextureSet.SET_DULL, "Glass", "Glass", 0xFAFAFA, 2, 0);
    public static Materials Polytetrafluoroethylene = new Materials(611, TextureSet.SET_DULL, "Polytetrafluoroethylene", "Polytetrafluoroethylene", 0x646464, 2, 0);
    public static Materials SuperconductorUV = new Materials(612, TextureSet.SET_METALLIC, "SuperconductorUV", "Superconductor UV", 0xE0D207, 128, 0);
    public static Materials Bedrockium = new Materials(613, TextureSet.SET_METALLIC, "Bedrockium", "Bedrockium", 0x272727, 128, 0);
    public static Materials ZPM = new Materials(614, TextureSet.SET_DULL, "ZPM", "Ultimate", 0xFFFFFF, 32, 0);
    public static Materials UV = new Materials(615, TextureSet.SET_DULL, "UV", "Superconductor", 0xFFFFFF, 32, 0);
    public static Materials UHV = new Materials(616, TextureSet.SET_DULL, "UHV", "Infinite", 0xFFFFFF, 32, 0);
    // Cells of the gas and of the plasma (64).
    public static Materials Helium = new Materials(617, TextureSet.SET_FLUID, "Helium", "Helium", 0xDDDD00, 16 | 64, GAS | PLASMA);
    public static Materials Oxygen = new Materials(618, TextureSet.SET_FLUID, "Oxygen", "Oxygen", 0x0000C8, 16 | 64, GAS | PLASMA);

    // Fluids only: a liquid, a gas, a plasma or a molten form, as GT makes them.
    public static Materials Grade7PurifiedWater = fluid("Grade7PurifiedWater", LIQUID);
    public static Materials Grade8PurifiedWater = fluid("Grade8PurifiedWater", LIQUID);
    public static Materials SodiumPotassium = fluid("SodiumPotassium", LIQUID);
    public static Materials SulfuricAcid = fluid("SulfuricAcid", LIQUID);
    public static Materials SuperCoolant = fluid("SuperCoolant", LIQUID);
    public static Materials Argon = fluid("Argon", GAS);
    public static Materials Nitrogen = fluid("Nitrogen", GAS);
    public static Materials Helium3 = fluid("Helium3", GAS);
    public static Materials Hydrogen = fluid("Hydrogen", GAS);
    public static Materials Silver = fluid("Silver", PLASMA);
    public static Materials Bismuth = fluid("Bismuth", PLASMA);
    public static Materials Radon = fluid("Radon", GAS | PLASMA);
    public static Materials Americium = fluid("Americium", PLASMA);
    public static Materials Concrete = fluid("Concrete", MOLTEN);
    public static Materials SolderingAlloy = fluid("SolderingAlloy", MOLTEN);
    public static Materials Naquadria = fluid("Naquadria", MOLTEN);
    public static Materials Polybenzimidazole = fluid("Polybenzimidazole", MOLTEN);
    public static Materials Time = fluid("Time", MOLTEN);
    public static Materials Space = fluid("Space", MOLTEN);
    public static Materials Oil = fluid("Oil", LIQUID);
    public static Materials Diesel = fluid("Diesel", LIQUID);
    public static Materials LightFuel = fluid("LightFuel", LIQUID);
    public static Materials HeavyFuel = fluid("HeavyFuel", LIQUID);
    public static Materials NitroFuel = fluid("NitroFuel", LIQUID);
    public static Materials GasolineRegular = fluid("GasolineRegular", LIQUID);
    public static Materials GasolinePremium = fluid("GasolinePremium", LIQUID);
    public static Materials Ethanol = fluid("Ethanol", LIQUID);
    public static Materials Methanol = fluid("Methanol", LIQUID);
    public static Materials Benzene = fluid("Benzene", LIQUID);
    public static Materials Toluene = fluid("Toluene", LIQUID);
    public static Materials NefariousGas = fluid("NefariousGas", GAS);
    public static Materials Ethylene = fluid("Ethylene", GAS);
    public static Materials Propene = fluid("Propene", GAS);
    public static Materials Butene = fluid("Butene", GAS);
    public static Materials Butadiene = fluid("Butadiene", GAS);
    public static Materials Ethane = fluid("Ethane", GAS);
    public static Materials Propane = fluid("Propane", GAS);
    public static Materials Butane = fluid("Butane", GAS);
    public static Materials Ozone = fluid("Ozone", GAS);
    public static Materials Deuterium = fluid("Deuterium", GAS);
    public static Materials Tritium = fluid("Tritium", GAS);
    public static Materials Carbon = fluid("Carbon", MOLTEN);
    public static Materials Lithium = fluid("Lithium", MOLTEN);
    public static Materials Tungsten = fluid("Tungsten", MOLTEN);

    // Ore byproducts, and tin's pure dust gives iron in the electromagnetic separator.
    static {
        Iron.mOreByProducts.add(Tin);
        Tin.mOreByProducts.add(Iron);
        Tin.mSubTags.add(SubTag.ELECTROMAGNETIC_SEPERATION_IRON);
    }

    public int mMetaItemSubID;
    public final String mName;
    public final String mDefaultLocalName;
    public final TextureSet mIconSet;
    public final short[] mRGBa;
    public final int mTypes;
    public final Set<SubTag> mSubTags = new HashSet<>();
    /** What GT's ore processing gives besides the material itself. */
    public final List<Materials> mOreByProducts = new ArrayList<>();
    public boolean mAutoGenerateBlastFurnaceRecipes = true;
    public boolean mAutoGenerateVacuumFreezerRecipes = true;
    public boolean mAutoGenerateRecycleRecipes = true;
    /** The fluid forms GT makes of the material: LIQUID, GAS, PLASMA, MOLTEN. */
    final int mFluidForms;
    final boolean mHasFluid;
    final boolean mHasGas;
    public Fluid mFluid;
    public Fluid mGas;
    public Fluid mPlasma;
    public Fluid mStandardMoltenFluid;

    Materials(int metaItemSubID, TextureSet iconSet, String name, String defaultLocalName, int rgb, int types,
            boolean hasFluid, boolean hasGas) {
        this(metaItemSubID, iconSet, name, defaultLocalName, rgb, types, (hasFluid ? LIQUID : 0) | (hasGas ? GAS : 0));
    }

    private Materials(int metaItemSubID, TextureSet iconSet, String name, String defaultLocalName, int rgb, int types,
            int forms) {
        boolean hasFluid = (forms & LIQUID) != 0;
        boolean hasGas = (forms & GAS) != 0;
        mFluidForms = forms;
        mMetaItemSubID = metaItemSubID;
        mIconSet = iconSet;
        mName = name;
        mDefaultLocalName = defaultLocalName;
        mRGBa = new short[] { (short) (rgb >> 16 & 0xFF), (short) (rgb >> 8 & 0xFF), (short) (rgb & 0xFF), 0 };
        mTypes = types;
        mHasFluid = hasFluid;
        mHasGas = hasGas;
        MATERIALS_MAP.put(name, this);
    }

    private static Materials fluid(String name, int forms) {
        return new Materials(-1, TextureSet.SET_FLUID, name, name, 0xFFFFFF, 0, forms);
    }

    /** The material of that name, or _NULL. */
    public static Materials get(String name) { return MATERIALS_MAP.getOrDefault(name, _NULL); }

    public String getLocalizedName() { return mDefaultLocalName; }

    public static Map<String, Materials> getMaterialsMap() { return Collections.unmodifiableMap(MATERIALS_MAP); }

    /**
     * GT's material init: the handlers add their materials, then every material with an id in
     * 0..999 takes that slot of the generated materials; an id two materials hold is an error.
     */
    public static void init() {
        for (IMaterialHandler handler : mMaterialHandlers) handler.onMaterialsInit();
        for (Materials material : MATERIALS_MAP.values()) {
            int id = material.mMetaItemSubID;
            if (id < 0 || id >= 1000) continue;
            Materials holder = GregTechAPI.sGeneratedMaterials[id];
            if (holder != null && holder != material) {
                throw new IllegalArgumentException("The Material Index " + id + " for " + material.mName + " is already used!");
            }
            GregTechAPI.sGeneratedMaterials[id] = material;
        }
    }

    /** Metas below 32000 of a generated-materials item are material items. */
    public static boolean isMaterialItem(int meta) { return meta >= 0 && meta < 32000; }

    public FluidStack getFluid(long amount) { return mFluid == null ? null : new FluidStack(mFluid, (int) amount); }

    public FluidStack getGas(long amount) { return mGas == null ? null : new FluidStack(mGas, (int) amount); }

    public FluidStack getPlasma(long amount) { return mPlasma == null ? null : new FluidStack(mPlasma, (int) amount); }

    public FluidStack getMolten(long amount) {
        return mStandardMoltenFluid == null ? null : new FluidStack(mStandardMoltenFluid, (int) amount);
    }

    public ItemStack getDust(int amount) { return GTOreDictUnificator.get(OrePrefixes.dust, this, amount); }

    /** Whether GT makes a liquid (or a gas) of the material. */
    public boolean hasCorrespondingFluid() { return mHasFluid; }
    public boolean hasCorrespondingGas() { return mHasGas; }
    public boolean hasPlasma() { return (mFluidForms & PLASMA) != 0; }
    public boolean hasMolten() { return (mFluidForms & MOLTEN) != 0; }
}
