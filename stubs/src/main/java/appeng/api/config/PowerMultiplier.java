// Stand-in for Applied Energistics 2 (host, not served): how AE power amounts are scaled.
package appeng.api.config;

public enum PowerMultiplier {
    ONE, CONFIG;

    /**
     * CONFIG returns the amount unchanged here, unlike AE2, which applies the configured power
     * ratio.
     */
    public double multiply(double power) { return power; }
}
