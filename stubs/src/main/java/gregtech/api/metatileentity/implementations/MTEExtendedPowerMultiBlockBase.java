// Stand-in for GregTech 5 (host, not served): a multiblock whose EU/t is a long and which takes multi-amp hatches.
package gregtech.api.metatileentity.implementations;

import gregtech.api.recipe.check.CheckRecipeResult;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** As its base, with the recipe's EU/t in {@code lEUt} (below 0 while consuming). */
public abstract class MTEExtendedPowerMultiBlockBase<T extends MTEEnhancedMultiBlockBase<T>>
        extends MTEEnhancedMultiBlockBase<T> {
    public long lEUt;

    public MTEExtendedPowerMultiBlockBase(int id, String name, String regionalName) {
        super(id, name, regionalName);
    }

    public MTEExtendedPowerMultiBlockBase(String name) {
        super(name);
    }

    @Override public boolean onRunningTick(ItemStack stack) { return payEnergy(lEUt); }

    @Override protected CheckRecipeResult checkRecipeMap() {
        CheckRecipeResult result = super.checkRecipeMap();
        if (result.wasSuccessful()) lEUt = mEUt;
        return result;
    }

    @Override public void stopMachine(gregtech.api.util.shutdown.ShutDownReason reason) {
        lEUt = 0;
        super.stopMachine(reason);
    }

    @Override protected void endRecipe() {
        super.endRecipe();
        lEUt = 0;
    }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        tag.func_74772_a("lEUt", lEUt);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        lEUt = tag.func_74763_f("lEUt");
    }
}
