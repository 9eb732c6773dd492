/*
 * Defines the reinforced chip item with a fixed internal name and texture key, a stack limit of
 * one and a placement in the mod's creative tab. Its hover text has one gold line and two aqua
 * lines, each localized by key, followed by the shared GTSRUtils line.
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

public class ReinforcedHubSingularityChip extends Item{
	public ReinforcedHubSingularityChip() {
        /*设置物品的属性*/
        this.func_77655_b("ReinforcedHubSingularityChip"); //设置物品内部名称
        this.func_77637_a(CreativeTabManager.CREATIVE_TAB); // 将物品添加到创造模式选项卡
        this.func_111206_d("gtsr:ReinforcedHubSingularityChip"); //设置物品贴图
        this.func_77625_d(1);//设置最大堆叠数
    }
	
	@Override
	public void func_77624_a(ItemStack itemStack, EntityPlayer aPlayer, List aList, boolean bool) {
		// Lines are added in the order .1, .2, .3, so the tooltip order follows the key suffixes.
		aList.add(EnumChatFormatting.GOLD + StatCollector.func_74838_a("gtsr.tooltip.chip.reinforced_hub_singularity.1"));
		// Lines two and three each carry their own aqua code, because every entry in the list is
		// styled on its own.
		aList.add(EnumChatFormatting.AQUA + StatCollector.func_74838_a("gtsr.tooltip.chip.reinforced_hub_singularity.2"));
		aList.add(EnumChatFormatting.AQUA + StatCollector.func_74838_a("gtsr.tooltip.chip.reinforced_hub_singularity.3"));
		// Placed last so the shared line sits below all three description lines.
		aList.add(GTSRUtils.getAddedByLine());
	}

}
