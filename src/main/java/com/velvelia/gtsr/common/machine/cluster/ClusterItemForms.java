/*
 * Sorts a stack into an ore processing stage by the ore-dictionary prefix that GT's unificator has
 * recorded for it; anything else becomes OTHER. The class holds no state.
 */
package com.velvelia.gtsr.common.machine.cluster;

import gregtech.api.objects.ItemData;
import gregtech.api.util.GTOreDictUnificator;

import net.minecraft.item.ItemStack;

/**
 * Sorts items into the ore processing forms a logistics chain works on, by the GT prefix the item
 * was generated for. The furnace link smelts every form but OTHER.
 */
public final class ClusterItemForms {

    public enum OreForm {
        ORE, CRUSHED, CRUSHED_PURIFIED, DUST_IMPURE, DUST_PURE, DUST, OTHER
    }

    private ClusterItemForms() {}

    public static OreForm classify(ItemStack stack) {
        ItemData data = GTOreDictUnificator.getItemData(stack);
        // Stacks GT has no data for, or whose data carries no prefix, become OTHER.
        if (data == null || data.mPrefix == null) return OreForm.OTHER;
        String prefix = data.mPrefix.name();
        // Every ore variant (stone, netherrack, raw ore...) starts with "ore" or is a raw ore.
        if (prefix.startsWith("ore") || prefix.equals("rawOre")) return OreForm.ORE;
        // These are exact names, so prefixes such as "crushedCentrifuged" or "dustSmall" fall
        // through to OTHER.
        return switch (prefix) {
            case "crushed" -> OreForm.CRUSHED;
            case "crushedPurified" -> OreForm.CRUSHED_PURIFIED;
            case "dustImpure" -> OreForm.DUST_IMPURE;
            case "dustPure" -> OreForm.DUST_PURE;
            case "dust" -> OreForm.DUST;
            default -> OreForm.OTHER;
        };
    }
}
