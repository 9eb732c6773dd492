/*
 * Adds catalog description lines to item tooltips and keeps exactly one copy of the mod's brand
 * line. register subscribes a single instance to the Forge event bus. On each tooltip event it
 * drops the EU capacity line from critical machines and asks GTSRTooltipCatalog for description
 * keys. It then appends each translation in gray unless an equal line already exists, and
 * normalizes the brand line. Lines are compared after formatting codes are stripped.
 */
package com.velvelia.gtsr.client.tooltip;

import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.util.GTSRUtils;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.tooltip.TooltipHelper;
import gregtech.common.blocks.ItemMachines;

import java.util.List;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class GTSRTooltipHandler {

    /**
     * Guards against registering twice, which would make onTooltip run twice per tooltip.
     */
    private static boolean registered = false;

    public static void register() {
        if (registered) return;
        MinecraftForge.EVENT_BUS.register(new GTSRTooltipHandler());
        registered = true;
    }

    /**
     * Lowest priority runs after the other listeners, so lines they add are seen by the duplicate
     * and brand checks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onTooltip(ItemTooltipEvent event) {
        IMetaTileEntity metaTileEntity = ItemMachines.getMetaTileEntity(event.itemStack);
        if (metaTileEntity instanceof MTECriticalMachine) {
            MTECriticalMachine machine = (MTECriticalMachine) metaTileEntity;
            String capacityLine = StatCollector.func_74837_a(
                "gt.tileentity.eup_store",
                TooltipHelper.euCapacityText(machine.getBaseMetaTileEntity().getEUCapacity()));
            // Compares plain text, so the capacity line is removed whatever colors it carries.
            event.toolTip.removeIf(line -> plain(line).equals(plain(capacityLine)));
        }
        List<String> keys = GTSRTooltipCatalog.descriptionKeys(event.itemStack);
        // Null means the catalog does not handle this stack, so the brand line is also left
        // untouched.
        if (keys == null) return;
        for (String key : keys) {
            String line = StatCollector.func_74838_a(key);
            if (!containsLine(event.toolTip, line))
                event.toolTip.add(EnumChatFormatting.GRAY + line);
        }
        normalizeBrand(event.toolTip, GTSRUtils.getAddedByLine());
    }

    /**
     * The first line whose plain text matches is replaced by the formatted brand, and later
     * matches are removed, stepping i back to recheck the shifted line. Example: [A, brand, B,
     * brand] becomes [A, brand, B]; with no match at all, the brand is appended.
     */
    static void normalizeBrand(List<String> tooltip, String brand) {
        String expected = plain(brand);
        int first = -1;
        for (int i = 0; i < tooltip.size(); i++) {
            if (!expected.equals(plain(tooltip.get(i)))) continue;
            if (first < 0) {
                first = i;
                tooltip.set(i, brand);
            } else {
                tooltip.remove(i--);
            }
        }
        if (first < 0) tooltip.add(brand);
    }

    private static boolean containsLine(List<String> tooltip, String expected) {
        String plainExpected = plain(expected);
        for (String line : tooltip) if (plainExpected.equals(plain(line))) return true;
        return false;
    }

    /**
     * Null becomes an empty string, so comparisons still work on null lines.
     */
    private static String plain(String value) {
        return value == null ? "" : EnumChatFormatting.func_110646_a(value);
    }
}
