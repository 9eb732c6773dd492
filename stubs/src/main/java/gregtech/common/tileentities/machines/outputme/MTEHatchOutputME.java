// Stand-in for GregTech 5 (host, not served): the ME output hatch: fluids go to a cache that flushes into the grid.
package gregtech.common.tileentities.machines.outputme;

import appeng.api.networking.security.BaseActionSource;
import com.velvelia.gtsr.common.machine.hatch.critical.CriticalMEOutputProvider;
import com.velvelia.gtsr.mixin.CriticalMEOutputProviderAccess;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEFluidStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.util.item.AEFluidStack;
import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.outputme.base.MTEHatchOutputMEBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/** Stores into its provider's cache and flushes the cache into the grid every tick it is connected. */
public class MTEHatchOutputME extends MTEHatchOutput implements MTEHatchOutputMEBase.Environment<IAEFluidStack>,
        CriticalMEOutputProviderAccess {
    /** Not final: GTSR's accessor mixin (CriticalMEOutputProviderAccess) swaps in its own provider. */
    private MTEHatchOutputMEBase<IAEFluidStack> provider = new MTEHatchOutputMEBase<>(this);
    private final AENetworkProxy proxy = new AENetworkProxy();
    private BaseActionSource requestSource;

    public MTEHatchOutputME(int id, String name, String regionalName) {
        super(id, name, regionalName, 3);
    }

    public MTEHatchOutputME(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchOutputME(mName, mTier, mDescriptionArray, mTextures);
    }

    public MTEHatchOutputMEBase<IAEFluidStack> getProvider() { return provider; }

    /** What the applied accessor mixin adds: a setter of the provider field. */
    @SuppressWarnings("unchecked")
    @Override public void gtsr$setCriticalProvider(CriticalMEOutputProvider<?> provider) {
        this.provider = (MTEHatchOutputMEBase<IAEFluidStack>) (MTEHatchOutputMEBase<?>) provider;
    }

    public AENetworkProxy getProxy() { return proxy; }

    /** Stores what fits of the fluid in the cache; returns the amount taken (only counted when not filling). */
    @Override public int fill(FluidStack fluid, boolean doFill) {
        if (fluid == null || fluid.amount <= 0) return 0;
        long accepted = Math.min(fluid.amount, getProvider().getPhysicalSpace());
        if (doFill && accepted > 0) getProvider().store(AEFluidStack.create(fluid).setStackSize(accepted));
        return (int) accepted;
    }

    @Override public boolean canStoreFluid(FluidStack fluid) { return fluid != null; }

    @Override public IOutputHatchTransaction createTransaction() { return new Transaction(); }

    @Override public void onPostTick(IGregTechTileEntity tile, long tick) {
        super.onPostTick(tile, tick);
        if (tile.isServerSide() && getProxy().isActive()) getProvider().flushCachedStack();
    }

    @Override public void dispatchMarkDirty() { markDirty(); }

    /**
     * Always null in this stub, so no cell ever holds the fluids and the provider stays in cache
     * mode, whereas GregTech's ME output hatch can take a storage cell.
     */
    @Override public ItemStack getCellStack() { return null; }

    @Override public ISaveProvider getISaveProvider() { return null; }

    @Override public StorageChannel getChannel() { return StorageChannel.FLUIDS; }

    @Override public BaseActionSource getActionSource() {
        if (requestSource == null) requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        return requestSource;
    }

    @Override public IAEFluidStack loadStackFromNBT(NBTTagCompound tag) {
        FluidStack stack = FluidStack.loadFluidStackFromNBT(tag.func_74775_l("fluidStack"));
        if (stack == null) return null;
        return AEFluidStack.create(stack).setStackSize(tag.func_74763_f("size"));
    }

    @Override public NBTTagCompound saveStackToNBT(IAEFluidStack stack) {
        NBTTagCompound tag = new NBTTagCompound();
        FluidStack prototype = stack.getFluidStack();
        prototype.amount = 1;
        tag.func_74782_a("fluidStack", prototype.writeToNBT(new NBTTagCompound()));
        tag.func_74772_a("size", stack.getStackSize());
        return tag;
    }

    @Override public IMEMonitor<IAEFluidStack> getMonitor() throws GridAccessException {
        return getProxy().getStorage().getFluidInventory();
    }

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        getProvider().saveNBTData(tag);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        getProvider().loadNBTData(tag);
    }

    /** Stores into the cache on commit, as far as it has room. */
    private final class Transaction implements IOutputHatchTransaction {
        private final MTEHatchOutputMEBase<IAEFluidStack>.Pending pending = getProvider().new Pending();

        @Override public IOutputHatch getHatch() { return MTEHatchOutputME.this; }

        @Override public boolean hasAvailableSpace() { return pending.hasAvailableSpace(); }

        @Override public boolean storePartial(GTUtility.FluidId id, FluidStack stack, long stackSize, long fullStackSize) {
            long accepted = pending.reserve(AEFluidStack.create(stack), stack.amount);
            stack.amount -= (int) accepted;
            return accepted > 0;
        }

        @Override public void complete(GTUtility.FluidId id) {}

        @Override public void commit() { pending.commit(); }
    }
}
