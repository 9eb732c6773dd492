// Stand-in for GregTech 5 (host, not served): the ME output bus: products go to a cache that flushes into the grid.
package gregtech.common.tileentities.machines.outputme;

import appeng.api.networking.security.BaseActionSource;
import com.velvelia.gtsr.common.machine.hatch.critical.CriticalMEOutputProvider;
import com.velvelia.gtsr.mixin.CriticalMEOutputProviderAccess;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.util.item.AEItemStack;
import gregtech.api.interfaces.IOutputBus;
import gregtech.api.interfaces.IOutputBusTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchOutputBus;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.outputme.base.MTEHatchOutputMEBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Stores into its provider's cache and flushes the cache into the grid every tick it is connected. */
public class MTEHatchOutputBusME extends MTEHatchOutputBus implements MTEHatchOutputMEBase.Environment<IAEItemStack>,
        CriticalMEOutputProviderAccess {
    /** Not final: GTSR's accessor mixin (CriticalMEOutputProviderAccess) swaps in its own provider. */
    private MTEHatchOutputMEBase<IAEItemStack> provider = new MTEHatchOutputMEBase<>(this);
    private final AENetworkProxy proxy = new AENetworkProxy();
    private BaseActionSource requestSource;

    public MTEHatchOutputBusME(int id, String name, String regionalName) {
        super(id, name, regionalName, 3, 1);
    }

    public MTEHatchOutputBusME(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, tier, 1, description, textures);
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchOutputBusME(mName, mTier, mDescriptionArray, mTextures);
    }

    public MTEHatchOutputMEBase<IAEItemStack> getProvider() { return provider; }

    /** What the applied accessor mixin adds: a setter of the provider field. */
    @SuppressWarnings("unchecked")
    @Override public void gtsr$setCriticalProvider(CriticalMEOutputProvider<?> provider) {
        this.provider = (MTEHatchOutputMEBase<IAEItemStack>) (MTEHatchOutputMEBase<?>) provider;
    }

    public AENetworkProxy getProxy() { return proxy; }

    /** Stores what fits of the stack in the cache, lowering its size; true when all went in. */
    public boolean storePartial(ItemStack stack, boolean simulate) {
        if (stack == null || stack.field_77994_a <= 0) return stack != null;
        long accepted = Math.min(stack.field_77994_a, getProvider().getPhysicalSpace());
        if (!simulate && accepted > 0) getProvider().store(AEItemStack.create(stack).setStackSize(accepted));
        stack.field_77994_a -= (int) accepted;
        return stack.field_77994_a == 0;
    }

    @Override public IOutputBusTransaction createTransaction() { return new Transaction(); }

    @Override public void onPostTick(IGregTechTileEntity tile, long tick) {
        super.onPostTick(tile, tick);
        if (tile.isServerSide() && getProxy().isActive()) getProvider().flushCachedStack();
    }

    @Override public void dispatchMarkDirty() { markDirty(); }

    /**
     * Always null in this stub, so no cell ever holds the outputs and the provider stays in cache
     * mode, whereas GregTech's ME output bus can take a storage cell.
     */
    @Override public ItemStack getCellStack() { return null; }

    @Override public ISaveProvider getISaveProvider() { return null; }

    @Override public StorageChannel getChannel() { return StorageChannel.ITEMS; }

    @Override public BaseActionSource getActionSource() {
        if (requestSource == null) requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        return requestSource;
    }

    @Override public IAEItemStack loadStackFromNBT(NBTTagCompound tag) {
        ItemStack stack = GTUtility.loadItem(tag.func_74775_l("itemStack"));
        if (stack == null) return null;
        return AEItemStack.create(stack).setStackSize(tag.func_74763_f("size"));
    }

    @Override public NBTTagCompound saveStackToNBT(IAEItemStack stack) {
        NBTTagCompound tag = new NBTTagCompound();
        ItemStack prototype = stack.getItemStack();
        prototype.field_77994_a = 1;
        tag.func_74782_a("itemStack", GTUtility.saveItem(prototype));
        tag.func_74772_a("size", stack.getStackSize());
        return tag;
    }

    @Override public IMEMonitor<IAEItemStack> getMonitor() throws GridAccessException {
        return getProxy().getStorage().getItemInventory();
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
    private final class Transaction implements IOutputBusTransaction {
        private final MTEHatchOutputMEBase<IAEItemStack>.Pending pending = getProvider().new Pending();

        @Override public IOutputBus getBus() { return MTEHatchOutputBusME.this; }

        @Override public boolean hasAvailableSpace() { return pending.hasAvailableSpace(); }

        @Override public boolean storePartial(GTUtility.ItemId id, ItemStack stack, long stackSize, long fullStackSize) {
            long accepted = pending.reserve(AEItemStack.create(stack), stack.field_77994_a);
            stack.field_77994_a -= (int) accepted;
            return accepted > 0;
        }

        @Override public void complete(GTUtility.ItemId id) {}

        @Override public void commit() { pending.commit(); }
    }
}
