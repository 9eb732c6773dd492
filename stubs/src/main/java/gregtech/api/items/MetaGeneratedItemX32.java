// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.items;

import java.util.List;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTOreDictUnificator;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * One item holding up to 32 prefixes for every generated material: meta is prefix index times
 * 1000 plus the material id. Made after GT's material init, it sets each stack it generates in
 * the unificator.
 */
public abstract class MetaGeneratedItemX32 extends Item {
    private final OrePrefixes[] mGeneratedPrefixList;

    protected MetaGeneratedItemX32(String unlocalized, OrePrefixes... generatedPrefixes) {
        func_77655_b(unlocalized);
        func_77627_a(true);
        mGeneratedPrefixList = generatedPrefixes;
        for (int index = 0; index < generatedPrefixes.length; index++) {
            OrePrefixes prefix = generatedPrefixes[index];
            if (prefix == null) continue;
            for (int id = 0; id < GregTechAPI.sGeneratedMaterials.length; id++) {
                Materials material = GregTechAPI.sGeneratedMaterials[id];
                // Only the unificator is told of each stack here; GregTech also registers the
                // stack in the ore dictionary under its prefix name and adds its localized name.
                if (prefix.doGenerateItem(material)) GTOreDictUnificator.set(prefix, material, new ItemStack(this, 1, index * 1000 + id));
            }
        }
    }

    private Materials material(int meta) {
        return meta >= 0 && meta < 32000 ? GregTechAPI.sGeneratedMaterials[meta % 1000] : null;
    }

    /** Generated items take their material's colour. */
    @Override
    public int func_82790_a(ItemStack stack, int pass) {
        Materials material = material(stack.func_77960_j());
        return material == null ? 16777215 : material.mRGBa[0] << 16 | material.mRGBa[1] << 8 | material.mRGBa[2];
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_150895_a(Item item, CreativeTabs tab, List list) {
        for (int index = 0; index < mGeneratedPrefixList.length; index++) {
            for (int id = 0; id < GregTechAPI.sGeneratedMaterials.length; id++) {
                if (mGeneratedPrefixList[index] != null && mGeneratedPrefixList[index].doGenerateItem(GregTechAPI.sGeneratedMaterials[id])) {
                    list.add(new ItemStack(this, 1, index * 1000 + id));
                }
            }
        }
    }
}
