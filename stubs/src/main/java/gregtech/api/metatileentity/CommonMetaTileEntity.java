// Stand-in for GregTech 5 (host, not served): the common part of every meta tile entity: registry, inventory, NBT, ticks.
package gregtech.api.metatileentity;

import java.util.Locale;

import com.cleanroommc.modularui.factory.GuiFactories;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.GTLanguageManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public abstract class CommonMetaTileEntity implements IMetaTileEntity {
    public final String mName;
    public final ItemStack[] mInventory;
    /** ModularUI2's handler over {@link #mInventory}, the slots screens show. */
    public final ItemStackHandler inventoryHandler;
    private IGregTechTileEntity baseMetaTileEntity;

    /**
     * The registering constructor: the prototype goes into {@link GregTechAPI#METATILEENTITIES}
     * at its id and gets a tile of its own carrying the id, so its stack form names the id; the
     * regional name is the machine's English name.
     */
    public CommonMetaTileEntity(int id, String basicName, String regionalName, int inventorySlots) {
        // In this stub, only the id range and occupancy are checked. GT's constructor also refuses
        // to register a machine outside GregTech's load phase.
        if (id <= 0 || id >= GregTechAPI.METATILEENTITIES.length) {
            throw new IllegalArgumentException("MetaMachine id out of range: " + id);
        }
        if (GregTechAPI.METATILEENTITIES[id] != null) {
            throw new IllegalArgumentException("MetaMachine-Slot Nr. " + id + " is already occupied!");
        }
        mName = basicName.replace(" ", "_").toLowerCase(Locale.ENGLISH);
        mInventory = new ItemStack[inventorySlots];
        inventoryHandler = new ItemStackHandler(mInventory);
        GTLanguageManager.addStringLocalization(getLocalNameKey(), regionalName);
        GregTechAPI.METATILEENTITIES[id] = this;
        BaseMetaTileEntity prototypeTile = new BaseMetaTileEntity();
        prototypeTile.setMetaTileID((short) id);
        prototypeTile.setMetaTileEntity(this);
        baseMetaTileEntity = prototypeTile;
    }

    /** The constructor {@link #newMetaEntity} uses for the machine a placed tile holds. */
    public CommonMetaTileEntity(String name, int inventorySlots) {
        mName = name;
        mInventory = new ItemStack[inventorySlots];
        inventoryHandler = new ItemStackHandler(mInventory);
    }

    @Override public IGregTechTileEntity getBaseMetaTileEntity() { return baseMetaTileEntity; }

    @Override public void setBaseMetaTileEntity(IGregTechTileEntity tile) {
        if (baseMetaTileEntity != null && tile == null) {
            baseMetaTileEntity.setMetaTileEntity(null);
        }
        baseMetaTileEntity = tile;
    }

    /** A machine item: the machine block's item with the id as damage. */
    @Override public ItemStack getStackForm(long amount) {
        return new ItemStack(GregTechAPI.sBlockMachines, (int) amount, getBaseMetaTileEntity().getMetaTileID());
    }

    @Override public String getMetaName() { return mName; }

    /** The machine's shown name: the lang entry "gt.blockmachines.NAME.name" (the key when absent). */
    public String getLocalName() { return net.minecraft.util.StatCollector.func_74838_a(getLocalNameKey()); }

    @Override public String getLocalNameKey() { return "gt.blockmachines." + mName + ".name"; }

    /** Whether the machine's screen is a ModularUI2 panel built by {@link #buildUI}. */
    public boolean hasMui2Gui() { return false; }

    /** The machine's ModularUI2 panel, for machines that have one. */
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        throw new UnsupportedOperationException(mName + " has no ModularUI2 screen");
    }

    @Override public byte getTileEntityBaseType() { return 0; }

    /** Live while its tile holds it and the tile is not dead. */
    @Override public boolean isValid() {
        return baseMetaTileEntity != null && baseMetaTileEntity.getMetaTileEntity() == this
                && !baseMetaTileEntity.isDead();
    }

    @Override public World getWorld() { return baseMetaTileEntity == null ? null : baseMetaTileEntity.getWorld(); }

    @Override public void saveNBTData(NBTTagCompound tag) {}

    @Override public void loadNBTData(NBTTagCompound tag) {}

    @Override public void setItemNBT(NBTTagCompound tag) {}

    @Override public void onFirstTick(IGregTechTileEntity tile) {}

    @Override public void onPreTick(IGregTechTileEntity tile, long tick) {}

    @Override public void onPostTick(IGregTechTileEntity tile, long tick) {}

    @Override public void onRemoval() {}

    @Override public void onUnload() {}

    @Override public void inValidate() {}

    @Override public void onFacingChange() {}

    /** GT's default: a machine with a ModularUI2 screen opens it for the player (from the server). */
    @Override
    public boolean onRightclick(IGregTechTileEntity tile, EntityPlayer player, ForgeDirection side, float x, float y, float z) {
        if (!hasMui2Gui()) return false;
        if (tile.isServerSide()) GuiFactories.tileEntity().open(player, (BaseMetaTileEntity) tile);
        return true;
    }

    @Override public void onMachineBlockUpdate() {}

    @Override public long maxEUStore() { return 0L; }

    @Override public long maxEUInput() { return 0L; }

    @Override public long maxEUOutput() { return 0L; }

    @Override public long maxAmperesIn() { return 1L; }

    @Override public long maxAmperesOut() { return 1L; }

    @Override public boolean isEnetInput() { return false; }

    @Override public boolean isEnetOutput() { return false; }

    @Override public boolean isInputFacing(ForgeDirection side) { return false; }

    @Override public boolean isOutputFacing(ForgeDirection side) { return false; }

    @Override public boolean isFacingValid(ForgeDirection facing) { return false; }

    @Override public boolean isAccessAllowed(EntityPlayer player) { return true; }

    @Override public String[] getDescription() { return new String[0]; }

    @Override public String[] getInfoData() { return new String[0]; }

    public NBTTagCompound getCopiedData(EntityPlayer player) { return null; }

    public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound tag) { return false; }

    public float getExplosionResistance(ForgeDirection side) { return 10.0F; }

    public int getLightOpacity() { return 0; }

    public boolean isAllowedToWork() { return baseMetaTileEntity != null && baseMetaTileEntity.isAllowedToWork(); }

    public void onEnableWorking() {}

    public void onDisableWorking() {}

    public void markDirty() {
        if (baseMetaTileEntity != null) baseMetaTileEntity.func_70296_d();
    }

    public boolean isItemValidForSlot(int slot, ItemStack stack) { return true; }

    // IInventory over mInventory, as GT's tile hands every slot call to its machine.

    @Override public int func_70302_i_() { return mInventory.length; }

    @Override public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < mInventory.length ? mInventory[slot] : null;
    }

    @Override public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = func_70301_a(slot);
        if (stack == null || amount <= 0) return null;
        if (stack.field_77994_a <= amount) {
            mInventory[slot] = null;
            return stack;
        }
        ItemStack taken = stack.func_77946_l();
        taken.field_77994_a = amount;
        stack.field_77994_a -= amount;
        return taken;
    }

    @Override public ItemStack func_70304_b(int slot) { return null; }

    @Override public void func_70299_a(int slot, ItemStack stack) {
        if (slot >= 0 && slot < mInventory.length) mInventory[slot] = stack;
    }

    @Override public String func_145825_b() { return mName; }

    @Override public boolean func_145818_k_() { return false; }

    @Override public int func_70297_j_() { return 64; }

    @Override public void func_70296_d() { markDirty(); }

    @Override public boolean func_70300_a(EntityPlayer player) { return isAccessAllowed(player); }

    @Override public void func_70295_k_() {}

    @Override public void func_70305_f() {}

    @Override public boolean func_94041_b(int slot, ItemStack stack) { return isItemValidForSlot(slot, stack); }

    @Override public int[] func_94128_d(int side) {
        int[] slots = new int[mInventory.length];
        for (int i = 0; i < slots.length; i++) slots[i] = i;
        return slots;
    }

    /**
     * In this stub, insertion depends on isItemValidForSlot alone and extraction is always
     * allowed. GT also checks the slot and asks the machine whether the side may put or pull that
     * stack.
     */
    @Override public boolean func_102007_a(int slot, ItemStack stack, int side) { return isItemValidForSlot(slot, stack); }

    @Override public boolean func_102008_b(int slot, ItemStack stack, int side) { return true; }
}
