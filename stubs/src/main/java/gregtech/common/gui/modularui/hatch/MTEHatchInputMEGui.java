// Stand-in for GregTech 5 (host, not served): the ModularUI2 screen of the stocking ME input hatch.
package gregtech.common.gui.modularui.hatch;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;
import com.cleanroommc.modularui.widgets.layout.Grid;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;

import gregtech.api.modularui2.GTGuiTextures;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidTank;

/**
 * 16 phantom fluid slots that configure it, an arrow, and 16 slots showing what the grid holds of
 * each; the player's inventory below.
 */
public class MTEHatchInputMEGui {
    protected final MTEHatchInputME hatch;
    protected final MTEHatchInputME.Slot[] slots;

    public MTEHatchInputMEGui(MTEHatchInputME hatch, MTEHatchInputME.Slot[] slots) {
        this.hatch = hatch;
        this.slots = slots;
    }

    public ModularPanel build(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        ModularPanel panel = ModularPanel.defaultPanel("input_hatch_me", 176, 171);
        return panel.child(createContentSection(panel, syncManager).pos(7, 6)).bindPlayerInventory();
    }

    /** A row of the config grid (child 0), the arrow (1) and the stock grid (2). */
    protected ParentWidget<?> createContentSection(ModularPanel panel, PanelSyncManager syncManager) {
        Flow row = Flow.row().coverChildren().childPadding(4)
                .child(new Grid().name("me_config").coverChildren().gridOfWidthHeight(4, 4, (x, y, index) -> new FluidSlot()
                        .syncHandler(new FluidSlotSyncHandler(configTank(index)).phantom(true).controlsAmount(false))))
                .child(GTGuiTextures.PICTURE_ARROW_DOUBLE.asWidget().size(12, 18))
                .child(new Grid().name("me_stock").coverChildren().gridOfWidthHeight(4, 4, (x, y, index) -> new FluidSlot()
                        .syncHandler(new FluidSlotSyncHandler(stockTank(index)))
                        .backgroundOverlay(GTGuiTextures.SLOT_ITEM_DARK)));
        return new ParentWidget<>().size(162, 76).child(row);
    }

    /** The configured fluid of a slot: filling sets it, draining clears it. */
    private IFluidTank configTank(int index) {
        return new IFluidTank() {
            @Override public FluidStack getFluid() { return hatch.getSlotConfig(index); }
            @Override public int getFluidAmount() { return getFluid() == null ? 0 : 1; }
            @Override public int getCapacity() { return 1; }
            @Override public FluidTankInfo getInfo() { return new FluidTankInfo(this); }
            @Override public int fill(FluidStack resource, boolean doFill) {
                if (resource == null) return 0;
                if (doFill) hatch.setSlotConfig(index, resource);
                return resource.amount;
            }
            @Override public FluidStack drain(int maxDrain, boolean doDrain) {
                FluidStack config = getFluid();
                if (doDrain) hatch.setSlotConfig(index, null);
                return config;
            }
        };
    }

    /** What the grid holds of a slot's fluid, as last looked up (shown only). */
    private IFluidTank stockTank(int index) {
        return new IFluidTank() {
            @Override public FluidStack getFluid() {
                MTEHatchInputME.Slot slot = slots[index];
                if (slot == null || slot.extracted == null) return null;
                FluidStack shown = slot.extracted.copy();
                shown.amount = slot.extractedAmount;
                return shown;
            }
            @Override public int getFluidAmount() { return getFluid() == null ? 0 : getFluid().amount; }
            @Override public int getCapacity() { return Integer.MAX_VALUE; }
            @Override public FluidTankInfo getInfo() { return new FluidTankInfo(this); }
            @Override public int fill(FluidStack resource, boolean doFill) { return 0; }
            @Override public FluidStack drain(int maxDrain, boolean doDrain) { return null; }
        };
    }
}
