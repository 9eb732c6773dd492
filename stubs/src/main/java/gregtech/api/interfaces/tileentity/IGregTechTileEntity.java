// Stand-in for GregTech 5 (host, not served): the GT tile entity that holds a meta tile entity.
package gregtech.api.interfaces.tileentity;

import java.util.UUID;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import net.minecraft.block.Block;
import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.util.ForgeDirection;

public interface IGregTechTileEntity extends IInventory {
    IMetaTileEntity getMetaTileEntity();

    /** Whether the tile's machine data may be read: a live tile holding a machine. */
    default boolean canAccessData() { return !isDead() && getMetaTileEntity() != null; }

    void setMetaTileEntity(IMetaTileEntity metaTileEntity);

    int getMetaTileID();

    void setInitialValuesAsNBT(NBTTagCompound tag, short id);

    World getWorld();

    int getXCoord();

    int getYCoord();

    int getZCoord();

    /** The biome at the tile's column. */
    default BiomeGenBase getBiome() { return getWorld().func_72807_a(getXCoord(), getZCoord()); }

    boolean isServerSide();

    boolean isClientSide();

    boolean isDead();

    boolean isInvalidTileEntity();

    long getTimer();

    ForgeDirection getFrontFacing();

    void setFrontFacing(ForgeDirection facing);

    ForgeDirection getBackFacing();

    boolean isActive();

    void setActive(boolean active);

    boolean isAllowedToWork();

    void enableWorking();

    void disableWorking();

    boolean wasShutdown();

    void setShutdownStatus(boolean shutdown);

    long getStoredEU();

    long getEUCapacity();

    long getInputVoltage();

    long getOutputVoltage();

    long getInputAmperage();

    long getOutputAmperage();

    boolean increaseStoredEnergyUnits(long energy, boolean ignoreTooMuchEnergy);

    boolean decreaseStoredEnergyUnits(long energy, boolean ignoreTooLessEnergy);

    long injectEnergyUnits(ForgeDirection side, long voltage, long amperage);

    boolean outputsEnergyTo(ForgeDirection side);

    boolean inputEnergyFrom(ForgeDirection side);

    String getOwnerName();

    String setOwnerName(String name);

    UUID getOwnerUuid();

    void setOwnerUuid(UUID uuid);

    void issueTileUpdate();

    void issueBlockUpdate();

    void issueClientUpdate();

    byte getColorization();

    TileEntity getTileEntityOffset(int x, int y, int z);

    IGregTechTileEntity getIGregTechTileEntityOffset(int x, int y, int z);

    Block getBlockOffset(int x, int y, int z);

    byte getMetaIDOffset(int x, int y, int z);

    TileEntity getTileEntityAtSide(ForgeDirection side);

    int getRandomNumber(int range);

    /** The strong redstone signal (0..15) the tile gives out on that side. */
    void setStrongOutputRedstoneSignal(ForgeDirection side, byte strength);

    byte getStrongOutputRedstoneSignal(ForgeDirection side);
}
