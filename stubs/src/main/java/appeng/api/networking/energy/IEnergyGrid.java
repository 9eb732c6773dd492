// Stand-in for Applied Energistics 2 (host, not served): a grid's power store.
package appeng.api.networking.energy;

public interface IEnergyGrid extends IEnergySource {
    double getStoredPower();
}
