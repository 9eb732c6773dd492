/*
 * Cooling hatch contract: validity check, texture update by id, cooling-water push.
 */
package com.velvelia.gtsr.api.compat;

public interface ICoolingHatch {

    boolean isValid();

    void updateTexture(int id);

    int pushCoolingWater(int amount);
}
