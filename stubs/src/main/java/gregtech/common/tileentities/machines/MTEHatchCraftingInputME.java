// Stand-in for GregTech 5 (host, not served): the crafting input buffer: pattern slots holding items and fluids per pattern.
package gregtech.common.tileentities.machines;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Its pattern slots hold the items and fluids the grid delivered for each pattern. */
public class MTEHatchCraftingInputME extends MTEHatchInputBus implements IDualInputHatch {
    /**
     * Nothing fills this list here, so inventories() always yields nothing, unlike GregTech's
     * pattern-filled buffer.
     */
    private final List<PatternSlot> patternSlots = new ArrayList<>();

    /** One pattern's delivered inputs. */
    public static class PatternSlot implements IDualInputInventory {
        private final List<ItemStack> items = new ArrayList<>();
        private final List<FluidStack> fluids = new ArrayList<>();

        @Override public ItemStack[] getItemInputs() { return items.toArray(new ItemStack[0]); }

        @Override public FluidStack[] getFluidInputs() { return fluids.toArray(new FluidStack[0]); }
    }

    /**
     * supportFluids is ignored here; in GregTech it decides whether the buffer also takes fluids.
     */
    public MTEHatchCraftingInputME(int id, String name, String regionalName, boolean supportFluids) {
        super(id, name, regionalName, 6, 1);
    }

    public MTEHatchCraftingInputME(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 1, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchCraftingInputME(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public Iterator<? extends IDualInputInventory> inventories() { return patternSlots.iterator(); }
}
