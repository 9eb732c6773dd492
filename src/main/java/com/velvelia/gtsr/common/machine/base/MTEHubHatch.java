/*
 * Acts as a hub's input or output hatch that stores nothing itself. Every fill, drain and capacity
 * query goes to the hub controller that mController points to. mController is public and is set
 * from outside. Fills and drains reach the hub only while that controller is a valid meta tile
 * entity; otherwise they move nothing. The hatch's fixed mInput flag decides which direction
 * works, and the opposite call always returns 0 or null.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatch;

import net.minecraftforge.fluids.FluidStack;

/**
 * The input or output hatch of a steam or water hub. It holds nothing: what pipes put into an input
 * hatch goes straight into the hub, and what they take from an output hatch comes straight out of
 * it. A hatch serves the hub whose formed structure holds it ({@link #mController}).
 */
public class MTEHubHatch extends MTEHatch {

    public final boolean mInput;
    public final boolean mSteam;
    /**
     * Set by the owning hub. It may be null or point to a hub that is no longer valid, so callers
     * go through hub().
     */
    public IHubArray mController;

    public MTEHubHatch(int id, String name, String regionalName, boolean input, boolean steam) {
        super(id, name, regionalName, 1, 0, new String[] { input ? "Hub input hatch" : "Hub output hatch" });
        this.mInput = input;
        this.mSteam = steam;
    }

    public MTEHubHatch(String name, boolean input, boolean steam, String[] description, ITexture[][][] textures) {
        super(name, 1, 0, description, textures);
        this.mInput = input;
        this.mSteam = steam;
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHubHatch(mName, mInput, mSteam, mDescriptionArray, mTextures);
    }

    @Override
    public ITexture[] getTexturesActive(ITexture baseTexture) {
        return new ITexture[] { baseTexture };
    }

    @Override
    public ITexture[] getTexturesInactive(ITexture baseTexture) {
        return new ITexture[] { baseTexture };
    }

    private IHubArray hub() {
        // Returns the controller only while it is a meta tile entity reporting isValid, and null
        // otherwise. This keeps a removed hub from receiving or giving fluid.
        return mController instanceof IMetaTileEntity hub && hub.isValid() ? mController : null;
    }

    @Override
    public int getCapacity() {
        // Reads mController directly, without the validity check. The hub's long total is clamped
        // to int, and the result is 0 when there is no IHubController.
        return mController instanceof IHubController hub ? (int) Math.min(Integer.MAX_VALUE, hub.getTotalCapacity())
            : 0;
    }

    /** An output hatch shows what the hub holds; an input hatch shows nothing. */
    @Override
    public FluidStack getDrainableStack() {
        return !mInput && hub() instanceof IHubController hub ? hub.getStoredFluidStack() : null;
    }

    @Override
    public int fill(FluidStack fluid, boolean doFill) {
        IHubArray hub = hub();
        // Only an input hatch with a live hub and a non-null stack fills. The hub's receiveFluid
        // decides how much it takes, and that amount is returned.
        return mInput && hub != null && fluid != null ? hub.receiveFluid(fluid, doFill) : 0;
    }

    @Override
    public FluidStack drain(int maxDrain, boolean doDrain) {
        IHubArray hub = hub();
        // Only an output hatch drains. The hub's extractFluid supplies the stack, so the amount
        // comes from the hub's store.
        return !mInput && hub != null ? hub.extractFluid(maxDrain, doDrain) : null;
    }
}
