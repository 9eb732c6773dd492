// Stand-in for Applied Energistics 2 (host, not served): what a cell inventory tells when it changed.
package appeng.api.storage;

public interface ISaveProvider {
    void saveChanges(IMEInventory<?> cellInventory);
}
