/*
 * Gives a multiblock a steam tank that the machine fills directly and that drains itself forward.
 * The machine calls fillHatchOutput, which checks kind and room against the subclass's
 * canStoreFluid and getCapacity. Outside sources go through isFluidInputAllowed, which defers to
 * the overridable acceptsFluid. On each server post-tick the hatch offers a capped copy of its
 * contents to the neighbour at its front, then drains only what that neighbour took.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidHandler;

/**
 * Output hatch for steam: the machine stores into it through {@link #fillHatchOutput}, and every
 * tick it pushes up to {@link #getOutputPerTick} litres into the fluid handler its front faces.
 * Fluid from outside goes in only where {@link #acceptsFluid} allows it.
 */
public abstract class MTESteamOutputHatch extends MTEHatchOutput {

    protected MTESteamOutputHatch(int id, String name, String regionalName, int tier, String[] description,
        int slots) {
        super(id, name, regionalName, tier, description, slots);
    }

    protected MTESteamOutputHatch(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, description, textures);
    }

    /** Whether fluid offered from outside may go in: by default what the hatch may store. */
    public boolean acceptsFluid(FluidStack fluid) {
        return canStoreFluid(fluid);
    }

    /** Litres pushed out through the front per tick. */
    protected abstract int getOutputPerTick();

    /**
     * Routes the base hatch's input check through acceptsFluid, so a subclass can narrow outside
     * input in one place without changing the machine's own fills.
     */
    @Override
    public boolean isFluidInputAllowed(FluidStack fluid) {
        return acceptsFluid(fluid);
    }

    /** The machine's store: whatever the hatch can hold, whatever the outside rules are. */
    public int fillHatchOutput(ForgeDirection side, FluidStack fluid, boolean doFill) {
        if (fluid == null || fluid.amount <= 0 || !canStoreFluid(fluid)) return 0;
        FluidStack held = getFillableStack();
        // A hatch holding another fluid refuses the offer; a stack that is null or has a zero
        // amount counts as empty and takes any storable kind.
        if (held != null && held.amount > 0 && !held.isFluidEqual(fluid)) return 0;
        // The room left, capped by the offer: with capacity 16,000 and 15,000 held, an offer of
        // 3,000 gives 1,000.
        int taken = Math.min(getCapacity() - (held == null ? 0 : held.amount), fluid.amount);
        if (taken <= 0) return 0;
        if (doFill) {
            if (held == null || held.amount <= 0) {
                // A copy is stored so that the hatch never keeps the caller's stack; its amount is
                // set to what fit.
                FluidStack stored = fluid.copy();
                stored.amount = taken;
                setFillableStack(stored);
            } else {
                held.amount += taken;
            }
            markDirty();
        }
        return taken;
    }

    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {
        super.onPostTick(tile, tick);
        FluidStack held = getDrainableStack();
        // Only the server moves fluid, and only when something is held.
        if (!tile.isServerSide() || held == null || held.amount <= 0) return;
        ForgeDirection front = tile.getFrontFacing();
        TileEntity target = tile.getTileEntityAtSide(front);
        if (!(target instanceof IFluidHandler)) return;
        FluidStack offer = held.copy();
        offer.amount = Math.min(held.amount, getOutputPerTick());
        // The neighbour is filled from the side that faces this hatch. Only the litres it reports
        // taken are drained, so a full or refusing neighbour costs nothing.
        int moved = ((IFluidHandler) target).fill(front.getOpposite(), offer, true);
        if (moved > 0) drain(moved, true);
    }
}
