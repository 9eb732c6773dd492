/*
 * Registers the oath fragment as a plain item with a name and texture and no behaviour of its own.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import net.minecraft.item.Item;

/** A fragment of the oath, kept as a story item. */
public final class ItemOathFragment extends Item {

    public ItemOathFragment() {
        func_77655_b("OathFragment");
        func_111206_d("gtsr:OathFragment");
    }
}
