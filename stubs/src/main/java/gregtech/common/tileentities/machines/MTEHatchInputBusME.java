// Stand-in for GregTech 5 (host, not served): the stocking ME input bus, showing 16 configured items from the grid.
package gregtech.common.tileentities.machines;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.util.item.AEItemStack;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.gui.modularui.hatch.MTEHatchInputBusMEGui;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Slots 0-15 show, for each configured item, what the grid holds of it ({@link #slots}); a recipe
 * takes from those shown stacks in place, and {@link #endRecipeProcessing} extracts the taken
 * amounts from the grid. Slot {@link #getCircuitSlot()} holds a circuit, {@link #getManualSlot()}
 * a hand-placed item.
 */
public class MTEHatchInputBusME extends MTEHatchInputBus implements IRecipeProcessingAwareHatch {
    public static final int SLOT_COUNT = 16;

    public final Slot[] slots = new Slot[SLOT_COUNT];
    /**
     * Only stored and passed to new instances here; this stub has no auto-pull mode, while in
     * GregTech an auto-pull bus fills its configs itself from the items the grid holds most of.
     */
    protected final boolean autoPullAvailable;
    protected BaseActionSource requestSource;
    private final AENetworkProxy proxy = new AENetworkProxy();

    /** One configured item: the config and what the grid showed of it. */
    public static class Slot {
        public final ItemStack config;
        public ItemStack extracted;
        public int extractedAmount;

        public Slot(ItemStack config) {
            this.config = config;
        }
    }

    public MTEHatchInputBusME(int id, boolean autoPullAvailable, String name, String regionalName) {
        super(id, name, regionalName, autoPullAvailable ? 6 : 3, SLOT_COUNT * 2 + 2);
        this.autoPullAvailable = autoPullAvailable;
    }

    public MTEHatchInputBusME(String name, boolean autoPullAvailable, int tier, String[] description,
            ITexture[][][] textures) {
        super(name, tier, SLOT_COUNT * 2 + 2, description, textures);
        this.autoPullAvailable = autoPullAvailable;
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInputBusME(mName, autoPullAvailable, mTier, mDescriptionArray, mTextures);
    }

    public AENetworkProxy getProxy() { return proxy; }

    @Override public boolean hasMui2Gui() { return true; }

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        return new MTEHatchInputBusMEGui(this, slots).build(data, syncManager, uiSettings);
    }

    @Override public int getCircuitSlot() { return SLOT_COUNT * 2; }

    public int getManualSlot() { return SLOT_COUNT * 2 + 1; }

    public ItemStack getSlotConfig(int index) {
        Slot slot = index >= 0 && index < SLOT_COUNT ? slots[index] : null;
        return slot == null ? null : slot.config.func_77946_l();
    }

    /** Configures a slot with an item (its size ignored), or clears it with null. */
    public void setSlotConfig(int index, ItemStack config) {
        if (config == null) {
            slots[index] = null;
        } else {
            ItemStack one = config.func_77946_l();
            one.field_77994_a = 1;
            slots[index] = new Slot(one);
        }
        markDirty();
    }

    private BaseActionSource source() {
        if (requestSource == null) requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        return requestSource;
    }

    /** Shows what the grid holds of the slot's item, up to an int. */
    public void updateInformationSlot(int index) throws GridAccessException {
        Slot slot = slots[index];
        if (slot == null) return;
        IAEItemStack request = AEItemStack.create(slot.config).setStackSize(Integer.MAX_VALUE);
        IAEItemStack found = getProxy().getStorage().getItemInventory().extractItems(request, Actionable.SIMULATE,
                source());
        slot.extracted = found == null ? null : found.getItemStack();
        slot.extractedAmount = slot.extracted == null ? 0 : slot.extracted.field_77994_a;
    }

    @Override public void startRecipeProcessing() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            try {
                updateInformationSlot(i);
            } catch (GridAccessException e) {
                if (slots[i] != null) {
                    slots[i].extracted = null;
                    slots[i].extractedAmount = 0;
                }
            }
        }
    }

    @Override public CheckRecipeResult endRecipeProcessing(MTEMultiBlockBase controller) {
        CheckRecipeResult result = CheckRecipeResultRegistry.SUCCESSFUL;
        for (Slot slot : slots) {
            if (slot == null) continue;
            int left = slot.extracted == null ? 0 : slot.extracted.field_77994_a;
            int taken = slot.extractedAmount - left;
            if (taken > 0) {
                try {
                    // Unlike GregTech, this stub draws no AE power from the grid for the items it
                    // extracts.
                    IAEItemStack got = getProxy().getStorage().getItemInventory().extractItems(
                            AEItemStack.create(slot.config).setStackSize(taken), Actionable.MODULATE, source());
                    if (got == null || got.getStackSize() < taken) {
                        controller.stopMachine(ShutDownReasonRegistry.CRITICAL_NONE);
                        result = CheckRecipeResultRegistry.INTERNAL_ERROR;
                    }
                } catch (GridAccessException e) {
                    controller.stopMachine(ShutDownReasonRegistry.CRITICAL_NONE);
                    result = CheckRecipeResultRegistry.INTERNAL_ERROR;
                }
            }
            slot.extractedAmount = left;
        }
        return result;
    }

    /** The shown stocks of the configured slots. */
    public ItemStack[] getItemsForHoloGlasses() {
        ItemStack[] shown = new ItemStack[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) shown[i] = slots[i] == null ? null : slots[i].extracted;
        return shown;
    }

    @Override public ItemStack func_70301_a(int index) {
        if (index >= 0 && index < SLOT_COUNT) return slots[index] == null ? null : slots[index].extracted;
        return super.func_70301_a(index);
    }

    @Override public ItemStack func_70298_a(int index, int amount) {
        if (index >= 0 && index < SLOT_COUNT) {
            ItemStack shown = func_70301_a(index);
            if (shown == null || amount <= 0) return null;
            int taken = Math.min(amount, shown.field_77994_a);
            ItemStack result = shown.func_77946_l();
            result.field_77994_a = taken;
            shown.field_77994_a -= taken;
            return result;
        }
        return super.func_70298_a(index, amount);
    }

    /** ME stock is not sorted or merged. */
    @Override public void updateSlots() {}

    @Override public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        writeConfig(tag);
    }

    @Override public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        readConfig(tag);
    }

    private void writeConfig(NBTTagCompound tag) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] != null) tag.func_74782_a("config" + i, slots[i].config.func_77955_b(new NBTTagCompound()));
        }
    }

    private void readConfig(NBTTagCompound tag) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack config = tag.func_74764_b("config" + i) ? ItemStack.func_77949_a(tag.func_74775_l("config" + i)) : null;
            slots[i] = config == null ? null : new Slot(config);
        }
    }

    /**
     * Only the 16 configs are copied here; GregTech's stocking bus also copies its other settings,
     * such as whether auto-pull is on.
     */
    @Override public NBTTagCompound getCopiedData(EntityPlayer player) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("type", "stockingBus");
        writeConfig(tag);
        return tag;
    }

    @Override public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound tag) {
        if (tag == null || !"stockingBus".equals(tag.func_74779_i("type"))) return false;
        readConfig(tag);
        return true;
    }
}
