/*
 * Defines a chip item. The caller passes in its internal name, but its texture key is fixed. Its
 * hover text is one gold localized line followed by the shared line from GTSRUtils.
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

public class GeothermalOverheatChip extends Item{
	public GeothermalOverheatChip(String unlocalized_name) {
        /*设置物品的属性*/
        this.func_77655_b(unlocalized_name); //设置物品内部名称
        // This key is a constant and is not built from unlocalized_name, so chips made under other
        // names still share this texture.
        this.func_111206_d("gtsr:GeothermalOverheatChip"); //设置物品贴图
        this.func_77637_a(CreativeTabManager.CREATIVE_TAB); // 将物品添加到创造模式选项卡
        this.func_77625_d(1); // 设置物品的最大堆叠数量为1
    }
	
	@Override
	public void func_77624_a(ItemStack itemStack, EntityPlayer aPlayer, List aList, boolean bool) {
		// The gold code goes before the translated text, so only this line takes the color.
		aList.add(EnumChatFormatting.GOLD + StatCollector.func_74838_a("gtsr.tooltip.chip.geothermal_overheat"));
		// Added last, so the shared line sits below the chip's own description.
		aList.add(GTSRUtils.getAddedByLine());
    }

}
