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
 * item kinds GT generates for it (mTypes: 1 dusts, 2 metal, 16 cell) and its fluid and gas once
 * GT has made them. The project names only these few of GT's materials.
 */
public class Materials {
    private static final Map<String, Materials> MATERIALS_MAP = new LinkedHashMap<>();
    /** Handlers GT calls during its material init, in the order they were added. */
    public static final List<IMaterialHandler> mMaterialHandlers = new ArrayList<>();

    public static Materials Stone = new Materials(299, TextureSet.SET_ROUGH, "Stone", "Stone", 0xCDCDCD, 1, false, false);
    public static Materials Titanium = new Materials(28, TextureSet.SET_METALLIC, "Titanium", "Titanium", 0xDCA0F0, 1 | 2, false, false);
    public static Materials Steel = new Materials(305, TextureSet.SET_METALLIC, "Steel", "Steel", 0x808080, 1 | 2, false, false);
    public static Materials TungstenSteel = new Materials(316, TextureSet.SET_METALLIC, "TungstenSteel", "Tungstensteel", 0x6464A0, 1 | 2, false, false);
    /** Iron has ores: its crushed, purified and centrifuged ores and impure and pure dusts are generated. */
    public static Materials Iron = new Materials(32, TextureSet.SET_METALLIC, "Iron", "Iron", 0xC8C8C8, 1 | 2 | 8, false, false);
    public static Materials Copper = new Materials(35, TextureSet.SET_SHINY, "Copper", "Copper", 0xFF6400, 1 | 2 | 8, false, false);
    public static Materials Tin = new Materials(57, TextureSet.SET_DULL, "Tin", "Tin", 0xDCDCDC, 1 | 2 | 8, false, false);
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

    public int mMetaItemSubID;
    public final String mName;
    public final String mDefaultLocalName;
    public final TextureSet mIconSet;
    public final short[] mRGBa;
    public final int mTypes;
    public final Set<SubTag> mSubTags = new HashSet<>();
    public boolean mAutoGenerateBlastFurnaceRecipes = true;
    public boolean mAutoGenerateVacuumFreezerRecipes = true;
    public boolean mAutoGenerateRecycleRecipes = true;
    final boolean mHasFluid;
    final boolean mHasGas;
    public Fluid mFluid;
    public Fluid mGas;

    Materials(int metaItemSubID, TextureSet iconSet, String name, String defaultLocalName, int rgb, int types,
            boolean hasFluid, boolean hasGas) {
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

    public ItemStack getDust(int amount) { return GTOreDictUnificator.get(OrePrefixes.dust, this, amount); }

    /** Whether GT makes a liquid (or a gas) of the material. */
    public boolean hasCorrespondingFluid() { return mHasFluid; }
    public boolean hasCorrespondingGas() { return mHasGas; }
}
