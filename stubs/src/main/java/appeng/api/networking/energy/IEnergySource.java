// Stand-in for Applied Energistics 2 (host, not served): something AE power can be drawn from.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergySource {
    /** Draws up to {@code amount} AE (only tries with SIMULATE); returns what was (or would be) drawn. */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}
