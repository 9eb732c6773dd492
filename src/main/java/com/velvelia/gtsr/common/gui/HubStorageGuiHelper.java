/*
 * Adds two warning rows to a Hub status list: a red row naming the missing storage unit and a
 * yellow row stating the consequence. Both rows are enabled only while isMissing holds, and the
 * suppliers are queried again each time the text or visibility is evaluated. isMissing and
 * missingUnitKey apply the same tier rules, so the red text is empty only in the state where the
 * row is hidden.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;

import java.util.function.IntSupplier;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/** Shared Hub storage warning rows. */
public final class HubStorageGuiHelper {

    public static final String MISSING_WARNING_NAME = "gtsr.hub.storage.missing";
    public static final String CONSEQUENCE_WARNING_NAME = "gtsr.hub.storage.consequence";

    private HubStorageGuiHelper() {
    }

    /** Appends the red missing-unit row and the yellow consequence row to a Hub status list. */
    public static void appendWarningRows(ListWidget<IWidget, ?> list, IntSupplier requiredTier, IntSupplier normal,
        IntSupplier reinforced, IntSupplier overpressure) {
        // The red row's key depends on the required tier; see missingUnitKey.
        list.child(
            (IWidget) ((TextWidget) (Object) ((TextWidget) (Object) ((TextWidget) (Object) IKey.dynamic(
                () -> EnumChatFormatting.RED
                    + StatCollector.func_74838_a(
                        missingUnitKey(
                            requiredTier.getAsInt(),
                            normal.getAsInt(),
                            reinforced.getAsInt(),
                            overpressure.getAsInt()))
                    + EnumChatFormatting.RESET)
                .asWidget()
                .name(MISSING_WARNING_NAME))
                .setEnabledIf(
                    w -> isMissing(
                        requiredTier.getAsInt(),
                        normal.getAsInt(),
                        reinforced.getAsInt(),
                        overpressure.getAsInt())))
                .marginBottom(2))
                .fullWidth());

        // The yellow row reports no capacity when all three unit counts are zero, and otherwise
        // that the structure cannot form; for example, tier 2 with 4 normal units and 0 reinforced
        // shows "cannot form".
        list.child(
            (IWidget) ((TextWidget) (Object) ((TextWidget) (Object) ((TextWidget) (Object) IKey.dynamic(
                () -> EnumChatFormatting.YELLOW + StatCollector.func_74838_a(
                    normal.getAsInt() + reinforced.getAsInt() + overpressure.getAsInt() == 0
                        ? "gtsr.gui.hub.storage_no_capacity"
                        : "gtsr.gui.hub.storage_cannot_form")
                    + EnumChatFormatting.RESET)
                .asWidget()
                .name(CONSEQUENCE_WARNING_NAME))
                .setEnabledIf(
                    w -> isMissing(
                        requiredTier.getAsInt(),
                        normal.getAsInt(),
                        reinforced.getAsInt(),
                        overpressure.getAsInt())))
                .marginBottom(2))
                .fullWidth());
    }

    /** Returns whether the storage unit needed for the required tier is missing. */
    private static boolean isMissing(int requiredTier, int normal, int reinforced, int overpressure) {
        // Tier 3 or above needs an overpressure unit, tier 2 a reinforced unit, and tier 1 a
        // normal unit. Other units do not count, so tier 2 with only normal units is still
        // missing.
        if (requiredTier >= 3) return overpressure == 0;
        if (requiredTier == 2) return reinforced == 0;
        if (requiredTier == 1) return normal == 0;
        // A tier of 0 or below is satisfied by any unit kind.
        return normal + reinforced + overpressure == 0;
    }

    /** Returns the translation key of the missing-unit warning, or an empty string when nothing is missing. */
    private static String missingUnitKey(int requiredTier, int normal, int reinforced, int overpressure) {
        // Returns "" when nothing is missing; the text is then blank, and the row is hidden
        // anyway.
        if (!isMissing(requiredTier, normal, reinforced, overpressure)) return "";
        if (requiredTier >= 3) return "gtsr.gui.hub.storage_missing_overpressure";
        if (requiredTier == 2) return "gtsr.gui.hub.storage_missing_reinforced";
        if (requiredTier == 1) return "gtsr.gui.hub.storage_missing_normal";
        return "gtsr.gui.hub.storage_missing";
    }
}
