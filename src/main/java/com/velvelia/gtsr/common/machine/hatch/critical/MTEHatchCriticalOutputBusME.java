/*
 * Runs an ME item output bus whose buffering and capacity go through a CriticalMEOutputProvider
 * that counts in long amounts. Each constructor installs that provider through an accessor cast,
 * and getProvider narrows the inherited provider back to that type. Output reaches the provider by
 * two routes: storePartial for single stacks, and Batch, returned by createTransaction, which
 * stages inserts in one provider batch until commit. Cached stacks are saved as a count-one
 * prototype plus a long size. On load, the older list and single-stack formats are rewritten into
 * the "cache" list before the parent reads it.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.storage.data.IAEItemStack;
import appeng.util.item.AEItemStack;

import com.velvelia.gtsr.mixin.CriticalMEOutputProviderAccess;

import gregtech.api.enums.Textures;
import gregtech.api.interfaces.IOutputBus;
import gregtech.api.interfaces.IOutputBusTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.util.GTSplit;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.outputme.MTEHatchOutputBusME;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;

@IMetaTileEntity.SkipGenerateDescription
public class MTEHatchCriticalOutputBusME extends MTEHatchOutputBusME {

    public MTEHatchCriticalOutputBusME(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
        // Called last in both constructors, so the provider exists before any getProvider cast.
        installProvider();
    }

    public MTEHatchCriticalOutputBusME(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
        installProvider();
    }

    /** Replaces the inherited provider with the long-capable one. */
    private void installProvider() {
        ((CriticalMEOutputProviderAccess) this)
                .gtsr$setCriticalProvider(new CriticalMEOutputProvider<>(this));
    }

    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEHatchCriticalOutputBusME(mName, mTier, mDescriptionArray, mTextures);
    }

    /** Description text is localized from a lang key. */
    public String[] getDescription() {
        return GTSplit.splitLocalized("gtsr.critical.me.output_bus.desc");
    }

    public ITexture[] getTexture(IGregTechTileEntity aBaseMetaTileEntity, ForgeDirection side,
            ForgeDirection aFacing, int colorIndex, boolean aActive, boolean aRedstone) {
        ITexture base = Textures.BlockIcons.MACHINE_CASINGS[9][colorIndex + 1];
        return side == aFacing ? (aActive ? getTexturesActive(base) : getTexturesInactive(base))
                : new ITexture[] { base };
    }

    @Override
    public CriticalMEOutputProvider<IAEItemStack> getProvider() {
        // The cast holds because installProvider set this provider type at construction.
        return (CriticalMEOutputProvider<IAEItemStack>) super.getProvider();
    }

    /** Free {@code long} space reported by the provider. */
    public long getRemainingCapacity() {
        return getProvider().getPhysicalSpace();
    }

    public Batch beginLongOutput() {
        return new Batch();
    }

    @Override
    public IOutputBusTransaction createTransaction() {
        // Machine output given to this bus goes through a provider batch rather than the inherited
        // transaction.
        return beginLongOutput();
    }

    /**
     * Stores at most {@code itemStack.stackSize} items, leaving the rejected amount in the stack.
     *
     * @return {@code true} if the stack is fully accepted
     */
    public boolean storePartial(ItemStack itemStack, boolean simulate) {
        // Null gives false, an empty stack true and a negative size false; none of these reach the
        // provider.
        if (itemStack == null || itemStack.field_77994_a <= 0) {
            return itemStack != null && itemStack.field_77994_a == 0;
        }
        IAEItemStack toOutput = AEItemStack.create(itemStack);
        getProvider().storePartial(toOutput, simulate);
        // The provider leaves the rejected amount in toOutput, and that amount is written back to
        // the stack. For example, 64 items with 40 accepted leave 24 and return false.
        itemStack.field_77994_a = (int) toOutput.getStackSize();
        return itemStack.field_77994_a == 0;
    }

    // --- long-capable cache persistence -------------------------------------

    @Override
    public NBTTagCompound saveStackToNBT(IAEItemStack aStack) {
        NBTTagCompound tNBT = new NBTTagCompound();
        // The prototype is forced to size 1 and the real count is stored as a long under "size",
        // so counts beyond int range, such as 5,000,000,000, survive.
        ItemStack prototype = aStack.getItemStack();
        prototype.field_77994_a = 1;
        tNBT.func_74782_a("itemStack", GTUtility.saveItem(prototype));
        tNBT.func_74772_a("size", aStack.getStackSize());
        return tNBT;
    }

    /**
     * Migration-tolerant load: reads the current {@code "cache"} format, the
     * {@code "cachedItems"} list, and the legacy single {@code "cachedStack"}. All are normalized
     * into {@code "cache"} and the legacy keys removed before delegating to super.
     */
    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        // Works on a copy, so the caller's compound keeps its legacy keys. 10 is the compound tag
        // type, selecting compound list entries.
        aNBT = (NBTTagCompound) aNBT.func_74737_b();
        NBTTagList newlyListed = aNBT.func_150295_c("cache", 10);
        NBTTagList old = aNBT.func_150295_c("cachedItems", 10);
        for (int i = 0; i < old.func_74745_c(); i++) {
            NBTTagCompound legacyEntry = old.func_150305_b(i);
            // Entries that already hold "itemStack" are in the new shape and are copied across.
            // Others are read as plain item compounds and re-encoded with saveStackToNBT, and any
            // that fail to load are dropped.
            if (legacyEntry.func_74764_b("itemStack")) {
                newlyListed.func_74742_a(legacyEntry.func_74737_b());
            } else {
                ItemStack itemStack = GTUtility.loadItem(legacyEntry);
                if (itemStack != null) {
                    newlyListed.func_74742_a(saveStackToNBT(AEItemStack.create(itemStack)));
                }
            }
        }
        if (aNBT.func_150297_b("cachedStack", 10)) {
            ItemStack itemStack = GTUtility.loadItem(aNBT.func_74775_l("cachedStack"));
            if (itemStack != null) {
                newlyListed.func_74742_a(saveStackToNBT(AEItemStack.create(itemStack)));
            }
        }
        aNBT.func_82580_o("cachedStack");
        aNBT.func_82580_o("cachedItems");
        aNBT.func_74782_a("cache", newlyListed);
        super.loadNBTData(aNBT);
    }

    /** Removes the legacy keys after saving. */
    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        aNBT.func_82580_o("cachedItems");
        aNBT.func_82580_o("cachedStack");
    }

    /** Output transaction backed by a provider batch. */
    public final class Batch implements IOutputBusTransaction {

        /**
         * The provider batch starts when the Batch is created, and inserts build up in it until
         * commit.
         */
        private final CriticalMEOutputProvider.Batch<IAEItemStack> batch = getProvider().beginBatch();

        /** @return amount accepted */
        public long insert(ItemStack itemStack, long amount) {
            if (itemStack == null) {
                return 0;
            }
            return batch.insert(AEItemStack.create(itemStack), amount);
        }

        public IOutputBus getBus() {
            return MTEHatchCriticalOutputBusME.this;
        }

        @Override
        public boolean hasAvailableSpace() {
            return batch.remaining() > 0;
        }

        @Override
        public boolean storePartial(GTUtility.ItemId itemId, ItemStack itemStack, long stackSize,
                long fullStackSize) {
            // Offers the whole current stack size and subtracts the accepted part. For example, 64
            // offered with 40 accepted leaves 24 and returns true, so true means any progress, not
            // full acceptance.
            long received = insert(itemStack, itemStack.field_77994_a);
            itemStack.field_77994_a -= (int) received;
            return received > 0;
        }

        @Override
        public void complete(GTUtility.ItemId itemId) {
            // batches resolve in commit()
        }

        @Override
        public void commit() {
            batch.commit();
        }
    }
}
