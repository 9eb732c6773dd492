// Stand-in for GregTech 5 (host, not served): the crafting input proxy, showing its master buffer's pattern slots.
package gregtech.common.tileentities.machines;

import java.util.Collections;
import java.util.Iterator;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;

public class MTEHatchCraftingInputSlave extends MTEHatchInputBus implements IDualInputHatch {
    private MTEHatchCraftingInputME master;

    public MTEHatchCraftingInputSlave(int id, String name, String regionalName) {
        super(id, name, regionalName, 6, 0);
    }

    public MTEHatchCraftingInputSlave(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 0, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchCraftingInputSlave(mName, mTier, mDescriptionArray, mTextures);
    }

    /** The buffer this proxy shows, or null when unlinked or gone. */
    public MTEHatchCraftingInputME getMaster() { return master != null && master.isValid() ? master : null; }

    public void setMaster(MTEHatchCraftingInputME master) { this.master = master; }

    @Override public Iterator<? extends IDualInputInventory> inventories() {
        MTEHatchCraftingInputME current = getMaster();
        return current == null ? Collections.emptyIterator() : current.inventories();
    }
}
