// Stand-in for Applied Energistics 2 (host, not served): a node of a grid.
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();
}
