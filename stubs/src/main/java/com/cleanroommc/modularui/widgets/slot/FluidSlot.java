// Stand-in for ModularUI2 (host GUI library, not served): a widget showing a tank through a fluid slot sync handler.
package com.cleanroommc.modularui.widgets.slot;

import com.cleanroommc.modularui.api.UpOrDown;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.MouseData;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.Widget;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.FluidStack;

/**
 * Clicks and wheel turns go to the server handler.
 */
public class FluidSlot extends Widget<FluidSlot> {
    public FluidSlot() {
        size(18);
        tooltipBuilder(this::addToolTip);
    }

    public FluidSlot syncHandler(FluidSlotSyncHandler syncHandler) {
        return setSyncHandler(syncHandler);
    }

    @Override
    public boolean isValidSyncHandler(SyncHandler<?> syncHandler) {
        return syncHandler instanceof FluidSlotSyncHandler;
    }

    public FluidSlotSyncHandler getFluidSyncHandler() {
        return (FluidSlotSyncHandler) getSyncHandler();
    }

    /** The fluid shown now (the synced value). */
    public FluidStack getFluidStack() {
        return getSyncHandler() == null ? null : getFluidSyncHandler().getValue();
    }

    protected boolean displayAmountText() { return true; }

    /** Draws the amount over the fluid (nothing is drawn here: there is no window). */
    public void drawOverlay(ModularGuiContext context, WidgetThemeEntry<?> widgetTheme) {}

    protected void addToolTip(RichTooltip tooltip) {
        FluidStack fluid = getFluidStack();
        if (fluid == null) {
            tooltip.addLine(StatCollector.func_74838_a("modularui2.fluid.empty"));
            return;
        }
        tooltip.addFromFluid(fluid);
        tooltip.addLine(fluid.amount + " L");
        addAdditionalFluidInfo(tooltip, fluid);
    }

    protected void addAdditionalFluidInfo(RichTooltip tooltip, FluidStack fluid) {}

    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts() || getSyncHandler() == null) return result;
        getFluidSyncHandler().onClick(new MouseData(Side.CLIENT, mouseButton, false, false, false));
        return Result.SUCCESS;
    }

    @Override
    public boolean onMouseScroll(UpOrDown scrollDirection, int amount) {
        if (super.onMouseScroll(scrollDirection, amount) || getSyncHandler() == null) return true;
        getFluidSyncHandler().onScroll(new MouseData(Side.CLIENT, scrollDirection.modifier, false, false, false));
        return true;
    }
}
