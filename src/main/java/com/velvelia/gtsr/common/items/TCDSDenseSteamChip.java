/*
 * Defines a chip item for dense steam that uses one fixed icon path and the mod's CREATIVE_TAB.
 * Its only behaviour is adding a gold description line and the shared added-by line to the list it
 * is given.
 */
package com.velvelia.gtsr.common.items;

import com.velvelia.gtsr.common.util.GTSRUtils;
import com.velvelia.gtsr.register.CreativeTabManager;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * 驱动芯片：致密蒸汽
 *
 * <p>图标：{@code gtsr:TcdsBoostChip}</p>
 */
public class TCDSDenseSteamChip extends Item {

    public TCDSDenseSteamChip(String unlocalizedName) {
        func_77655_b(unlocalizedName);
        // The icon path is fixed, so the name passed to the constructor never changes which icon
        // is used.
        func_111206_d("gtsr:TcdsBoostChip");
        func_77637_a(CreativeTabManager.CREATIVE_TAB);
        func_77625_d(1);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_77624_a(ItemStack itemStack, EntityPlayer player, List list, boolean advanced) {
        list.add(EnumChatFormatting.GOLD + StatCollector.func_74838_a("gtsr.tooltip.chip.tcds_dense_steam"));
        list.add(GTSRUtils.getAddedByLine());
    }
}
