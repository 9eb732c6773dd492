/*
 * Exposes a machine's list of extra steam-source hatches. The default add method returns false, so
 * an implementer that does not override it refuses every tile.
 */
package com.velvelia.gtsr.api.compat;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import java.util.List;

public interface IAdditionalSteamSourceHolder {

    List<MTEHatch> gtsr$getAdditionalSteamSources();

    default boolean gtsr$addAdditionalSteamSource(IGregTechTileEntity tile, int casing) {
        return false;
    }
}
