/*
 * Builds a structure error that carries the hatch count it refused, with a fixed ID and a message
 * made from GTSRRedstoneHatchCheck.LIMIT and that count.
 */
package com.velvelia.gtsr.common.structure;

import gregtech.api.structure.error.StructureError;

/**
 * The structure holds more redstone hatches than {@link GTSRRedstoneHatchCheck#LIMIT}: the count
 * given is the first count that is refused.
 */
public final class GTSRRedstoneHatchLimitError implements StructureError
{
    private final int count;

    public GTSRRedstoneHatchLimitError(int count)
    {
        this.count = count;
    }

    @Override
    public String getID()
    {
        // The ID is constant, so every instance reports the same error kind whatever count it
        // holds.
        return "gtsr.redstone_hatch_limit";
    }

    @Override
    public String toString()
    {
        return "at most " + GTSRRedstoneHatchCheck.LIMIT + " redstone hatches, found " + count + " or more";
    }
}
