// Stand-in for GregTech 5 (host, not served): the stocking ME input hatch, showing 16 configured fluids from the grid.
package gregtech.common.tileentities.machines;

import java.util.ArrayList;
import java.util.List;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.data.IAEFluidStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.util.item.AEFluidStack;
import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.api.recipe.check.CheckRecipeResultRegistry;
import gregtech.api.util.shutdown.ShutDownReasonRegistry;
import gregtech.common.gui.modularui.hatch.MTEHatchInputMEGui;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

/**
 * For each of 16 configured fluids it shows what the grid holds ({@link #slots}); recipes drain
 * the shown fluids in place and {@link #endRecipeProcessing} extracts what they took from the grid.
 */
public class MTEHatchInputME extends MTEHatchInput implements IRecipeProcessingAwareHatch {
    public static final int SLOT_COUNT = 16;

    public final Slot[] slots = new Slot[SLOT_COUNT];
    /**
     * Nothing in this stub acts on this flag beyond choosing the number passed to the superclass
     * (10 or 6) and passing it to new instances, whereas GregTech's advanced stocking hatch can
     * fill its slots from the grid by itself.
     */
    protected final boolean autoPullAvailable;
    protected BaseActionSource requestSource;
    private final AENetworkProxy proxy = new AENetworkProxy();

    /** One configured fluid: the config and what the grid showed of it. */
    public static class Slot {
        public final FluidStack config;
        public FluidStack extracted;
        public int extractedAmount;

        public Slot(FluidStack config) {
            this.config = config;
        }
    }

    public MTEHatchInputME(int id, boolean autoPullAvailable, String name, String regionalName) {
        super(id, name, regionalName, autoPullAvailable ? 10 : 6, new String[] {"Advanced fluid input for Multiblocks"});
        this.autoPullAvailable = autoPullAvailable;
    }

    public MTEHatchInputME(String name, boolean autoPullAvailable, int tier, String[] description,
            ITexture[][][] textures) {
        super(name, tier, description, textures);
        this.autoPullAvailable = autoPullAvailable;
    }

    @Override public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new MTEHatchInputME(mName, autoPullAvailable, mTier, mDescriptionArray, mTextures);
    }

    public AENetworkProxy getProxy() { return proxy; }

    @Override public boolean hasMui2Gui() { return true; }

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        return new MTEHatchInputMEGui(this, slots).build(data, syncManager, uiSettings);
    }

    public FluidStack getSlotConfig(int index) {
        Slot slot = index >= 0 && index < SLOT_COUNT ? slots[index] : null;
        return slot == null ? null : slot.config.copy();
    }

    /** Configures a slot with a fluid (its amount ignored), or clears it with null. */
    public void setSlotConfig(int index, FluidStack config) {
        if (config == null) {
            slots[index] = null;
        } else {
            FluidStack one = config.copy();
            one.amount = 1;
            slots[index] = new Slot(one);
        }
        markDirty();
    }

    private BaseActionSource source() {
        if (requestSource == null) requestSource = new MachineSource((IActionHost) getBaseMetaTileEntity());
        return requestSource;
    }

    /** Shows what the grid holds of the slot's fluid, up to an int. */
    public void updateInformationSlot(int index) throws GridAccessException {
        Slot slot = slots[index];
        if (slot == null) return;
        IAEFluidStack request = AEFluidStack.create(slot.config).setStackSize(Integer.MAX_VALUE);
        IAEFluidStack found = getProxy().getStorage().getFluidInventory().extractItems(request, Actionable.SIMULATE,
                source());
        slot.extracted = found == null ? null : found.getFluidStack();
        slot.extractedAmount = slot.extracted == null ? 0 : slot.extracted.amount;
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
            int left = slot.extracted == null ? 0 : slot.extracted.amount;
            int taken = slot.extractedAmount - left;
            if (taken > 0) {
                try {
                    IAEFluidStack got = getProxy().getStorage().getFluidInventory().extractItems(
                            AEFluidStack.create(slot.config).setStackSize(taken), Actionable.MODULATE, source());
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

    /** The shown fluids of the configured slots. */
    public FluidStack[] getStoredFluids() {
        List<FluidStack> shown = new ArrayList<>();
        for (Slot slot : slots) if (slot != null && slot.extracted != null && slot.extracted.amount > 0) shown.add(slot.extracted);
        return shown.toArray(new FluidStack[0]);
    }

    @Override public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        FluidStack[] stored = getStoredFluids();
        FluidTankInfo[] tanks = new FluidTankInfo[stored.length];
        for (int i = 0; i < stored.length; i++) tanks[i] = new FluidTankInfo(stored[i].copy(), Integer.MAX_VALUE);
        return tanks;
    }

    /** Drains up to {@code amount} of the fluid from the shown stock. */
    public FluidStack drain(ForgeDirection side, FluidStack fluid, int amount, boolean doDrain) {
        if (fluid == null || amount <= 0) return null;
        for (Slot slot : slots) {
            if (slot == null || slot.extracted == null || !slot.extracted.isFluidEqual(fluid)) continue;
            int used = Math.min(amount, slot.extracted.amount);
            if (used <= 0) return null;
            FluidStack drained = slot.extracted.copy();
            drained.amount = used;
            if (doDrain) slot.extracted.amount -= used;
            return drained;
        }
        return null;
    }

    @Override public FluidStack drain(ForgeDirection side, FluidStack fluid, boolean doDrain) {
        return fluid == null ? null : drain(side, fluid, fluid.amount, doDrain);
    }

    /** The grid fills it, not pipes. */
    @Override public int fill(FluidStack fluid, boolean doFill) { return 0; }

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
            if (slots[i] != null) tag.func_74782_a("config" + i, slots[i].config.writeToNBT(new NBTTagCompound()));
        }
    }

    private void readConfig(NBTTagCompound tag) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            FluidStack config = FluidStack.loadFluidStackFromNBT(tag.func_74775_l("config" + i));
            slots[i] = config == null ? null : new Slot(config);
        }
    }

    @Override public NBTTagCompound getCopiedData(EntityPlayer player) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("type", "stockingHatch");
        writeConfig(tag);
        return tag;
    }

    @Override public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound tag) {
        if (tag == null || !"stockingHatch".equals(tag.func_74779_i("type"))) return false;
        readConfig(tag);
        return true;
    }
}
