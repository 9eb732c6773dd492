/*
 * Defines a vein pyrolyzer chip item that carries an integer range bonus chosen at construction,
 * so several chips with different bonuses can be created under different names. The name also
 * picks the icon path, and getRangeBonus exposes the bonus to code that reads the chip.
 */
package com.velvelia.gtsr.common.items;

import com.velvelia.gtsr.common.util.GTSRUtils;
import com.velvelia.gtsr.register.CreativeTabManager;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * 裂解矿脉驱动芯片，携带一个范围加成值。
 */
public class VeinPyrolyzerChip extends Item {

    /**
     * 范围加成
     */
    private final int rangeBonus;

    public VeinPyrolyzerChip(String unlocalizedName, int rangeBonus) {
        func_77655_b(unlocalizedName);
        // The icon path is built from the name, so a chip named X looks for gtsr:X.
        func_111206_d("gtsr:" + unlocalizedName);
        func_77637_a(CreativeTabManager.CREATIVE_TAB);
        func_77625_d(1);
        // The bonus is final and set once here with no range or sign check, so zero or negative
        // values are stored as given.
        this.rangeBonus = rangeBonus;
    }

    /**
     * @return 该芯片的范围加成
     */
    public int getRangeBonus() {
        return rangeBonus;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_77624_a(ItemStack stack, EntityPlayer player, List list, boolean advanced) {
        list.add(EnumChatFormatting.GOLD + StatCollector.func_74838_a("gtsr.tooltip.chip.vein_pyrolyzer.1"));
        list.add(EnumChatFormatting.AQUA + StatCollector.func_74838_a("gtsr.tooltip.chip.vein_pyrolyzer.2"));
        list.add(GTSRUtils.getAddedByLine());
    }
}
