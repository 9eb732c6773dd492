/*
 * Keeps a steam or water tank whose size and rate limit come from its grade, and ties it to a hub
 * through a HubNodeLink. On the server, once every 20 ticks, the link trades fluid with the hub
 * through a view of this tank that admits only this node's kind of fluid. The link's output flag
 * sets the direction pipes may use. With output and auto both on, each post tick also pushes the
 * stored fluid into a GregTech tank machine in front. The link state goes into the machine's NBT
 * and onto its dropped item, and it is unregistered when the server-side node is removed.
 */
package com.velvelia.gtsr.common.machine.base;

import gregtech.api.GregTechAPI;
import gregtech.api.enums.Textures;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTModHandler;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * A steam or water cache node of grade 1 to 3 (plain, reinforced, overpressure): a tank bound to a
 * hub. In output mode the hub fills it and pipes (or, with auto output, the block it faces) take
 * from it; in input mode pipes fill it and it sends to the hub.
 */
public class MTEHubCacheNode extends MTEBasicTank implements IHubCacheNode {

    /**
     * Indexed by grade minus one and handed to the link as its rate limit: grade 1 gives 10,000
     * and grade 3 gives 1,000,000.
     */
    private static final long[] MAX_RATE = { 10_000L, 100_000L, 1_000_000L };
    /**
     * Indexed the same way for the link's capacity limit: grade 2 gives 16,000,000 and grade 3
     * gives 256,000,000, which still fits in an int.
     */
    private static final long[] MAX_CAPACITY = { 1_000_000L, 16_000_000L, 256_000_000L };

    private final boolean steam;
    private final HubNodeLink link;

    public MTEHubCacheNode(int id, String name, String regionalName, int grade, boolean steam) {
        super(id, name, regionalName, grade, 0, new String[] { "Hub cache node" });
        this.steam = steam;
        this.link = link(grade, steam);
    }

    public MTEHubCacheNode(String name, int grade, boolean steam, String[] description, ITexture[][][] textures) {
        super(name, grade, 0, description, textures);
        this.steam = steam;
        this.link = link(grade, steam);
    }

    /**
     * Builds the link's name and limits from the grade. For example, grade 2 steam gives
     * "reinforced_steam", rate 100,000 and capacity 16,000,000. The grade must be 1 to 3, or the
     * array lookup throws.
     */
    private static HubNodeLink link(int grade, boolean steam) {
        String prefix = grade == 3 ? "overpressure_" : grade == 2 ? "reinforced_" : "";
        return new HubNodeLink(prefix + (steam ? "steam" : "water"), MAX_RATE[grade - 1], MAX_CAPACITY[grade - 1],
            null);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // The grade passed to the super constructor is kept as mTier, so passing mTier back
        // rebuilds the same link for the new instance.
        return new MTEHubCacheNode(mName, mTier, steam, mDescriptionArray, mTextures);
    }

    @Override
    public ITexture[] getTexture(IGregTechTileEntity base, ForgeDirection side, ForgeDirection facing, int colorIndex,
        boolean active, boolean redstoneLevel) {
        // Every face shows the casing, and only the front face adds the overlay.
        ITexture casing = TextureFactory.of(GregTechAPI.sBlockCasings2, 0);
        return side == facing ? new ITexture[] { casing, TextureFactory.of(Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER) }
            : new ITexture[] { casing };
    }

    @Override
    public boolean isFacingValid(ForgeDirection facing) {
        return true;
    }

    @Override
    public int getCapacity() {
        // capacityLimit is a long, so it is clamped before the cast to keep the int from wrapping.
        return (int) Math.min(Integer.MAX_VALUE, link.capacityLimit);
    }

    @Override
    public boolean isFluidInputAllowed(FluidStack fluid) {
        // A steam node takes only fluids isAnySteam accepts. A water node takes any non-null fluid
        // that is not steam.
        return fluid != null && GTModHandler.isAnySteam(fluid) == steam;
    }

    /** Pipes fill it only in input mode and drain it only in output mode. */
    @Override
    public boolean canTankBeFilled() {
        return !link.output;
    }

    @Override
    public boolean canTankBeEmptied() {
        // Always the opposite of canTankBeFilled, so pipes can only ever move fluid one way.
        return link.output;
    }

    @Override
    public void onPostTick(IGregTechTileEntity base, long tick) {
        super.onPostTick(base, tick);
        if (!base.isServerSide()) return;
        // Runs once a second. The tank view passed in filters by isFluidInputAllowed, so the hub
        // can hand over only this node's kind of fluid.
        if (tick % 20 == 0) link.exchange(base, HubNodeLink.tank(this, this::isFluidInputAllowed));
        // Auto output pushes into the machine the node faces, through that machine's own rules.
        if (link.output && link.auto && mFluid != null && mFluid.amount > 0 && base.isAllowedToWork()) {
            TileEntity target = base.getTileEntityAtSide(base.getFrontFacing());
            // Only a GregTech tank machine is fed; any other block in front is ignored.
            if (target instanceof IGregTechTileEntity other && other.getMetaTileEntity() instanceof MTEBasicTank tankTarget) {
                // It fills through the target's face that points back at this node and passes a
                // copy, so the target never holds this node's own stack.
                int moved = tankTarget.fill(base.getFrontFacing().getOpposite(), mFluid.copy(), true);
                // Only the amount the target took is drained, so a partial fill loses nothing.
                if (moved > 0) drain(moved, true);
            }
        }
    }

    @Override
    public void onRemoval() {
        IGregTechTileEntity base = getBaseMetaTileEntity();
        // Unregisters only on the server, where the link was exchanging.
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
        // Only the link goes onto the item; the stored fluid is not written here.
        link.save(tag);
    }

    @Override
    public HubNodeLink hubLink() {
        return link;
    }
}
