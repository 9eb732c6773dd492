/*
 * Hub-linked output hatch. Like the input compartment it owns a HubNodeLink built from the steam
 * flag with the same rate and capacity limits but the opposite direction flag, and exchanges with
 * it once a second on the server. Every outside fill is refused, so the tank holds only what the
 * machine outputs, and canStoreFluid doubles as the link's filter. Link state is saved with the
 * tile and onto dropped items, and loading also rewrites an old mode value.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTModHandler;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * An output hatch of a multiblock that sends what the machine puts in to a hub: the steam output
 * compartment to a steam hub, the fluid output compartment (any fluid, one at a time) to a water
 * hub. Its mode is locked to input (node to hub), and pipes cannot fill it.
 */
public class MTESingularityOutputCompartment extends MTEHatchOutput implements IHubCacheNode {

    private final boolean steam;
    private final HubNodeLink link;

    public MTESingularityOutputCompartment(int id, String name, String regionalName, boolean steam) {
        super(id, name, regionalName, 3, new String[] { "Singularity output compartment" }, 4);
        this.steam = steam;
        this.link = link(steam);
    }

    public MTESingularityOutputCompartment(String name, boolean steam, String[] description,
        ITexture[][][] textures) {
        super(name, 3, description, textures);
        this.steam = steam;
        this.link = link(steam);
    }

    private static HubNodeLink link(boolean steam) {
        // Same limits as the input compartment; false where the input compartment passes true.
        return new HubNodeLink(steam ? "singularity_steam_out" : "singularity_fluid_out",
            MTESingularityInputCompartment.MAX_RATE, MTESingularityInputCompartment.MAX_CAPACITY, false);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTESingularityOutputCompartment(mName, steam, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        // The tank capacity is the link's capacity limit, 16,000,000 with the shared constant.
        return (int) link.capacityLimit;
    }

    @Override
    public boolean canStoreFluid(FluidStack fluid) {
        // The base hatch's rules apply first, and the steam variant also demands steam. The same
        // check filters the hub exchange below.
        return super.canStoreFluid(fluid) && (!steam || GTModHandler.isAnySteam(fluid));
    }

    /** Only the machine's output transactions fill it. */
    @Override
    public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) {
        // Returns 0 whatever the side and whether or not doFill is set, so pipes and other outside
        // fillers never get anything in.
        return 0;
    }

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        super.onPostTick(base, tick);
        // Once every 20 ticks, on the server only.
        if (base.isServerSide() && tick % 20 == 0) link.exchange(base, HubNodeLink.tank(this, this::canStoreFluid));
    }

    @Override
    public void onRemoval() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Only on the server, and only while a base tile exists.
        if (base != null && base.isServerSide()) link.unregister(base);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        link.save(tag);
    }

    /** Mode 3 (steam only) of older saves becomes 0: the compartment takes any fluid. */
    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        if (mMode == 3) mMode = 0;
        // The link is read after the mode fix, from the same tag.
        link.load(tag);
    }

    @Override
    public void setItemNBT(NBTTagCompound tag) {
        // Only link state goes onto the item; the tank contents do not.
        link.save(tag);
    }

    @Override
    public HubNodeLink hubLink() {
        return link;
    }
}
