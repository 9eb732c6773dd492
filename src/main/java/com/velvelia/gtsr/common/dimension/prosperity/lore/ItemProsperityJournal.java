/*
 * Makes the journal a single-stack item whose use on the server sends the player's history with
 * open set, so the client opens the journal.
 */
package com.velvelia.gtsr.common.dimension.prosperity.lore;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** The prosperity journal: using it has the server send the player's history to open the journal. */
public final class ItemProsperityJournal extends Item {

    public ItemProsperityJournal() {
        func_77655_b("ProsperityJournal");
        func_111206_d("gtsr:ProsperityJournal");
        func_77625_d(1);
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // Client-side uses and users that are not an EntityPlayerMP do nothing. The stack is
        // returned unchanged, so nothing is used up.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) LoreNetwork.send((EntityPlayerMP) player, true);
        return stack;
    }
}
