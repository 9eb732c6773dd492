package com.velvelia.gtsr.common.structure;

import gregtech.api.structure.error.StructureError;
import gregtech.api.structure.error.StructureErrorRegistry;

import java.util.List;

public final class GTSRStructureChecks
{
    private GTSRStructureChecks() {}

    /** Adds a generic structure error when the condition fails, and returns the condition. */
    public static boolean require(boolean condition, List<StructureError> errors)
    {
        // Each failed call appends another copy of the same error, so the list may hold
        // duplicates.
        if (!condition) {
            errors.add(StructureErrorRegistry.UNKNOWN_STRUCTURE_ERROR);
        }
        return condition;
    }
}
