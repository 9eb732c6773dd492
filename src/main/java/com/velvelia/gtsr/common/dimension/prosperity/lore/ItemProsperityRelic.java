/*
 * Defines one single-stack relic item per id, named and textured after that id, whose use on the
 * server can open the ruin navigator.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A relic of the prosperity ruins. Using the navigator's compass opens the ruin navigator. */
public final class ItemProsperityRelic extends Item {

    public final String id;

    public ItemProsperityRelic(String id) {
        this.id = id;
        func_77655_b("ProsperityRelic_" + id);
        func_111206_d("gtsr:relic/" + id);
        func_77625_d(1);
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // The test is NavigatorNetwork.holdsCompass on the player, not this relic's id, so any
        // relic opens the navigator while that test passes; the stack is never consumed.
        if (!world.field_72995_K && player instanceof EntityPlayerMP && NavigatorNetwork.holdsCompass(player))
            NavigatorNetwork.open((EntityPlayerMP) player);
        return stack;
    }
}
