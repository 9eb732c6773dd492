/*
 * Builds read-only 4x4 stock grids for an item or fluid input screen and swaps them into the first
 * row of an existing layout. Both builders register sixteen LongSyncValue entries with the panel
 * sync manager; each entry reads its slot's available amount through the supplied function. A slot
 * shows its configured entry only while that amount is above zero, and the amount is drawn as text
 * and in the tooltip from the synced long rather than from the slot's own count. The caller's
 * content must already hold a row as its first child with at least three children.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.drawable.GuiDraw;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.theme.WidgetThemeEntry;
import com.cleanroommc.modularui.utils.MouseData;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.LongSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.layout.Grid;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

import gregtech.api.modularui2.GTGuiTextures;

import java.util.function.IntFunction;
import java.util.function.IntToLongFunction;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidTank;

final class CriticalMEInputDisplay {

    private CriticalMEInputDisplay() {}

    /**
     * Registers one synced long per slot under the keys criticalLongStock0 to criticalLongStock15.
     * The array length of 16 matches the 4x4 grid index range 0 to 15 used by both builders. The
     * loop copies i into slot because the lambda needs an effectively final value.
     */
    private static LongSyncValue[] amounts(PanelSyncManager mgr, IntToLongFunction available) {
        LongSyncValue[] values = new LongSyncValue[16];
        for (int i = 0; i < values.length; i++) {
            final int slot = i;
            values[i] = new LongSyncValue(() -> available.applyAsLong(slot));
            mgr.syncValue("criticalLongStock" + i, values[i]);
        }
        return values;
    }

    // Swaps the third widget of the first row for the stock grid.
    private static void replace(ParentWidget<?> content, Grid stock) {
        ParentWidget<?> row = (ParentWidget<?>) content.getChildren()
            .get(0);
        // Removing the child first and then inserting at index 2 keeps the grid in the same
        // position the old widget held, so the row's layout order is preserved.
        row.remove(2);
        row.addChild(stock, 2);
    }

    static void items(ParentWidget<?> content, PanelSyncManager mgr, IntFunction<ItemStack> config,
        IntToLongFunction available) {
        LongSyncValue[] amounts = amounts(mgr, available);
        // Backs the sixteen item slots with a handler that only reports contents: setStackInSlot
        // ignores its input, insertItem hands the stack back unchanged, and extractItem gives
        // nothing.
        IItemHandlerModifiable inventory = new IItemHandlerModifiable() {

            @Override
            public int getSlots() {
                return 16;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                ItemStack stack = config.apply(slot);
                // For example, if available returns 0 for slot 3, that slot reads as empty even
                // though config has a stack for it, so only slots with stock show an item.
                if (stack == null || amounts[slot].getLongValue() <= 0L) {
                    return null;
                }
                stack.field_77994_a = 1;
                return stack;
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {}

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return null;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
        Grid stock = new Grid().coverChildren()
            .gridOfWidthHeight(4, 4, (x, y, index) -> new ItemSlot() {

                @Override
                protected void drawSlotAmountText(int amount, String format) {
                    GuiDraw.drawStandardSlotAmountText(amounts[index].getLongValue(), format, getArea());
                }
            }.slot(
                new ModularSlot(inventory, index).accessibility(false, false)
                    .slotGroup("stock_inv"))
                    .backgroundOverlay(GTGuiTextures.SLOT_ITEM_DARK)
                    .tooltip(tooltip -> tooltip.addLine(
                        IKey.dynamic(
                            () -> IKey
                                .lang("gtsr.gui.critical_me.available", Long.toString(amounts[index].getLongValue()))
                                .get()))));

        replace(content, stock);
    }

    static void fluids(ParentWidget<?> content, PanelSyncManager mgr, IntFunction<FluidStack> config,
        IntToLongFunction available) {
        LongSyncValue[] amounts = amounts(mgr, available);
        Grid stock = new Grid().coverChildren()
            .gridOfWidthHeight(4, 4, (x, y, index) -> {
                // Each grid cell builds its own tank that captures index. The tank reports amount
                // 1 and capacity 1 when a fluid is shown and 0 otherwise, fill accepts nothing,
                // and drain returns nothing.
                IFluidTank inventory = new IFluidTank() {

                    @Override
                    public FluidStack getFluid() {
                        FluidStack stack = config.apply(index);
                        if (stack == null || amounts[index].getLongValue() <= 0L) {
                            return null;
                        }
                        stack.amount = 1;
                        return stack;
                    }

                    @Override
                    public int getFluidAmount() {
                        return getFluid() == null ? 0 : 1;
                    }

                    @Override
                    public int getCapacity() {
                        return 1;
                    }

                    @Override
                    public FluidTankInfo getInfo() {
                        return new FluidTankInfo(this);
                    }

                    @Override
                    public int fill(FluidStack resource, boolean doFill) {
                        return 0;
                    }

                    @Override
                    public FluidStack drain(int maxDrain, boolean doDrain) {
                        return null;
                    }
                };

                return new FluidSlot() {

                    @Override
                    protected boolean displayAmountText() {
                        return false;
                    }

                    @Override
                    public void drawOverlay(ModularGuiContext ctx, WidgetThemeEntry<?> widgetTheme) {
                        super.drawOverlay(ctx, widgetTheme);
                        // The amount is drawn only when a fluid is shown, so slots whose available
                        // amount is zero or below stay blank.
                        if (getFluidStack() != null) {
                            GuiDraw
                                .drawStandardSlotAmountText(amounts[index].getLongValue(), null, getArea());
                        }
                    }

                    @Override
                    protected void addToolTip(RichTooltip tooltip) {
                        FluidStack fluid = getFluidStack();
                        if (fluid == null) {
                            tooltip.addLine(IKey.lang("modularui2.fluid.empty"));
                        } else {
                            tooltip.addFromFluid(fluid);
                            tooltip.addLine(
                                IKey.dynamic(
                                    () -> IKey
                                        .lang("gtsr.gui.critical_me.available", Long.toString(amounts[index].getLongValue()))
                                        .get()));
                            addAdditionalFluidInfo(tooltip, fluid);
                        }
                    }
                }.syncHandler(
                    new FluidSlotSyncHandler(inventory) {

                        @Override
                        protected void tryClickPhantom(MouseData mouseData, ItemStack cursorStack) {}

                        @Override
                        public void tryScrollPhantom(MouseData mouseData) {}
                    }.phantom(true)
                        .controlsAmount(false))
                        .backgroundOverlay(GTGuiTextures.SLOT_ITEM_DARK);
            });

        replace(content, stock);
    }
}
