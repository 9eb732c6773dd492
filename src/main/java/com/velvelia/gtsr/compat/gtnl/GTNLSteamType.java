/*
 * Accessors through which GTSR reads a GTNL steam type's fluid and efficiency factor.
 */
package com.velvelia.gtsr.compat.gtnl;

import gregtech.api.util.GTUtility;

public interface GTNLSteamType {
    GTUtility.FluidId gtsr$getFluid();
    int gtsr$getEfficiencyFactor();
}
