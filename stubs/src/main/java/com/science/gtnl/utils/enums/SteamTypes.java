// Stand-in for GTNL (host, not served): the steam kinds its steam machines burn, each with its fluid and the energy one litre pays for.
package com.science.gtnl.utils.enums;

import com.velvelia.gtsr.compat.gtnl.GTNLSteamType;

import gregtech.api.util.GTModHandler;
import gregtech.api.util.GTUtility;

/**
 * As GTSR's {@code GTNLSteamTypeMixin} makes it, each kind is a {@link GTNLSteamType} whose accessors read
 * {@code fluid} and {@code efficiencyFactor}.
 */
public enum SteamTypes implements GTNLSteamType {
    STEAM(GTModHandler.getSteam(1L), 1),
    SUPERHEATED_STEAM(GTModHandler.getSuperHeatedSteam(1L), 2);

    private final GTUtility.FluidId fluid;
    private final int efficiencyFactor;

    SteamTypes(net.minecraftforge.fluids.FluidStack fluid, int efficiencyFactor) {
        this.fluid = GTUtility.FluidId.create(fluid);
        this.efficiencyFactor = efficiencyFactor;
    }

    @Override public GTUtility.FluidId gtsr$getFluid() { return fluid; }

    @Override public int gtsr$getEfficiencyFactor() { return efficiencyFactor; }
}
