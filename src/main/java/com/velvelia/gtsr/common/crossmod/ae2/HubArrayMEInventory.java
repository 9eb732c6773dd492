/*
 * Adapts a GregTech tile holding a hub to AE2's fluid storage interface, resolving the hub again
 * on every call, since the tile may hold another machine later. Inserts and extracts go through
 * the hub's receiveFluid and extractFluid, with AE's simulate and modulate mapped to their
 * boolean.
 */
package com.velvelia.gtsr.common.crossmod.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IItemList;
import appeng.util.item.AEFluidStack;

import com.velvelia.gtsr.common.machine.base.IHubArray;
import com.velvelia.gtsr.common.machine.base.IHubController;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraftforge.fluids.FluidStack;

/**
 * A storage bus's view of a hub: the fluid it holds (with its long amount) to list and extract, and
 * room for more of it, through the hub's own receive and extract rules.
 */
public class HubArrayMEInventory implements IMEInventory<IAEFluidStack> {

    private final BaseMetaTileEntity base;

    public HubArrayMEInventory(BaseMetaTileEntity base) {
        this.base = base;
    }

    /** The hub the tile holds now, or null when it holds another machine. */
    private IHubArray hub() {
        return base.getMetaTileEntity() instanceof IHubArray hub ? hub : null;
    }

    @Override
    public IAEFluidStack injectItems(IAEFluidStack input, Actionable mode, BaseActionSource source) {
        IHubArray hub = hub();
        // An empty offer is refused before the hub check; with no hub the whole input comes back
        // as not stored.
        if (input == null || input.getStackSize() <= 0) return null;
        if (hub == null) return input;
        FluidStack offer = input.getFluidStack();
        int accepted = hub.receiveFluid(offer, mode == Actionable.MODULATE);
        // AE wants the remainder back: offering 1000 mB with 600 accepted returns a copy sized
        // 400, and full acceptance returns null.
        if (accepted >= input.getStackSize()) return null;
        return input.copy().setStackSize(input.getStackSize() - accepted);
    }

    @Override
    public IAEFluidStack extractItems(IAEFluidStack request, Actionable mode, BaseActionSource source) {
        IHubArray hub = hub();
        if (hub == null || request == null || request.getStackSize() <= 0) return null;
        // The hub works in int amounts, so a larger long request is clamped to Integer.MAX_VALUE.
        int wanted = (int) Math.min(Integer.MAX_VALUE, request.getStackSize());
        // A simulated extract first checks the held fluid's type, so a request for another fluid
        // takes nothing.
        FluidStack held = hub.extractFluid(wanted, false);
        if (held == null || held.getFluid() != request.getFluid()) return null;
        FluidStack taken = hub.extractFluid(wanted, mode == Actionable.MODULATE);
        return taken == null || taken.amount <= 0 ? null : AEFluidStack.create(taken);
    }

    @Override
    public IItemList<IAEFluidStack> getAvailableItems(IItemList<IAEFluidStack> out, int iteration) {
        if (hub() instanceof IHubController hub && hub.getStoredFluidStack() != null) {
            // The listed size is set from the hub's long amount rather than the stack's int
            // amount.
            out.add(AEFluidStack.create(hub.getStoredFluidStack()).setStackSize(hub.getStoredFluidAmount()));
        }
        return out;
    }

    @Override
    public StorageChannel getChannel() {
        return StorageChannel.FLUIDS;
    }
}
