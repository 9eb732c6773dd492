// Stand-in for GregTech 5 (host, not served): a fluid output that takes stores through transactions.
package gregtech.api.interfaces;

public interface IOutputHatch {
    IOutputHatchTransaction createTransaction();
}
