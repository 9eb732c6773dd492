// Stand-in for GregTech 5 (host, not served): an item output that takes stores through transactions.
package gregtech.api.interfaces;

public interface IOutputBus {
    IOutputBusTransaction createTransaction();
}
