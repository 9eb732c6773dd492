// Stand-in for Applied Energistics 2 (host, not served): a grid node; a new node is alone on a grid of its own.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

public class GridNode implements IGridNode {
    Grid grid = new Grid();

    @Override public IGrid getGrid() { return grid; }
}
