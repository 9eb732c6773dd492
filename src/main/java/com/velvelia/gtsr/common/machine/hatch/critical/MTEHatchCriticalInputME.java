/*
 * Runs an ME fluid input hatch that keeps a long extraction limit for each slot, next to the
 * inherited int-based slot handling. Other code asks for a LongFluidSource per configured slot.
 * Each source snapshots the slot's fluid prototype and the network fluid inventory, checks both
 * again on every available or extract call, and passes the actual transfer to CriticalMETransfer.
 * The same limits also clamp the inherited paths: the per-slot extracted record, getTankInfo and
 * drain. Limits are saved in the tile's NBT and its copy/paste data, and the GUI shows and edits
 * them using a simulated network stock from longStock.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.util.item.AEFluidStack;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.velvelia.gtsr.common.critical.CriticalEnergyPorts;

import gregtech.api.enums.Textures;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.util.GTSplit;
import gregtech.common.gui.modularui.hatch.MTEHatchInputMEGui;
import gregtech.common.tileentities.machines.MTEHatchInputME;

import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

@IMetaTileEntity.SkipGenerateDescription
public class MTEHatchCriticalInputME extends MTEHatchInputME {

    /**
     * Holds the long limit for each slot. getLongSlotLimit reads only this store, and
     * setLongSlotLimit, NBT load and paste write to it.
     */
    private final CriticalMEInputSettings longSettings = new CriticalMEInputSettings();

    public MTEHatchCriticalInputME(int aID, String aName, String aNameRegional) {
        super(aID, false, aName, aNameRegional);
    }

    public MTEHatchCriticalInputME(String aName, int aTier, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, false, aTier, aDescription, aTextures);
    }

    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        // Builds this class rather than the parent, so new tiles keep the long-limit behaviour.
        return new MTEHatchCriticalInputME(mName, mTier, mDescriptionArray, mTextures);
    }

    // -----------------------------------------------------------------------
    // Long settings
    // -----------------------------------------------------------------------

    public long getLongSlotLimit(int slot) {
        return longSettings.get(slot);
    }

    public void setLongSlotLimit(int slot, long limit) {
        longSettings.set(slot, limit);
        // The guard lets a limit be set while no base tile is attached; the value is stored in
        // longSettings either way.
        if (getBaseMetaTileEntity() != null) {
            getBaseMetaTileEntity().func_70296_d();
        }
    }

    // -----------------------------------------------------------------------
    // Public extension API
    // -----------------------------------------------------------------------

    public CriticalEnergyPorts.LongFluidSource getLongInputSource(int slot) {
        // Returns null when the slot has no configured fluid, the hatch is inactive, or the grid
        // can't be reached.
        final FluidStack prototypeSnapshot = getSlotConfig(slot);
        if (prototypeSnapshot == null || !isLongInputActive()) {
            return null;
        }
        final IMEMonitor<IAEFluidStack> inventorySnapshot;
        try {
            inventorySnapshot = getProxy().getStorage().getFluidInventory();
        } catch (GridAccessException ignored) {
            return null;
        }
        // The source captures the prototype and the fluid monitor once. Each call below checks
        // them again instead of reading them fresh, so after a slot or network change the source
        // reports 0 rather than moving to another fluid or inventory.
        return new CriticalEnergyPorts.LongFluidSource() {

            @Override
            public Object networkIdentity() {
                // Returns the monitor captured at creation, so two sources built on the same fluid
                // inventory return the same object.
                return inventorySnapshot;
            }

            @Override
            public FluidStack prototype() {
                // Returns a copy so callers can't alter the snapshot that current() compares
                // against.
                return prototypeSnapshot.copy();
            }

            // The source stays valid only while the slot config, activity and fluid inventory are unchanged
            private boolean current() throws GridAccessException {
                FluidStack liveConfig = getSlotConfig(slot);
                return liveConfig != null && prototypeSnapshot.isFluidEqual(liveConfig)
                        && isLongInputActive()
                        && getProxy().getStorage().getFluidInventory() == inventorySnapshot;
            }

            @Override
            public long available() {
                try {
                    if (!current()) {
                        return 0L;
                    }
                    // The request is sized to the slot limit, which is the amount asked of the
                    // network.
                    IAEFluidStack request = AEFluidStack.create(prototypeSnapshot);
                    request.setStackSize(getLongSlotLimit(slot));
                    return CriticalMETransfer.available(
                        getProxy().getEnergy(),
                        inventorySnapshot,
                        request,
                        longRequestSource());
                } catch (GridAccessException ignored) {
                    return 0L;
                }
            }

            @Override
            public long extract(long amount, boolean commit) {
                // Amounts above the limit are refused outright, not trimmed. With a limit of 1000,
                // extract(1500, ...) returns 0 while extract(1000, ...) is passed on. Zero and
                // negative amounts also return 0.
                if (amount <= 0L || amount > getLongSlotLimit(slot)) {
                    return 0L;
                }
                try {
                    if (!current()) {
                        return 0L;
                    }
                    IAEFluidStack request = AEFluidStack.create(prototypeSnapshot);
                    request.setStackSize(amount);
                    return CriticalMETransfer.extract(
                        getProxy().getEnergy(),
                        inventorySnapshot,
                        request,
                        longRequestSource(),
                        commit);
                } catch (GridAccessException ignored) {
                    return 0L;
                }
            }
        };
    }

    // -----------------------------------------------------------------------
    // Gate helpers
    // -----------------------------------------------------------------------

    private boolean isLongInputActive() {
        // Active only when the tile is valid, a base tile exists, both the base tile's and this
        // hatch's work flags allow work, and the ME proxy is active. The null check runs before
        // the base tile is used.
        return isValid() && getBaseMetaTileEntity() != null
                && getBaseMetaTileEntity().isAllowedToWork() && isAllowedToWork()
                && getProxy().isActive();
    }

    private BaseActionSource longRequestSource() {
        // Created on first use and kept in the inherited requestSource field, so every long
        // request shares one source. The cast requires the base tile to be an IActionHost.
        if (requestSource == null) {
            requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        }
        return requestSource;
    }

    // -----------------------------------------------------------------------
    // Internal data-phase clamp
    // -----------------------------------------------------------------------

    @Override
    public void updateInformationSlot(int slot) throws GridAccessException {
        // The parent fills the slot record first, then the record is trimmed to the long limit.
        super.updateInformationSlot(slot);
        MTEHatchInputME.Slot record = slots[slot];
        if (record != null && record.extracted != null) {
            // The limit is narrowed to int because the record holds an int amount. A limit of
            // 5,000,000,000 becomes 2,147,483,647, and with a limit of 1000 an extracted 3000
            // becomes 1000. extractedAmount is kept equal to the clamped value.
            int clamp = (int) Math.min(Integer.MAX_VALUE, getLongSlotLimit(slot));
            record.extracted.amount = Math.min(record.extracted.amount, clamp);
            record.extractedAmount = record.extracted.amount;
        }
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // Long settings are written into the same compound after the parent's data, and load reads
        // them back in the same order.
        longSettings.save(aNBT);
    }

    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        longSettings.load(aNBT);
    }

    @Override
    public NBTTagCompound getCopiedData(EntityPlayer aPlayer) {
        NBTTagCompound nbt = super.getCopiedData(aPlayer);
        longSettings.save(nbt);
        return nbt;
    }

    @Override
    public boolean pasteCopiedData(EntityPlayer aPlayer, NBTTagCompound aNBT) {
        // Limits are applied only after the parent accepts the pasted data; a rejected paste
        // leaves the current limits untouched.
        if (!super.pasteCopiedData(aPlayer, aNBT)) {
            return false;
        }
        longSettings.load(aNBT);
        getBaseMetaTileEntity().func_70296_d();
        return true;
    }

    // -----------------------------------------------------------------------
    // Texture & description
    // -----------------------------------------------------------------------

    public ITexture[] getTexture(IGregTechTileEntity aBaseMetaTileEntity, ForgeDirection side,
            ForgeDirection aFacing, int colorIndex, boolean aActive, boolean aRedstone) {
        // Uses casing row 9 with colorIndex offset by one, so colorIndex -1 picks entry 0. Only
        // the facing side gets the active or inactive overlay.
        ITexture base = Textures.BlockIcons.MACHINE_CASINGS[9][colorIndex + 1];
        return side == aFacing ? (aActive ? getTexturesActive(base) : getTexturesInactive(base))
            : new ITexture[] { base };
    }

    private long longStock(int slot) {
        // The client side, an inactive hatch, an unconfigured slot or a zero limit all report 0
        // without querying the network.
        if (!getBaseMetaTileEntity().isServerSide() || !isLongInputActive()) {
            return 0L;
        }
        FluidStack prototype = getSlotConfig(slot);
        long limit = getLongSlotLimit(slot);
        if (prototype == null || limit == 0L) {
            return 0L;
        }
        try {
            IAEFluidStack request = AEFluidStack.create(prototype);
            request.setStackSize(limit);
            // A SIMULATE extraction of up to the limit reads stock without removing anything. With
            // a limit of 1000, 400 mB available gives 400, and 4000 mB available is capped at
            // 1000.
            IAEFluidStack extracted = getProxy().getStorage().getFluidInventory()
                .extractItems(request, Actionable.SIMULATE, longRequestSource());
            return extracted == null ? 0L : Math.min(limit, extracted.getStackSize());
        } catch (GridAccessException ignored) {
            return 0L;
        }
    }

    @Override
    public String[] getDescription() {
        String[] vanilla = super.getDescription();
        // The hatch's own localized lines are appended after the inherited description lines.
        String[] own = GTSplit.splitLocalized("gtsr.critical.me.input.desc");
        String[] entire = Arrays.copyOf(vanilla, vanilla.length + own.length);
        System.arraycopy(own, 0, entire, vanilla.length, own.length);
        return entire;
    }

    // -----------------------------------------------------------------------
    // GUI
    // -----------------------------------------------------------------------

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        // Extends the inherited hatch GUI: the content section gains a fluid display and a limit
        // control, both reading longStock per slot, and edits go back through setLongSlotLimit.
        return new MTEHatchInputMEGui(this, slots) {

            @Override
            protected ParentWidget<?> createContentSection(ModularPanel panel,
                    PanelSyncManager syncEngine) {
                ParentWidget<?> content = super.createContentSection(panel, syncEngine);
                CriticalMEInputDisplay.fluids(
                    content,
                    syncEngine,
                    MTEHatchCriticalInputME.this::getSlotConfig,
                    slot -> longStock(slot));
                return longSettings.addControl(
                    content,
                    panel,
                    syncEngine,
                    slot -> longStock(slot),
                    MTEHatchCriticalInputME.this::setLongSlotLimit);
            }
        }.build(data, syncManager, uiSettings);
    }

    // -----------------------------------------------------------------------
    // Tank info / drain
    // -----------------------------------------------------------------------

    @Override
    public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        FluidTankInfo[] tanks = super.getTankInfo(side);
        for (FluidTankInfo tank : tanks) {
            if (tank.fluid != null) {
                long limit = 0;
                // Scans the 16 configuration slots. When one fluid is configured in several slots
                // the largest limit wins, so limits 500 and 2000 give 2000.
                for (int index = 0; index < 16; index++) {
                    FluidStack prototype = getSlotConfig(index);
                    if (prototype != null && prototype.isFluidEqual(tank.fluid)) {
                        limit = Math.max(limit, getLongSlotLimit(index));
                    }
                }
                // A fluid that matches no configured slot keeps limit 0, so its reported amount
                // becomes 0. Taking the min with the existing int amount keeps the cast in range.
                tank.fluid.amount = (int) Math.min(tank.fluid.amount, limit);
            }
        }
        return tanks;
    }

    @Override
    public FluidStack drain(ForgeDirection side, FluidStack fluid, int draining, boolean commit) {
        long limit = 0;
        // Uses the same largest-limit rule as getTankInfo. Draining 1000 against a limit of 300
        // forwards 300, and an unconfigured fluid forwards 0.
        for (int index = 0; index < 16; index++) {
            FluidStack prototype = getSlotConfig(index);
            if (prototype != null && prototype.isFluidEqual(fluid)) {
                limit = Math.max(limit, getLongSlotLimit(index));
            }
        }
        return super.drain(side, fluid, (int) Math.min(draining, limit), commit);
    }

}
