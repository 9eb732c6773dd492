/*
 * Lets AE2 treat GregTech tile entities whose meta tile is an `IHubArray` as external fluid
 * storage. `canHandle` and `getInventory` apply the same two checks: fluid channel and hub-array
 * meta tile. Neither checks the side, so every face is served.
 */
package com.velvelia.gtsr.common.crossmod.ae2;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IExternalStorageHandler;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.StorageChannel;

import com.velvelia.gtsr.common.machine.base.IHubArray;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Provides a fluid {@link HubArrayMEInventory} for {@link IHubArray} tile entities (any side).
 */
public class GTSRAE2ExternalStorageHandler implements IExternalStorageHandler {

    @Override
    public boolean canHandle(TileEntity te, ForgeDirection d, StorageChannel channel, BaseActionSource mySrc) {
        // The item channel and any non-GregTech tile are refused here.
        if (channel != StorageChannel.FLUIDS || !(te instanceof BaseMetaTileEntity baseMte)) return false;
        return baseMte.getMetaTileEntity() instanceof IHubArray;
    }

    @Override
    public IMEInventory getInventory(TileEntity te, ForgeDirection d, StorageChannel channel, BaseActionSource src) {
        if (channel != StorageChannel.FLUIDS || !(te instanceof BaseMetaTileEntity baseMte)) return null;
        if (baseMte.getMetaTileEntity() instanceof IHubArray) {
            // A new `HubArrayMEInventory` wraps the base tile on every call.
            return new HubArrayMEInventory(baseMte);
        }
        return null;
    }
}
