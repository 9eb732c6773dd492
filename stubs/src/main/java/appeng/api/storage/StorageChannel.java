// Stand-in for Applied Energistics 2 (host, not served): the two kinds of things AE stores.
package appeng.api.storage;

import appeng.api.storage.data.IItemList;
import appeng.util.item.ItemList;

public enum StorageChannel {
    /**
     * Both channels get an item list from createPrimitiveList here, unlike AE2, where FLUIDS gets
     * a fluid list.
     */
    ITEMS, FLUIDS;

    /** An empty list for stacks of this channel. */
    @SuppressWarnings("rawtypes")
    public IItemList createPrimitiveList() { return new ItemList(); }
}
