/*
 * Defines a chip item with a fixed internal name and texture key, a stack limit of one and a
 * placement in the mod's creative tab. Its hover text is one gold localized line plus the shared
 * GTSRUtils line.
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

public class HubSingularityChip extends Item{
	public HubSingularityChip() {
        /*设置物品的属性*/
        this.func_77655_b("HubSingularityChip"); //设置物品内部名称
        this.func_77637_a(CreativeTabManager.CREATIVE_TAB); // 将物品添加到创造模式选项卡
        this.func_111206_d("gtsr:HubSingularityChip"); //设置物品贴图
        this.func_77625_d(1);//设置最大堆叠数
    }
	
	@Override
	public void func_77624_a(ItemStack itemStack, EntityPlayer aPlayer, List aList, boolean bool) {
		// The key is looked up through StatCollector each time this list is filled.
		aList.add(EnumChatFormatting.GOLD + StatCollector.func_74838_a("gtsr.tooltip.chip.hub_singularity"));
		// Kept after the description line so the shared line comes last.
		aList.add(GTSRUtils.getAddedByLine());
	}

}
