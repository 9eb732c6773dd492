// Stand-in for Applied Energistics 2 (host, not served): a link between two nodes: the second node joins the first node's grid.
package appeng.me;

import appeng.api.networking.IGridNode;
import net.minecraftforge.common.util.ForgeDirection;

public class GridConnection {
    private final IGridNode a;
    private final IGridNode b;

    /**
     * Only b is moved onto a's grid, and b's former neighbours stay behind; AE2 merges both whole
     * grids.
     */
    public GridConnection(IGridNode a, IGridNode b, ForgeDirection fromAtoB) {
        this.a = a;
        this.b = b;
        if (a instanceof GridNode && b instanceof GridNode) ((GridNode) b).grid = ((GridNode) a).grid;
    }

    public IGridNode a() { return a; }

    public IGridNode b() { return b; }
}
