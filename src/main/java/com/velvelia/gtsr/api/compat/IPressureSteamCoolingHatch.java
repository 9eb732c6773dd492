/*
 * A cooling hatch that can also take pushed cooling steam, not only water.
 */
package com.velvelia.gtsr.api.compat;

public interface IPressureSteamCoolingHatch extends ICoolingHatch {

    int pushCoolingSteam(int amount);
}
