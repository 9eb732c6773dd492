/*
 * Turns hub terminal data into display text: clipped labels, the client language, row names with
 * fallbacks, item icons per node type, localized fluid names and compact amounts. Work that needs
 * client-only classes sits in @SideOnly(Side.CLIENT) helpers. Their public wrappers call them only
 * when NetworkUtils.isDedicatedClient() is true and otherwise return the input or an empty string.
 * This keeps the public methods callable from either side.
 */
package com.velvelia.gtsr.common.gui.mui2.hub;

import com.cleanroommc.modularui.network.NetworkUtils;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class HubClientText {
    private HubClientText() {}

    /**
     * Off the client the text comes back untouched, whatever its width.
     */
    public static String clip(String text, int width) {
        return NetworkUtils.isDedicatedClient() ? clientClip(text, width) : text;
    }

    @SideOnly(Side.CLIENT)
    private static String clientClip(String text, int width) {
        // Text that measures within width is returned as is; otherwise it is cut to width minus 9,
        // floored at 0 so small widths do not go negative, and "..." is appended.
        if (Minecraft.func_71410_x().field_71466_p.func_78256_a(text) <= width) return text;
        return Minecraft.func_71410_x().field_71466_p
                .func_78269_a(text, Math.max(0, width - 9)) + "...";
    }

    /**
     * Returns "" when not on a client, so callers must treat an empty result as "unknown".
     */
    public static String language() {
        return NetworkUtils.isDedicatedClient() ? clientLanguage() : "";
    }

    @SideOnly(Side.CLIENT)
    private static String clientLanguage() {
        return Minecraft.func_71410_x().field_71474_y.field_74363_ab;
    }

    /**
     * Picks a label in priority order: an em dash for a null row, then the row's own non-empty
     * name, then a localized miner or driller label when a worker is attached, then the display
     * name of the icon item for the row type, and finally a localized unknown-node text. For
     * example, an unnamed row with no worker and type "water" shows the water cache node item's
     * name.
     */
    public static String name(HubTerminalViewState.Row row) {
        if (row == null) return "—";
        if (!row.name().isEmpty()) return row.name();
        if (row.worker != null)
            return StatCollector.func_74838_a(row.worker.isMiner
                    ? "gtsr.drilling.node_miner" : "gtsr.drilling.node_driller");
        ItemStack item = icon(row.type());
        return item == null ? StatCollector.func_74838_a("gtsr.cache_hub_status.unknown_node") : item.func_82833_r();
    }

    /**
     * Each known type string yields a fresh one-item stack; any other string gives null. A null
     * type throws NullPointerException from the string switch.
     */
    static ItemStack icon(String type) {
        switch (type) {
            case "steam":
                return GTSRItemList.SteamCacheNode.get(1);
            case "reinforced_steam":
                return GTSRItemList.ReinforcedSteamCacheNode.get(1);
            case "overpressure_steam":
                return GTSRItemList.OverpressureSteamCacheNode.get(1);
            case "singularity_steam":
                return GTSRItemList.SingularitySteamCompartment.get(1);
            case "singularity_steam_out":
                return GTSRItemList.SingularitySteamOutputCompartment.get(1);
            case "water":
                return GTSRItemList.WaterCacheNode.get(1);
            case "reinforced_water":
                return GTSRItemList.ReinforcedWaterCacheNode.get(1);
            case "overpressure_water":
                return GTSRItemList.OverpressureWaterCacheNode.get(1);
            case "singularity_fluid_in":
                return GTSRItemList.SingularityFluidInputCompartment.get(1);
            case "singularity_fluid_out":
                return GTSRItemList.SingularityFluidOutputCompartment.get(1);
            default:
                return null;
        }
    }

    /**
     * A name missing from the fluid registry gives the localized no-fluid text; otherwise the name
     * is localized through a one-unit FluidStack.
     */
    public static String fluid(String name) {
        Fluid fluid = FluidRegistry.getFluid(name);
        return fluid == null ? StatCollector.func_74838_a("gtsr.cache_hub_status.no_fluid")
                : fluid.getLocalizedName(new FluidStack(fluid, 1));
    }

    /**
     * Uses the largest suffix whose threshold the value reaches, with one decimal and Locale.ROOT
     * so the separator is always a dot. For example, 1_500_000 gives "1.5M" and 999 gives "999".
     * Negative values match no threshold and print as plain digits.
     */
    public static String amount(long value) {
        if (value >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1fG", value / 1_000_000_000.0);
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
        if (value >= 1_000L) return String.format(Locale.ROOT, "%.1fK", value / 1_000.0);
        return Long.toString(value);
    }
}
