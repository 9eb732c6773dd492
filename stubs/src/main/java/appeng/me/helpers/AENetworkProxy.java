// Stand-in for Applied Energistics 2 (host, not served): a machine's link to the grid its node is on.
package appeng.me.helpers;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.energy.IEnergyGrid;
import appeng.api.networking.storage.IStorageGrid;
import appeng.me.GridAccessException;
import appeng.me.GridNode;

/** Active while its node's grid has power. */
public class AENetworkProxy {
    private final GridNode node = new GridNode();

    public IGridNode getNode() { return node; }

    public IGrid getGrid() throws GridAccessException {
        IGrid grid = node.getGrid();
        if (grid == null) throw new GridAccessException();
        return grid;
    }

    public IStorageGrid getStorage() throws GridAccessException { return getGrid().getCache(IStorageGrid.class); }

    public IEnergyGrid getEnergy() throws GridAccessException { return getGrid().getCache(IEnergyGrid.class); }

    public boolean isPowered() {
        try {
            return getEnergy().getStoredPower() > 0;
        } catch (GridAccessException e) {
            return false;
        }
    }

    /**
     * Active here means only powered, unlike AE2, where the node must also meet its channel
     * requirement.
     */
    public boolean isActive() { return isPowered(); }
}
