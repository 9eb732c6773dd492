/*
 * Extends GT's multiblock controller screen with four percentage lines. registerSyncValues adds a
 * DoubleSyncValue per metric under "singularity.<name>", and createTerminalTextWidget finds each
 * value by that key and adds a live text line for it. The tear line is shown only while the
 * machine reports critical entanglement.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.DoubleSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.common.gui.modularui.multiblock.base.MTEMultiBlockBaseGui;

import java.util.Locale;

import net.minecraft.util.StatCollector;

/**
 * The controller screen of a singularity machine: GT's multiblock screen with heat, overlimit,
 * instability and (for the critical compressor) tear lines below the status lines.
 */
public class MTESingularityMachineGui<T extends MTESingularityMachineBase> extends MTEMultiBlockBaseGui<T> {

    /**
     * The array order sets the line order. Each name builds the sync key, the lang key
     * "gtsr.singularity.<name>" and the widget name.
     */
    private static final String[] METRICS = {"heat", "overlimit", "instability", "tear"};

    public MTESingularityMachineGui(T multiblock) {
        super(multiblock);
    }

    @Override
    protected void registerSyncValues(PanelSyncManager syncManager) {
        super.registerSyncValues(syncManager);
        // Heat alone is multiplied by 100, so a stored 0.5 shows as 50.00%; the other metrics are
        // sent as stored.
        syncManager.syncValue("singularity.heat", new DoubleSyncValue(() -> multiblock.mHeat * 100));
        syncManager.syncValue("singularity.overlimit", new DoubleSyncValue(() -> multiblock.mOverlimit));
        syncManager.syncValue("singularity.instability", new DoubleSyncValue(() -> multiblock.mInstability));
        syncManager.syncValue("singularity.tear", new DoubleSyncValue(() -> multiblock.mTear));
    }

    @Override
    protected ListWidget<IWidget, ?> createTerminalTextWidget(PanelSyncManager syncManager, ModularPanel parent) {
        ListWidget<IWidget, ?> list = super.createTerminalTextWidget(syncManager, parent);
        for (String metric : METRICS) {
            // The key must match one registered in registerSyncValues, which therefore has to run
            // before the text widget is built.
            DoubleSyncValue value = syncManager.findSyncHandler("singularity." + metric, DoubleSyncValue.class);
            // The dynamic key is evaluated again whenever it is drawn, so it shows the latest
            // synced value. Locale.ROOT keeps the decimal point as "." in every locale.
            list.child(IKey.dynamic(() -> StatCollector.func_74838_a("gtsr.singularity." + metric) + ": "
                    + String.format(Locale.ROOT, "%.2f%%", value.getDoubleValue())).asWidget()
                .name("singularity_" + metric)
                .setEnabledIf(widget -> !metric.equals("tear") || multiblock.isCriticalEntanglement())
                .alignment(Alignment.CenterLeft).color(0xFFFFFFFF).fullWidth());
        }
        return list;
    }
}
