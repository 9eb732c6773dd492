/*
 * Runs an ME fluid output hatch backed by a CriticalMEOutputProvider that counts fluid in long
 * amounts. The constructors install that provider through an accessor cast, and getProvider
 * narrows the inherited one back to it. Fluid arrives either through fill, which stores or
 * simulates directly, or through Batch, returned by createTransaction, which stages inserts in one
 * provider batch until commit. Cached fluids are saved as an amount-one prototype plus a long
 * size, and the older "cachedFluids" list is merged into "cache" on load.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.storage.data.IAEFluidStack;
import appeng.util.item.AEFluidStack;

import com.velvelia.gtsr.mixin.CriticalMEOutputProviderAccess;

import gregtech.api.enums.Textures;
import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.interfaces.IOutputHatchTransaction;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.util.GTSplit;
import gregtech.api.util.GTUtility;
import gregtech.common.tileentities.machines.outputme.MTEHatchOutputME;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

@IMetaTileEntity.SkipGenerateDescription
public class MTEHatchCriticalOutputME extends MTEHatchOutputME {

    public MTEHatchCriticalOutputME(int aID, String aName, String aNameRegional) {
        super(aID, aName, aNameRegional);
        installProvider();
    }

    public MTEHatchCriticalOutputME(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aDescription, aTextures);
        // Called last in both constructors, so the provider exists before getProvider casts it.
        installProvider();
    }

    /** Replaces the inherited provider with the long-capable one. */
    private void installProvider() {
        ((CriticalMEOutputProviderAccess) this)
                .gtsr$setCriticalProvider(new CriticalMEOutputProvider<>(this));
    }

    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new MTEHatchCriticalOutputME(mName, mTier, mDescriptionArray, mTextures);
    }

    /** Description text is localized from a lang key. */
    public String[] getDescription() {
        return GTSplit.splitLocalized("gtsr.critical.me.output_hatch.desc");
    }

    public ITexture[] getTexture(IGregTechTileEntity aBaseMetaTileEntity, ForgeDirection side,
            ForgeDirection aFacing, int colorIndex, boolean aActive, boolean aRedstone) {
        ITexture base = Textures.BlockIcons.MACHINE_CASINGS[9][colorIndex + 1];
        return side == aFacing ? (aActive ? getTexturesActive(base) : getTexturesInactive(base))
                : new ITexture[] { base };
    }

    @Override
    public CriticalMEOutputProvider<IAEFluidStack> getProvider() {
        // The cast holds because installProvider set this provider type at construction.
        return (CriticalMEOutputProvider<IAEFluidStack>) super.getProvider();
    }

    /** Free {@code long} space reported by the provider. */
    public long getRemainingCapacity() {
        return getProvider().getPhysicalSpace();
    }

    public Batch beginLongOutput() {
        return new Batch();
    }

    public IOutputHatchTransaction createTransaction() {
        return beginLongOutput();
    }

    public int fill(FluidStack fluidStack, boolean doFill) {
        // Null and non-positive amounts are rejected before the provider is asked.
        if (fluidStack == null || fluidStack.amount <= 0) {
            return 0;
        }
        IAEFluidStack toOutput = AEFluidStack.create(fluidStack);
        // A doFill of false becomes a simulated store. The return value is the accepted amount, so
        // 1000 mB with 200 left in toOutput returns 800.
        getProvider().storePartial(toOutput, !doFill);
        return fluidStack.amount - (int) toOutput.getStackSize();
    }

    // --- long-capable cache persistence -------------------------------------

    @Override
    public NBTTagCompound saveStackToNBT(IAEFluidStack aStack) {
        NBTTagCompound tNBT = new NBTTagCompound();
        FluidStack prototype = aStack.getFluidStack();
        // The real amount is kept as a long "size" next to an amount-1 prototype, so totals above
        // int range are preserved.
        prototype.amount = 1;
        tNBT.func_74782_a("fluidStack", prototype.writeToNBT(new NBTTagCompound()));
        tNBT.func_74772_a("size", aStack.getStackSize());
        return tNBT;
    }

    /**
     * Migration-tolerant load: reads the current {@code "cache"} format and the
     * {@code "cachedFluids"} list, normalizing both into {@code "cache"} and removing the
     * legacy key before delegating to super.
     */
    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        // Works on a copy so the caller's compound is left as it was. Legacy entries are appended
        // unchanged after any existing "cache" entries.
        aNBT = (NBTTagCompound) aNBT.func_74737_b();
        NBTTagList newlyListed = aNBT.func_150295_c("cache", 10);
        NBTTagList old = aNBT.func_150295_c("cachedFluids", 10);
        for (int i = 0; i < old.func_74745_c(); i++) {
            NBTTagCompound legacyEntry = old.func_150305_b(i);
            newlyListed.func_74742_a(legacyEntry.func_74737_b());
        }
        aNBT.func_82580_o("cachedFluids");
        aNBT.func_74782_a("cache", newlyListed);
        super.loadNBTData(aNBT);
    }

    /** Removes the legacy key after saving. */
    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        aNBT.func_82580_o("cachedFluids");
    }

    /** Output transaction backed by a provider batch. */
    public final class Batch implements IOutputHatchTransaction {

        /**
         * Started when the Batch is created; inserts build up in it until commit.
         */
        private final CriticalMEOutputProvider.Batch<IAEFluidStack> batch = getProvider().beginBatch();

        /** @return amount accepted */
        public long insert(FluidStack fluidStack, long amount) {
            if (fluidStack == null) {
                return 0;
            }
            return batch.insert(AEFluidStack.create(fluidStack), amount);
        }

        public IOutputHatch getHatch() {
            return MTEHatchCriticalOutputME.this;
        }

        @Override
        public boolean hasAvailableSpace() {
            // Space means the batch still reports more than zero remaining.
            return batch.remaining() > 0;
        }

        @Override
        public boolean storePartial(GTUtility.FluidId fluidId, FluidStack fluidStack, long stackSize,
                long fullStackSize) {
            // Offers the full current amount and subtracts what was accepted. For example, 1000 mB
            // with 600 accepted leaves 400 and returns true.
            long received = insert(fluidStack, fluidStack.amount);
            fluidStack.amount -= (int) received;
            return received > 0;
        }

        @Override
        public void complete(GTUtility.FluidId fluidId) {
            // batches resolve in commit()
        }

        @Override
        public void commit() {
            batch.commit();
        }
    }
}
