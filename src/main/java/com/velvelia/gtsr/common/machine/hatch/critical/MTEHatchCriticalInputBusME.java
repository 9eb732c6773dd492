/*
 * Extends the ME input bus with a long-sized limit for each slot, held in CriticalMEInputSettings
 * and saved through both NBT and copy/paste. getLongInputSource wraps one slot as a long item
 * source. That source re-checks the slot's config, the bus's working state and the network
 * identity on every call, and moves items through CriticalMETransfer so power is charged. The long
 * limit also caps the normal slot display, and the UI adds a stock display and a limit control fed
 * by longStock.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.GridAccessException;
import appeng.util.item.AEItemStack;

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
import gregtech.common.gui.modularui.hatch.MTEHatchInputBusMEGui;
import gregtech.common.tileentities.machines.MTEHatchInputBusME;

import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * ME input bus that additionally offers long-sized item sources with per-slot long limits.
 */
@IMetaTileEntity.SkipGenerateDescription
public class MTEHatchCriticalInputBusME extends MTEHatchInputBusME {

    private final CriticalMEInputSettings longSettings = new CriticalMEInputSettings();

    public MTEHatchCriticalInputBusME(int id, String name, String regionalName) {
        super(id, false, name, regionalName);
    }

    public MTEHatchCriticalInputBusME(String name, int tier, String[] description, ITexture[][][] textures) {
        super(name, false, tier, description, textures);
    }

    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity t) {
        return new MTEHatchCriticalInputBusME(this.mName, this.mTier, this.mDescriptionArray, this.mTextures);
    }

    public long getLongSlotLimit(int index) { return longSettings.get(index); }

    public void setLongSlotLimit(int index, long value) {
        longSettings.set(index, value);
        // func_70296_d marks the tile entity dirty so the changed limit is saved.
        if (getBaseMetaTileEntity() != null) getBaseMetaTileEntity().func_70296_d();
    }

    /** Source bound to the current slot config and network; it yields nothing once either changes. */
    public CriticalEnergyPorts.LongItemSource getLongInputSource(int index) {
        final ItemStack prototype = getSlotConfig(index);
        // Returns null when the slot has no config, the bus cannot work, or the grid is
        // unreachable. The sources it does hand out keep the config and inventory seen at this
        // moment.
        if (prototype == null || !isLongInputActive()) return null;
        final IMEMonitor<IAEItemStack> inventory;
        try {
            inventory = getProxy().getStorage().getItemInventory();
        } catch (GridAccessException ignored) {
            return null;
        }
        return new CriticalEnergyPorts.LongItemSource() {
            @Override public Object networkIdentity() { return inventory; }

            // Hands out a copy, so the caller cannot alter the prototype that current() compares
            // against.
            @Override public ItemStack prototype() { return prototype.func_77946_l(); }

            private boolean current() throws GridAccessException {
                final ItemStack now = getSlotConfig(index);
                // The slot must still hold the same item, damage and NBT tags, the bus must still
                // be active, and the grid must return the same inventory instance; any difference
                // makes the source report and move nothing.
                return now != null && prototype.func_77973_b() == now.func_77973_b()
                    && prototype.func_77960_j() == now.func_77960_j() && ItemStack.func_77970_a(prototype, now)
                    && isLongInputActive() && getProxy().getStorage().getItemInventory() == inventory;
            }

            @Override public long available() {
                try {
                    if (!current()) return 0L;
                    final IAEItemStack request = AEItemStack.create(prototype);
                    // Asks for up to the slot limit, so the reported availability never exceeds
                    // it.
                    request.setStackSize(getLongSlotLimit(index));
                    return CriticalMETransfer.available(getProxy().getEnergy(), inventory, request, longRequestSource());
                } catch (GridAccessException ignored) { return 0L; }
            }

            @Override public long extract(long amount, boolean commit) {
                // Requests above the slot limit are refused outright rather than clamped.
                if (amount <= 0L || amount > getLongSlotLimit(index)) return 0L;
                try {
                    if (!current()) return 0L;
                    final IAEItemStack request = AEItemStack.create(prototype);
                    request.setStackSize(amount);
                    return CriticalMETransfer.extract(getProxy().getEnergy(), inventory, request,
                        longRequestSource(), commit);
                } catch (GridAccessException ignored) { return 0L; }
            }
        };
    }

    private boolean isLongInputActive() {
        return isValid() && getBaseMetaTileEntity() != null && getBaseMetaTileEntity().isAllowedToWork()
            && isAllowedToWork() && getProxy().isActive();
    }

    private BaseActionSource longRequestSource() {
        // Created lazily and stored in the inherited requestSource field; the cast requires the
        // base tile entity to be an IActionHost.
        if (requestSource == null) requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        return requestSource;
    }

    @Override
    public void updateInformationSlot(int index) throws GridAccessException {
        super.updateInformationSlot(index);
        final Slot slot = slots[index];
        if (slot != null && slot.extracted != null) {
            // The long limit is clamped to int range, then caps the inherited display; e.g. limit
            // 5 with 64 extracted shows 5, and limit 0 shows 0.
            final int visible = (int) Math.min(Integer.MAX_VALUE, getLongSlotLimit(index));
            slot.extracted.field_77994_a = Math.min(slot.extracted.field_77994_a, visible);
            slot.extractedAmount = slot.extracted.field_77994_a;
        }
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) { super.saveNBTData(tag); longSettings.save(tag); }

    @Override
    public void loadNBTData(NBTTagCompound tag) { super.loadNBTData(tag); longSettings.load(tag); }

    @Override
    public NBTTagCompound getCopiedData(EntityPlayer player) {
        final NBTTagCompound tag = super.getCopiedData(player);
        longSettings.save(tag);
        return tag;
    }

    @Override
    public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound tag) {
        // Long limits are applied only when the base paste succeeds, and the tile is then marked
        // dirty so they are saved.
        if (!super.pasteCopiedData(player, tag)) return false;
        longSettings.load(tag);
        getBaseMetaTileEntity().func_70296_d();
        return true;
    }

    public ITexture[] getTexture(IGregTechTileEntity baseMetaTileEntity, ForgeDirection sideDirection,
                                 ForgeDirection facingDirection, int colorIndex, boolean active, boolean redstoneLevel) {
        final ITexture base = Textures.BlockIcons.MACHINE_CASINGS[9][colorIndex + 1];
        // Only the facing side carries the active or inactive overlay; every other side shows the
        // plain casing.
        return sideDirection == facingDirection ? active ? getTexturesActive(base) : getTexturesInactive(base)
            : new ITexture[] { base };
    }

    /**
     * Simulated stock of the configured item up to the slot limit, without any power check; it is
     * 0 on the client, when inactive, or when no item or limit is set.
     */
    private long longStock(int index) {
        if (!getBaseMetaTileEntity().isServerSide() || !isLongInputActive()) return 0L;
        final ItemStack config = getSlotConfig(index);
        final long limit = getLongSlotLimit(index);
        if (config == null || limit == 0L) return 0L;
        try {
            final IAEItemStack request = AEItemStack.create(config);
            request.setStackSize(limit);
            final IAEItemStack stored = getProxy().getStorage().getItemInventory()
                .extractItems(request, Actionable.SIMULATE, longRequestSource());
            return stored == null ? 0L : Math.min(limit, stored.getStackSize());
        } catch (GridAccessException ignored) { return 0L; }
    }

    @Override
    public String[] getDescription() {
        final String[] original = super.getDescription();
        final String[] extra = GTSplit.splitLocalized("gtsr.critical.me.input.desc");
        // The localized critical-input lines are appended after the inherited description lines.
        final String[] result = Arrays.copyOf(original, original.length + extra.length);
        System.arraycopy(extra, 0, result, original.length, extra.length);
        return result;
    }

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings settings) {
        return new MTEHatchInputBusMEGui(this, this.slots) {
            @Override
            protected ParentWidget<?> createContentSection(ModularPanel panel, PanelSyncManager manager) {
                final ParentWidget<?> content = super.createContentSection(panel, manager);
                // Adds the long stock readout, then the long limit control, to the inherited
                // content section; both read stock through longStock, and the control writes
                // changes back through setLongSlotLimit.
                CriticalMEInputDisplay.items(content, manager, MTEHatchCriticalInputBusME.this::getSlotConfig,
                    MTEHatchCriticalInputBusME.this::longStock);
                return MTEHatchCriticalInputBusME.this.longSettings.addControl(content, panel, manager,
                    MTEHatchCriticalInputBusME.this::longStock, MTEHatchCriticalInputBusME.this::setLongSlotLimit);
            }
        }.build(data, syncManager, settings);
    }
}
