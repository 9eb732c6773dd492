/*
 * Adds one weighted loot entry for the steam entangled singularity to six vanilla chest generation
 * categories when init is called. The entry is built once, and that same object is registered with
 * every category.
 */
package com.velvelia.gtsr.common.loot;

import com.velvelia.gtsr.common.api.enums.GTSRItemList;

import net.minecraft.item.ItemStack;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.common.ChestGenHooks;

/**
 * 注入蒸汽纠缠奇点到 6 个自然生成容器：
 * <ul>
 *   <li>村庄铁匠铺（{@code villageBlacksmith}）</li>
 *   <li>地牢箱（{@code dungeonChest}）</li>
 *   <li>矿井走廊（{@code mineshaftCorridor}）</li>
 *   <li>要塞走廊（{@code strongholdCorridor}）</li>
 *   <li>要塞十字路口（{@code strongholdCrossing}）</li>
 *   <li>要塞图书馆（{@code strongholdLibrary}）</li>
 * </ul>
 *
 * <p>掉落量 1，低权重。</p>
 */
public final class LootInjectionRunawaySingularity {

    /** 最小掉落数量 */
    private static final int MIN_AMOUNT = 1;

    /** 最大掉落数量 */
    private static final int MAX_AMOUNT = 1;

    /** 权重 */
    private static final int WEIGHT = 2;

    /**
     * The private constructor leaves init as the only way to use this class.
     */
    private LootInjectionRunawaySingularity() {}

    public static void init() {
        ItemStack item = GTSRItemList.SteamEntangledSingularity.get(1);
        // If the item list returns no stack for the singularity, init returns before touching any
        // chest category, so no loot is added.
        if (item == null) return;

        // With MIN_AMOUNT and MAX_AMOUNT both 1, every roll gives exactly one item. The chance of
        // rolling it depends on how WEIGHT of 2 compares with the total weight of the other
        // entries in each category.
        WeightedRandomChestContent loot = new WeightedRandomChestContent(item, MIN_AMOUNT, MAX_AMOUNT, WEIGHT);

        ChestGenHooks.getInfo("villageBlacksmith").addItem(loot);
        ChestGenHooks.getInfo("dungeonChest").addItem(loot);
        ChestGenHooks.getInfo("mineshaftCorridor").addItem(loot);
        ChestGenHooks.getInfo("strongholdCorridor").addItem(loot);
        ChestGenHooks.getInfo("strongholdCrossing").addItem(loot);
        ChestGenHooks.getInfo("strongholdLibrary").addItem(loot);
    }
}
