/*
 * Gives access to a holder's cooling hatch list and pressure hatch list, plus two long steam
 * counters (accumulated and pending superheated), each with a getter and setter.
 */
package com.velvelia.gtsr.api.compat;

import java.util.ArrayList;

public interface ICoolingHatchHolder {

    ArrayList<? extends ICoolingHatch> gtsr$getCoolingHatches();

    ArrayList<? extends IPressureSteamCoolingHatch> gtsr$getPressureHatches();

    long gtsr$getAccumulatedSteam();

    void gtsr$setAccumulatedSteam(long value);

    long gtsr$getPendingSuperheatedSteam();

    void gtsr$setPendingSuperheatedSteam(long value);
}
