/*
 * Hub-fed fluid input hatch. Each instance owns a HubNodeLink whose channel comes from the steam
 * flag, and once a second on the server the link exchanges with the hatch's own tank through a
 * filter that repeats isFluidInputAllowed's steam rule. The link's capacity limit doubles as the
 * tank capacity, its state rides in tile NBT and item NBT, and removing the hatch unregisters it.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.util.GTModHandler;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/**
 * An input hatch of a multiblock that a hub fills: the steam compartment takes steam from a steam
 * hub, the fluid input compartment any fluid from a water hub. Its mode is locked to output (hub
 * to node).
 */
public class MTESingularityInputCompartment extends MTEHatchInput implements IHubCacheNode {

    /**
     * Limits handed to every compartment's link; the output compartment reads both, so changing
     * them changes both hatch kinds.
     */
    static final long MAX_RATE = 1_000_000L;
    static final long MAX_CAPACITY = 16_000_000L;

    private final boolean steam;
    private final HubNodeLink link;

    public MTESingularityInputCompartment(int id, String name, String regionalName, boolean steam) {
        super(id, name, regionalName, 3, new String[] { "Singularity input compartment" });
        this.steam = steam;
        // Built per instance, so each hatch registers and saves its own link.
        this.link = link(steam);
    }

    public MTESingularityInputCompartment(String name, boolean steam, String[] description, ITexture[][][] textures) {
        super(name, 3, description, textures);
        this.steam = steam;
        this.link = link(steam);
    }

    private static HubNodeLink link(boolean steam) {
        // The output compartment passes false where this passes true; apart from the channel name
        // that is the only difference in link setup.
        return new HubNodeLink(steam ? "singularity_steam" : "singularity_fluid_in", MAX_RATE, MAX_CAPACITY, true);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // The copy made for a placed tile must keep the steam flag, or it would get the other
        // channel and filter.
        return new MTESingularityInputCompartment(mName, steam, mDescriptionArray, mTextures);
    }

    @Override
    public int getCapacity() {
        // The limit is a long; 16,000,000 fits in an int, so the cast loses nothing at the current
        // value.
        return (int) link.capacityLimit;
    }

    @Override
    public boolean isFluidInputAllowed(FluidStack fluid) {
        // Null is refused before the steam check, the steam variant takes only steam, and the base
        // hatch's own rules still apply on top.
        return fluid != null && (!steam || GTModHandler.isAnySteam(fluid)) && super.isFluidInputAllowed(fluid);
    }

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        super.onPostTick(base, tick);
        // Every 20 ticks on the server only; the filter keeps the link from moving a non-steam
        // fluid into the steam variant.
        if (base.isServerSide() && tick % 20 == 0)
            link.exchange(base, HubNodeLink.tank(this, fluid -> !steam || GTModHandler.isAnySteam(fluid)));
    }

    @Override
    public void onRemoval() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Only on the server, and only while a base tile still exists.
        if (base != null && base.isServerSide()) link.unregister(base);
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        link.save(tag);
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        link.load(tag);
    }

    @Override
    public void setItemNBT(NBTTagCompound tag) {
        // Only the link state goes onto the item, not the tank contents.
        link.save(tag);
    }

    @Override
    public HubNodeLink hubLink() {
        return link;
    }
}
