/*
 * Adds one text row to a ModularUI list for each progress entry a provider reports, and registers
 * a synced double for each row under "gtsrEntry_" plus the entry's internal key. Each row's text
 * and visibility read that synced value every time they are evaluated.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.value.sync.DoubleSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.TextWidget;
import com.velvelia.gtsr.common.api.progress.GTSRProgressEntry;
import com.velvelia.gtsr.common.api.progress.IGTSRProgressProvider;

import java.util.List;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

public final class GTSRProgressBarGuiHelper {

    private GTSRProgressBarGuiHelper() {
    }

    public static void appendEntryRows(ListWidget<IWidget, ?> list, PanelSyncManager syncManager,
        IGTSRProgressProvider provider) {
        List<GTSRProgressEntry> entries = provider.getProgressEntries();
        // A null or empty list adds no rows and registers nothing.
        if (entries == null || entries.isEmpty()) return;

        for (GTSRProgressEntry entry : entries) {
            String key = entry.getInternalKey();
            // A one-element array lets the getter and setter lambdas share a mutable cache. Once
            // the setter has stored a value, the getter returns it instead of querying the
            // provider.
            Double[] cache = new Double[1];

            DoubleSyncValue sync = new DoubleSyncValue(
                () -> cache[0] != null ? cache[0].doubleValue() : provider.getEntryValue(key), val -> cache[0] = val);

            // The sync name depends only on the internal key, so each entry's key decides which
            // value it is paired with.
            syncManager.syncValue("gtsrEntry_" + key, (SyncHandler) sync);

            // The row is hidden while the value is zero or below, unless the entry's isShowZero is
            // set.
            list.child(
                (IWidget) ((TextWidget) (Object) ((TextWidget) (Object) IKey.dynamic(
                    () -> EnumChatFormatting.WHITE + StatCollector.func_74838_a(entry.getDisplayKey())
                        + entry.getColor()
                        + entry.getFormattedText(sync.getValue().doubleValue())
                        + EnumChatFormatting.RESET)
                    .asWidget()
                    .setEnabledIf(w -> entry.isShowZero() || sync.getValue() > 0))
                    .marginBottom(2))
                    .fullWidth());
        }
    }
}
