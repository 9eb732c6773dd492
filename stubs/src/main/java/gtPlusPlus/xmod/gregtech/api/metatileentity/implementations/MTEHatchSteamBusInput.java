// Stand-in for GT++ (host, not served): the item input bus of steam multiblocks.
package gtPlusPlus.xmod.gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;

/** Four slots, no circuit slot. */
public class MTEHatchSteamBusInput extends MTEHatchInputBus {
    public MTEHatchSteamBusInput(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 4);
    }

    public MTEHatchSteamBusInput(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 4, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchSteamBusInput(mName, mTier, mDescriptionArray, mTextures);
    }

    @Override public int getCircuitSlot() { return -1; }

    @Override public boolean isItemValidForSlot(int slot, net.minecraft.item.ItemStack stack) { return true; }
}
