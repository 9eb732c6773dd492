// Stand-in for GTNH-Intergalactic (host, not served): its config; the Dyson swarm's power factor per dimension.
package gtnhintergalactic.config;

import java.util.HashMap;
import java.util.Map;

public final class IGConfig {
    public static final DysonSwarm dysonSwarm = new DysonSwarm();

    private IGConfig() {}

    public static final class DysonSwarm {
        /** Factors looked up so far, by dimension; an unconfigured dimension has factor 1. */
        private final Map<String, Double> cachedPowerFactors = new HashMap<>();

        public double getPowerFactor(String dimension) { return cachedPowerFactors.computeIfAbsent(dimension, key -> 1.0D); }
    }
}
