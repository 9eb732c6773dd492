// Stand-in for ModularUI2 (host GUI library, not served): a fluid slot's sync handler.
package com.cleanroommc.modularui.value.sync;

import com.cleanroommc.modularui.utils.MouseData;

import java.io.IOException;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;

/**
 * The server sends the tank's fluid when it changes; a click (1) or a wheel turn (2) on the client is
 * sent to the server, which handles it on the tank (phantom slots only set what they show).
 */
public class FluidSlotSyncHandler extends ValueSyncHandler<FluidStack> {
    public static final int CLICK = 1;
    public static final int SCROLL = 2;

    private final IFluidTank fluidTank;
    private FluidStack cache;
    private boolean phantom;
    private boolean controlsAmount = true;
    private boolean canFillSlot = true;
    private boolean canDrainSlot = true;

    public FluidSlotSyncHandler(IFluidTank fluidTank) {
        this.fluidTank = fluidTank;
        allowC2S();
    }

    public IFluidTank getFluidTank() { return fluidTank; }

    public FluidSlotSyncHandler phantom(boolean phantom) {
        this.phantom = phantom;
        return this;
    }

    public boolean isPhantom() { return phantom; }

    /** Whether clicks and wheel turns change the amount of a phantom slot. */
    public FluidSlotSyncHandler controlsAmount(boolean controlsAmount) {
        this.controlsAmount = controlsAmount;
        return this;
    }

    public boolean controlsAmount() { return controlsAmount; }

    public FluidSlotSyncHandler canFillSlot(boolean canFillSlot) {
        this.canFillSlot = canFillSlot;
        return this;
    }

    public FluidSlotSyncHandler canDrainSlot(boolean canDrainSlot) {
        this.canDrainSlot = canDrainSlot;
        return this;
    }

    @Override
    public FluidStack getValue() { return cache; }

    @Override
    public void setValue(FluidStack value, boolean setSource, boolean sync) {
        cache = value == null ? null : value.copy();
        if (setSource && !getSyncManager().isClient()) {
            FluidStack current = fluidTank.getFluid();
            if (current != null) fluidTank.drain(current.amount, true);
            if (value != null) fluidTank.fill(value.copy(), true);
        }
        onValueChanged(sync);
    }

    @Override
    public boolean updateCacheFromSource(boolean isFirstSync) {
        FluidStack current = fluidTank.getFluid();
        boolean same = current == null ? cache == null : current.isFluidStackIdentical(cache);
        if (isFirstSync || !same) {
            cache = current == null ? null : current.copy();
            return true;
        }
        return false;
    }

    /** The fluid as its NBT (none for an empty tank). */
    @Override
    public void write(PacketBuffer buffer) throws IOException {
        buffer.func_150786_a(cache == null ? null : cache.writeToNBT(new net.minecraft.nbt.NBTTagCompound()));
    }

    @Override
    public void read(PacketBuffer buffer) throws IOException {
        net.minecraft.nbt.NBTTagCompound tag = buffer.func_150793_b();
        cache = tag == null ? null : FluidStack.loadFluidStackFromNBT(tag);
        onValueChanged(false);
    }

    /** A click on the client slot: sent to the server. */
    public void onClick(MouseData mouseData) {
        syncToServer(CLICK, mouseData::writeToPacket);
    }

    /** A wheel turn on the client slot (button carries the direction: 1 up, -1 down). */
    public void onScroll(MouseData mouseData) {
        syncToServer(SCROLL, mouseData::writeToPacket);
    }

    @Override
    public void readOnServer(int id, PacketBuffer buf) throws IOException {
        if (id == CLICK) {
            MouseData mouseData = MouseData.readPacket(buf);
            ItemStack cursor = getSyncManager().getPlayer() == null ? null : getSyncManager().getPlayer().field_71071_by.func_70445_o();
            // Only phantom slots react to a click in this stub, unlike ModularUI2, which on a
            // normal slot fills or drains the container held on the cursor.
            if (phantom) tryClickPhantom(mouseData, cursor);
        } else if (id == SCROLL) {
            if (phantom) tryScrollPhantom(MouseData.readPacket(buf));
        }
    }

    /**
     * A phantom slot takes the fluid of the cursor's filled container; an empty cursor empties it
     * (a right click takes 1000 off if the slot controls its amount).
     */
    protected void tryClickPhantom(MouseData mouseData, ItemStack cursorStack) {
        FluidStack current = fluidTank.getFluid();
        if (cursorStack == null) {
            if (current == null || !canDrainSlot) return;
            if (mouseData.mouseButton == 0 || !controlsAmount) fluidTank.drain(fluidTank.getFluidAmount(), true);
            else fluidTank.drain(1000, true);
            return;
        }
        FluidStack held = FluidContainerRegistry.getFluidForFilledItem(cursorStack);
        if (held == null || !canFillSlot) return;
        if (current != null) fluidTank.drain(current.amount, true);
        fluidTank.fill(held.copy(), true);
    }

    /** A wheel turn changes a phantom slot's amount by 1000 (100 with shift) if it controls it. */
    public void tryScrollPhantom(MouseData mouseData) {
        FluidStack current = fluidTank.getFluid();
        if (current == null || !controlsAmount) return;
        int amount = mouseData.shift ? 100 : 1000;
        if (mouseData.mouseButton > 0 && canFillSlot) {
            FluidStack more = current.copy();
            more.amount = amount;
            fluidTank.fill(more, true);
        } else if (mouseData.mouseButton < 0 && canDrainSlot) {
            fluidTank.drain(amount, true);
        }
    }
}
