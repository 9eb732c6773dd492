// Stand-in for GregTech 5 (host, not served): the tile entity that holds a machine by id, saves it and ticks it.
package gregtech.api.metatileentity;

import java.util.UUID;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import appeng.api.networking.security.IActionHost;
import com.velvelia.gtsr.common.terminal.MachineTerminalIdentity;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;
import net.minecraftforge.fluids.IFluidHandler;

/**
 * Holds its machine by id: {@link #setInitialValuesAsNBT} builds the machine from the registered
 * prototype ({@code newMetaEntity}), the NBT keeps {@code mID} and the machine's own data, and
 * each world tick runs the machine's first, pre and post ticks. Stored EU lives here, within the
 * machine's {@code maxEUStore}; an energy input machine takes packets through
 * {@link #injectEnergyUnits}, an energy output machine sends up to its amperage of its voltage
 * into the facing tile each tick.
 */
public class BaseMetaTileEntity extends CommonBaseMetaTileEntity
        implements IGregTechTileEntity, IActionHost, IGuiHolder<PosGuiData>, IFluidHandler, MachineTerminalIdentity {
    /** The terminal identity GTSR's MixinBaseMetaTileEntityTerminalIdentity adds, saved with the tile once assigned. */
    private final MachineTerminalIdentity.State gtsr$terminalIdentity = new MachineTerminalIdentity.State();
    private short mID;
    private IMetaTileEntity mMetaTileEntity;
    private ForgeDirection mFacing = ForgeDirection.DOWN;
    private boolean mActive;
    private boolean mWorks = true;
    private boolean mWasShutdown;
    private boolean mFirstTick = true;
    private long mStoredEnergy;
    private long mTickTimer;
    private long mAmperageReceived;
    private byte mLightValue;
    private byte mColor;
    private final byte[] mStrongRedstone = new byte[6];
    private String mOwnerName = "";
    private UUID mOwnerUuid;
    private final java.util.Random random = new java.util.Random();

    public BaseMetaTileEntity() {}

    @Override public IMetaTileEntity getMetaTileEntity() { return mMetaTileEntity; }

    @Override public void setMetaTileEntity(IMetaTileEntity metaTileEntity) { mMetaTileEntity = metaTileEntity; }

    @Override public int getMetaTileID() { return mID; }

    /** Fluids go to and come from the machine's tank, if it has one. */
    @Override public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) {
        return mMetaTileEntity instanceof MetaTileEntity machine ? machine.fill(side, fluid, doFill) : 0;
    }

    @Override public FluidStack drain(ForgeDirection side, FluidStack fluid, boolean doDrain) {
        return mMetaTileEntity instanceof MetaTileEntity machine ? machine.drain(side, fluid, doDrain) : null;
    }

    @Override public FluidStack drain(ForgeDirection side, int maxDrain, boolean doDrain) {
        return mMetaTileEntity instanceof MetaTileEntity machine ? machine.drain(side, maxDrain, doDrain) : null;
    }

    @Override public boolean canFill(ForgeDirection side, Fluid fluid) { return mMetaTileEntity instanceof MetaTileEntity; }

    @Override public boolean canDrain(ForgeDirection side, Fluid fluid) { return mMetaTileEntity instanceof MetaTileEntity; }

    @Override public FluidTankInfo[] getTankInfo(ForgeDirection side) {
        return mMetaTileEntity instanceof MetaTileEntity machine ? machine.getTankInfo(side) : new FluidTankInfo[0];
    }

    /** The machine's ModularUI2 screen (opened by ModularUI2's tile entity factory). */
    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager syncManager, UISettings uiSettings) {
        return ((CommonMetaTileEntity) mMetaTileEntity).buildUI(data, syncManager, uiSettings);
    }

    public void setMetaTileID(short id) { mID = id; }

    /**
     * Builds the machine registered at {@code id} and, when a tag is given, loads the machine's
     * data from it (as a placed machine item does with its stack's tag).
     */
    @Override public void setInitialValuesAsNBT(NBTTagCompound tag, short id) {
        if (id <= 0 || id >= GregTechAPI.METATILEENTITIES.length || GregTechAPI.METATILEENTITIES[id] == null) {
            return;
        }
        mID = id;
        createNewMetatileEntity(id);
        if (tag != null) {
            mStoredEnergy = tag.func_74763_f("mStoredEnergy");
            mMetaTileEntity.loadNBTData(tag);
        }
        mFirstTick = true;
    }

    private void createNewMetatileEntity(short id) {
        if (mMetaTileEntity != null && mMetaTileEntity.getBaseMetaTileEntity() == this) {
            mMetaTileEntity.setBaseMetaTileEntity(null);
        }
        IMetaTileEntity created = GregTechAPI.METATILEENTITIES[id].newMetaEntity(this);
        created.setBaseMetaTileEntity(this);
        mMetaTileEntity = created;
    }

    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        mID = tag.func_74765_d("mID");
        mStoredEnergy = tag.func_74763_f("mStoredEnergy");
        mFacing = ForgeDirection.getOrientation(tag.func_74771_c("mFacing"));
        mActive = tag.func_74767_n("mActive");
        mWorks = !tag.func_74767_n("mWorks");
        mWasShutdown = tag.func_74767_n("mWasShutdown");
        mColor = tag.func_74771_c("mColor");
        mOwnerName = tag.func_74779_i("mOwnerName");
        String uuid = tag.func_74779_i("mOwnerUuid");
        mOwnerUuid = uuid.isEmpty() ? null : UUID.fromString(uuid);
        if (mID > 0 && mID < GregTechAPI.METATILEENTITIES.length && GregTechAPI.METATILEENTITIES[mID] != null) {
            createNewMetatileEntity(mID);
            NBTTagList items = tag.func_150295_c("Inventory", 10);
            for (int i = 0; i < items.func_74745_c(); i++) {
                NBTTagCompound entry = items.func_150305_b(i);
                int slot = entry.func_74762_e("IntSlot");
                if (slot >= 0 && slot < mMetaTileEntity.func_70302_i_()) {
                    mMetaTileEntity.func_70299_a(slot, ItemStack.func_77949_a(entry));
                }
            }
            mMetaTileEntity.loadNBTData(tag);
        }
        mFirstTick = true;
        gtsr$terminalIdentity.read(tag);
    }

    @Override public String gtsr$terminalTargetIdentity() { return gtsr$terminalIdentity.identity(); }

    @Override public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74777_a("mID", mID);
        tag.func_74772_a("mStoredEnergy", mStoredEnergy);
        tag.func_74774_a("mFacing", (byte) mFacing.ordinal());
        tag.func_74757_a("mActive", mActive);
        tag.func_74757_a("mWorks", !mWorks);
        tag.func_74757_a("mWasShutdown", mWasShutdown);
        tag.func_74774_a("mColor", mColor);
        tag.func_74778_a("mOwnerName", mOwnerName);
        tag.func_74778_a("mOwnerUuid", mOwnerUuid == null ? "" : mOwnerUuid.toString());
        if (mMetaTileEntity != null) {
            NBTTagList items = new NBTTagList();
            for (int i = 0; i < mMetaTileEntity.func_70302_i_(); i++) {
                ItemStack stack = mMetaTileEntity.func_70301_a(i);
                if (stack != null) {
                    NBTTagCompound entry = new NBTTagCompound();
                    entry.func_74768_a("IntSlot", i);
                    stack.func_77955_b(entry);
                    items.func_74742_a(entry);
                }
            }
            tag.func_74782_a("Inventory", items);
            mMetaTileEntity.saveNBTData(tag);
        }
        gtsr$terminalIdentity.write(tag);
    }

    /** The machine's state for the clients watching it (GT's own tile packets carry it in the host). */
    @Override public Packet func_145844_m() {
        NBTTagCompound tag = new NBTTagCompound();
        func_145841_b(tag);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 0, tag);
    }

    /** A client's copy takes the state: the same machine loads it, another id builds the machine anew. */
    @Override public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {
        NBTTagCompound tag = packet.func_148857_g();
        if (mMetaTileEntity == null || tag.func_74765_d("mID") != mID) {
            func_145839_a(tag);
            return;
        }
        mStoredEnergy = tag.func_74763_f("mStoredEnergy");
        mFacing = ForgeDirection.getOrientation(tag.func_74771_c("mFacing"));
        mActive = tag.func_74767_n("mActive");
        mWorks = !tag.func_74767_n("mWorks");
        mColor = tag.func_74771_c("mColor");
        mMetaTileEntity.loadNBTData(tag);
    }

    /** One world tick: first tick once, then pre tick, energy output, post tick. */
    @Override public void func_145845_h() {
        if (mMetaTileEntity == null || mMetaTileEntity.getBaseMetaTileEntity() != this || func_145837_r()) {
            return;
        }
        mAmperageReceived = 0;
        if (mFirstTick) {
            mFirstTick = false;
            mMetaTileEntity.onFirstTick(this);
        }
        mMetaTileEntity.onPreTick(this, mTickTimer);
        // In this stub, energy reaches only the GT tiles directly beside an output side (see
        // emitEnergy). GT instead also sends its output along connected cables to the machines at
        // their far end.
        if (isServerSide() && mMetaTileEntity.isEnetOutput()) {
            emitEnergy();
        }
        mMetaTileEntity.onPostTick(this, mTickTimer);
        mTickTimer++;
    }

    private void emitEnergy() {
        long voltage = getOutputVoltage();
        if (voltage <= 0) return;
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            if (!outputsEnergyTo(side)) continue;
            TileEntity target = getTileEntityAtSide(side);
            if (!(target instanceof IGregTechTileEntity)) continue;
            long amperes = Math.min(getOutputAmperage(), mStoredEnergy / voltage);
            if (amperes <= 0) return;
            long used = ((IGregTechTileEntity) target).injectEnergyUnits(side.getOpposite(), voltage, amperes);
            mStoredEnergy -= used * voltage;
        }
    }

    @Override public World getWorld() { return field_145850_b; }

    @Override public int getXCoord() { return field_145851_c; }

    @Override public int getYCoord() { return field_145848_d; }

    @Override public int getZCoord() { return field_145849_e; }

    @Override public boolean isServerSide() { return field_145850_b != null && !field_145850_b.field_72995_K; }

    @Override public boolean isClientSide() { return field_145850_b != null && field_145850_b.field_72995_K; }

    @Override public boolean isDead() { return func_145837_r(); }

    @Override public boolean isInvalidTileEntity() { return func_145837_r(); }

    @Override public long getTimer() { return mTickTimer; }

    @Override public ForgeDirection getFrontFacing() { return mFacing; }

    @Override public void setFrontFacing(ForgeDirection facing) {
        // In this stub, any direction except UNKNOWN is taken. GT first asks the machine whether
        // the facing is valid (isFacingValid) and ignores a facing the machine refuses.
        if (facing == null || facing == ForgeDirection.UNKNOWN) return;
        mFacing = facing;
        if (mMetaTileEntity != null) mMetaTileEntity.onFacingChange();
    }

    @Override public ForgeDirection getBackFacing() { return mFacing.getOpposite(); }

    @Override public void setStrongOutputRedstoneSignal(ForgeDirection side, byte strength) {
        if (side != ForgeDirection.UNKNOWN) mStrongRedstone[side.ordinal()] = (byte) Math.max(0, Math.min(15, strength));
    }

    @Override public byte getStrongOutputRedstoneSignal(ForgeDirection side) {
        return side == ForgeDirection.UNKNOWN ? 0 : mStrongRedstone[side.ordinal()];
    }

    @Override public boolean isActive() { return mActive; }

    @Override public void setActive(boolean active) { mActive = active; }

    @Override public boolean isAllowedToWork() { return mWorks; }

    @Override public void enableWorking() {
        if (!mWorks) {
            mWorks = true;
            mWasShutdown = false;
            if (mMetaTileEntity instanceof CommonMetaTileEntity) ((CommonMetaTileEntity) mMetaTileEntity).onEnableWorking();
        }
    }

    @Override public void disableWorking() {
        if (mWorks) {
            mWorks = false;
            if (mMetaTileEntity instanceof CommonMetaTileEntity) ((CommonMetaTileEntity) mMetaTileEntity).onDisableWorking();
        }
    }

    @Override public boolean wasShutdown() { return mWasShutdown; }

    @Override public void setShutdownStatus(boolean shutdown) { mWasShutdown = shutdown; }

    public byte getLightValue() { return mLightValue; }

    public void setLightValue(byte value) { mLightValue = (byte) (value & 15); }

    @Override public byte getColorization() { return mColor; }

    // Energy

    /** Sets the stored EU, within the machine's store. */
    public void setStoredEU(long energy) { mStoredEnergy = Math.max(0, Math.min(energy, getEUCapacity())); }

    @Override public long getStoredEU() { return mStoredEnergy; }

    /** What is stored, even past the capacity (the capacity can shrink under stored EU). */
    public long getStoredEUuncapped() { return mStoredEnergy; }

    @Override public long getEUCapacity() { return mMetaTileEntity == null ? 0L : mMetaTileEntity.maxEUStore(); }

    @Override public long getInputVoltage() { return mMetaTileEntity == null ? 0L : mMetaTileEntity.maxEUInput(); }

    @Override public long getOutputVoltage() { return mMetaTileEntity == null ? 0L : mMetaTileEntity.maxEUOutput(); }

    @Override public long getInputAmperage() { return mMetaTileEntity == null ? 0L : mMetaTileEntity.maxAmperesIn(); }

    @Override public long getOutputAmperage() { return mMetaTileEntity == null ? 0L : mMetaTileEntity.maxAmperesOut(); }

    /** Adds energy; refused past capacity unless told to ignore it. */
    @Override public boolean increaseStoredEnergyUnits(long energy, boolean ignoreTooMuchEnergy) {
        if (energy < 0) return false;
        if (!ignoreTooMuchEnergy && mStoredEnergy + energy > getEUCapacity()) return false;
        mStoredEnergy += energy;
        return true;
    }

    /** Takes energy; with too little stored it is refused, or drains to zero when told to ignore it. */
    @Override public boolean decreaseStoredEnergyUnits(long energy, boolean ignoreTooLessEnergy) {
        if (energy < 0) return false;
        if (mStoredEnergy >= energy) {
            mStoredEnergy -= energy;
            return true;
        }
        if (ignoreTooLessEnergy) {
            mStoredEnergy = 0;
            return true;
        }
        return false;
    }

    /** Takes up to {@code amperage} packets of {@code voltage} EU from a side; returns the amperes taken. */
    @Override public long injectEnergyUnits(ForgeDirection side, long voltage, long amperage) {
        // In this stub, a voltage above the machine's input voltage is accepted like any other. GT
        // instead treats an over-voltage packet as an overload: it explodes the machine and takes
        // nothing.
        if (!inputEnergyFrom(side) || voltage <= 0 || amperage <= 0) return 0;
        long room = getEUCapacity() - mStoredEnergy;
        long taken = Math.min(amperage, Math.min(getInputAmperage() - mAmperageReceived, room / voltage));
        if (taken <= 0) return 0;
        mAmperageReceived += taken;
        mStoredEnergy += taken * voltage;
        return taken;
    }

    @Override public boolean outputsEnergyTo(ForgeDirection side) {
        return mMetaTileEntity != null && mMetaTileEntity.isEnetOutput() && mMetaTileEntity.isOutputFacing(side);
    }

    @Override public boolean inputEnergyFrom(ForgeDirection side) {
        return mMetaTileEntity != null && mMetaTileEntity.isEnetInput()
                && (side == ForgeDirection.UNKNOWN || mMetaTileEntity.isInputFacing(side));
    }

    // Owner

    @Override public String getOwnerName() { return mOwnerName; }

    @Override public String setOwnerName(String name) {
        mOwnerName = name == null ? "" : name;
        return mOwnerName;
    }

    @Override public UUID getOwnerUuid() { return mOwnerUuid; }

    @Override public void setOwnerUuid(UUID uuid) { mOwnerUuid = uuid; }

    // Updates: the stand-in has no clients to send tile data to.

    @Override public void issueTileUpdate() { func_70296_d(); }

    @Override public void issueBlockUpdate() {}

    @Override public void issueClientUpdate() {}

    // Neighbours

    @Override public TileEntity getTileEntityOffset(int x, int y, int z) {
        return field_145850_b == null ? null
                : field_145850_b.func_147438_o(field_145851_c + x, field_145848_d + y, field_145849_e + z);
    }

    @Override public IGregTechTileEntity getIGregTechTileEntityOffset(int x, int y, int z) {
        TileEntity tile = getTileEntityOffset(x, y, z);
        return tile instanceof IGregTechTileEntity ? (IGregTechTileEntity) tile : null;
    }

    @Override public Block getBlockOffset(int x, int y, int z) {
        return field_145850_b == null ? null
                : field_145850_b.func_147439_a(field_145851_c + x, field_145848_d + y, field_145849_e + z);
    }

    @Override public byte getMetaIDOffset(int x, int y, int z) {
        return field_145850_b == null ? 0
                : (byte) field_145850_b.func_72805_g(field_145851_c + x, field_145848_d + y, field_145849_e + z);
    }

    @Override public TileEntity getTileEntityAtSide(ForgeDirection side) {
        return getTileEntityOffset(side.offsetX, side.offsetY, side.offsetZ);
    }

    @Override public int getRandomNumber(int range) { return random.nextInt(range); }

    // Lifecycle

    @Override public void func_145843_s() {
        boolean wasValid = !func_145837_r();
        super.func_145843_s();
        if (wasValid && mMetaTileEntity != null) mMetaTileEntity.inValidate();
    }

    @Override public void onChunkUnload() {
        super.onChunkUnload();
        if (mMetaTileEntity != null) mMetaTileEntity.onUnload();
    }

    /** What the broken machine leaves: its item, carrying the machine's item data ({@code setItemNBT}), and its inventory. */
    public java.util.ArrayList<ItemStack> getDrops() {
        java.util.ArrayList<ItemStack> drops = new java.util.ArrayList<>();
        if (mMetaTileEntity == null) return drops;
        ItemStack item = new ItemStack(GregTechAPI.sBlockMachines, 1, mID);
        NBTTagCompound tag = new NBTTagCompound();
        mMetaTileEntity.setItemNBT(tag);
        if (!tag.func_82582_d()) item.func_77982_d(tag);
        drops.add(item);
        for (int slot = 0; slot < func_70302_i_(); slot++) if (func_70301_a(slot) != null) drops.add(func_70301_a(slot));
        return drops;
    }

    /** The block was broken: the machine is told, then the tile dies. */
    public void onRemoval() {
        if (mMetaTileEntity != null) mMetaTileEntity.onRemoval();
        func_145843_s();
    }

    // IInventory goes to the machine

    @Override public int func_70302_i_() { return mMetaTileEntity == null ? 0 : mMetaTileEntity.func_70302_i_(); }

    @Override public ItemStack func_70301_a(int slot) { return mMetaTileEntity == null ? null : mMetaTileEntity.func_70301_a(slot); }

    @Override public ItemStack func_70298_a(int slot, int amount) {
        return mMetaTileEntity == null ? null : mMetaTileEntity.func_70298_a(slot, amount);
    }

    @Override public ItemStack func_70304_b(int slot) { return null; }

    @Override public void func_70299_a(int slot, ItemStack stack) {
        if (mMetaTileEntity != null) mMetaTileEntity.func_70299_a(slot, stack);
    }

    @Override public String func_145825_b() { return mMetaTileEntity == null ? "" : mMetaTileEntity.func_145825_b(); }

    @Override public boolean func_145818_k_() { return false; }

    /**
     * In this stub, the limit is fixed at 64 for every machine. GT's tile instead asks its machine
     * for the inventory stack limit.
     */
    @Override public int func_70297_j_() { return 64; }

    @Override public boolean func_70300_a(EntityPlayer player) {
        return mMetaTileEntity != null && mMetaTileEntity.isAccessAllowed(player);
    }

    @Override public void func_70295_k_() {}

    @Override public void func_70305_f() {}

    @Override public boolean func_94041_b(int slot, ItemStack stack) {
        return mMetaTileEntity != null && mMetaTileEntity.func_94041_b(slot, stack);
    }
}
