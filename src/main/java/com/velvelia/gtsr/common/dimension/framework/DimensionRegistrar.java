/*
 * Walks the given definitions once, logging and skipping any that are switched off or whose ids
 * clash, and records each registered one by dimension id for later lookup.
 */
package com.velvelia.gtsr.common.dimension.framework;

import com.velvelia.gtsr.main.GTSteamReborn;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.common.DimensionManager;

/**
 * Registers GTSR dimensions with Forge in pre-init and finds a dimension's definition by id. A
 * dimension that is switched off, or whose dimension or provider id is already taken, is not
 * registered and stays off (its resolved id -1).
 */
public final class DimensionRegistrar {

    /**
     * Only definitions that registered appear here; entries are never removed.
     */
    private static final Map<Integer, GTSRDimensionDef> BY_DIMENSION = new HashMap<>();

    private DimensionRegistrar() {}

    public static void preInitDimensions(GTSRDimensionDef... definitions) {
        for (GTSRDimensionDef def : definitions) {
            if (!def.isConfiguredOn()) {
                GTSteamReborn.LOG.info("[GTSR] dimension " + def.getKey() + " is disabled");
                continue;
            }
            // The dimension id is checked before the provider is registered, so a dimension id
            // clash leaves no provider behind.
            if (DimensionManager.isDimensionRegistered(def.getDimId()) || BY_DIMENSION.containsKey(def.getDimId())) {
                GTSteamReborn.LOG.warn("[GTSR] dimension " + def.getKey() + " not registered: dimension id "
                    + def.getDimId() + " is already taken");
                continue;
            }
            // Forge returns false when the provider id already exists; the dimension id is then
            // left free.
            if (!DimensionManager.registerProviderType(def.getProviderId(), def.getProviderClass(), false)) {
                GTSteamReborn.LOG.warn("[GTSR] dimension " + def.getKey() + " not registered: provider id "
                    + def.getProviderId() + " is already taken");
                continue;
            }
            DimensionManager.registerDimension(def.getDimId(), def.getProviderId());
            // Setting the resolved id is what lets isEnabled return true.
            def.setResolvedDimId(def.getDimId());
            BY_DIMENSION.put(def.getDimId(), def);
            GTSteamReborn.LOG.info("[GTSR] dimension " + def.getKey() + " registered: id " + def.getDimId()
                + ", provider " + def.getProviderId());
        }
    }

    /** The definition registered for the dimension, or null. */
    public static GTSRDimensionDef defForDimension(int dimension) {
        return BY_DIMENSION.get(dimension);
    }
}
