/*
 * Replaces a client tile entity with the other of two altar types when an incoming description
 * packet names that other type. A single static method compares the packet tag's id with the
 * current tile's class, then checks the world, the position and the block, builds a new tile from
 * the same tag and puts it in place.
 */
package com.velvelia.gtsr.common.dimension.prosperity.altar;

import com.velvelia.gtsr.common.dimension.prosperity.remaster.RemasterBlocks;
import com.velvelia.gtsr.common.dimension.prosperity.remaster.TileRemasterNode;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public final class SpacetimeAltarStorySync {
    private SpacetimeAltarStorySync() { }

    /**
     * Swaps the client-side tile entity when a description packet carries the other altar type.
     * Returns false when the packet is not a type swap and should be handled normally.
     */
    public static boolean restoreDescriptionType(TileEntity current, S35PacketUpdateTileEntity packet) {
        NBTTagCompound tag = packet.func_148857_g();
        if (tag == null) return false;
        String id = tag.func_74779_i("id");
        // A port restore turns a remaster node into the altar story, and a broken restore does the
        // reverse; any other pairing of class and id is not a swap.
        boolean restoringPort = current instanceof TileRemasterNode && "gtsr.spacetimeAltarStory".equals(id);
        boolean restoringBroken = current instanceof TileSpacetimeAltarStory
                && "gtsr.remasterNode7".equals(id);
        // False is returned only here, so normal packet handling runs just for packets that are
        // not swaps.
        if (!restoringPort && !restoringBroken) return false;
        World world = current.func_145831_w();
        int x = packet.func_148856_c(), y = packet.func_148855_d(), z = packet.func_148854_e();
        // Only swap on the client in the overworld, at a matching position on the pressure console block
        if (world == null || !world.field_72995_K
                || world.field_73011_w.field_76574_g != 0
                || current.field_145851_c != x || current.field_145848_d != y || current.field_145849_e != z
                || !tag.func_150297_b("x", 3) || !tag.func_150297_b("y", 3) || !tag.func_150297_b("z", 3)
                || tag.func_74762_e("x") != x || tag.func_74762_e("y") != y || tag.func_74762_e("z") != z
                || world.func_147438_o(x, y, z) != current
                || world.func_147439_a(x, y, z) != RemasterBlocks.get("gtsr:draft_pressure_console")) {
            // Returning true consumes a swap packet without applying it, so a failed check also
            // stops the normal handling.
            return true;
        }
        // The altarInstance string must be present, non-empty and at most 120 characters; for
        // example, length 121 is rejected.
        if (restoringPort && (!tag.func_150297_b("altarInstance", 8)
                || tag.func_74779_i("altarInstance").isEmpty()
                || tag.func_74779_i("altarInstance").length() > 120)) return true;
        TileEntity restored = TileEntity.func_145827_c(tag);
        // The tile built from the tag must have the class this swap expects, or nothing is
        // installed.
        if (restoringPort ? !(restored instanceof TileSpacetimeAltarStory) : !(restored instanceof TileRemasterNode)) return true;
        world.func_147455_a(x, y, z, restored);
        world.func_147451_t(x, y, z);
        world.func_147471_g(x, y, z);
        return true;
    }
}
