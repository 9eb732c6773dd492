// Stand-in for GregTech 5 (host, not served): the ModularUI2 screen of the stocking ME input bus.
package gregtech.common.gui.modularui.hatch;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.layout.Grid;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

import gregtech.api.modularui2.GTGuiTextures;
import gregtech.common.tileentities.machines.MTEHatchInputBusME;

import net.minecraft.item.ItemStack;

/**
 * 16 phantom slots that configure it, an arrow, and 16 slots showing what the grid holds of each; the
 * player's inventory below.
 */
public class MTEHatchInputBusMEGui {
    protected final MTEHatchInputBusME bus;
    protected final MTEHatchInputBusME.Slot[] slots;

    public MTEHatchInputBusMEGui(MTEHatchInputBusME bus, MTEHatchInputBusME.Slot[] slots) {
        this.bus = bus;
        this.slots = slots;
    }

    public ModularPanel build(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        ModularPanel panel = ModularPanel.defaultPanel("input_bus_me", 176, 171);
        return panel.child(createContentSection(panel, syncManager).pos(7, 6)).bindPlayerInventory();
    }

    /** A row of the config grid (child 0), the arrow (1) and the stock grid (2). */
    protected ParentWidget<?> createContentSection(ModularPanel panel, PanelSyncManager syncManager) {
        IItemHandlerModifiable config = new Handler() {
            @Override public ItemStack getStackInSlot(int slot) { return bus.getSlotConfig(slot); }
            @Override public void setStackInSlot(int slot, ItemStack stack) { bus.setSlotConfig(slot, stack); }
        };
        IItemHandlerModifiable stock = new Handler() {
            @Override public ItemStack getStackInSlot(int slot) {
                MTEHatchInputBusME.Slot record = slots[slot];
                if (record == null || record.extracted == null) return null;
                ItemStack shown = record.extracted.func_77946_l();
                shown.field_77994_a = record.extractedAmount;
                return shown;
            }
            @Override public void setStackInSlot(int slot, ItemStack stack) {}
        };
        Flow row = Flow.row().coverChildren().childPadding(4)
                .child(new Grid().name("me_config").coverChildren().gridOfWidthHeight(4, 4, (x, y, index) -> new ItemSlot()
                        .slot(new ModularSlot(config, index).phantom(true).slotGroup("me_config"))))
                .child(GTGuiTextures.PICTURE_ARROW_DOUBLE.asWidget().size(12, 18))
                .child(new Grid().name("me_stock").coverChildren().gridOfWidthHeight(4, 4, (x, y, index) -> new ItemSlot()
                        .slot(new ModularSlot(stock, index).accessibility(false, false).slotGroup("me_stock"))
                        .backgroundOverlay(GTGuiTextures.SLOT_ITEM_DARK)));
        return new ParentWidget<>().size(162, 76).child(row);
    }

    /** Sixteen slots of one item each. */
    private abstract static class Handler implements IItemHandlerModifiable {
        @Override public int getSlots() { return MTEHatchInputBusME.SLOT_COUNT; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return null; }
        @Override public int getSlotLimit(int slot) { return 1; }
    }
}
