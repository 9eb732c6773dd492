// Stand-in for Minecraft items (host, not served): the vanilla items the project names.
package net.minecraft.init;

import net.minecraft.item.Item;

public final class Items {
    /** Coal (meta 0) and charcoal (meta 1). */
    public static final Item field_151044_h = new Item();
    public static final Item field_151042_j = new Item();
    public static final Item field_151055_y = new Item();

    private Items() {}
}
