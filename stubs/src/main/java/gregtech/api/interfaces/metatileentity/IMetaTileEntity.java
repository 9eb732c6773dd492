// Stand-in for GregTech 5 (host, not served): a meta tile entity, the machine logic a GT tile holds.
package gregtech.api.interfaces.metatileentity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public interface IMetaTileEntity extends ISidedInventory {
    /** Marks a class whose description GT does not generate from its tooltip. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface SkipGenerateDescription {}

    IMetaTileEntity newMetaEntity(IGregTechTileEntity tile);

    IGregTechTileEntity getBaseMetaTileEntity();

    void setBaseMetaTileEntity(IGregTechTileEntity tile);

    ItemStack getStackForm(long amount);

    String getMetaName();

    /** The lang key of the machine's shown name. */
    String getLocalNameKey();

    byte getTileEntityBaseType();

    boolean isValid();

    void saveNBTData(NBTTagCompound tag);

    void loadNBTData(NBTTagCompound tag);

    void setItemNBT(NBTTagCompound tag);

    void onFirstTick(IGregTechTileEntity tile);

    void onPreTick(IGregTechTileEntity tile, long tick);

    void onPostTick(IGregTechTileEntity tile, long tick);

    void onRemoval();

    void onUnload();

    void inValidate();

    long maxEUStore();

    long maxEUInput();

    long maxEUOutput();

    long maxAmperesIn();

    long maxAmperesOut();

    boolean isEnetInput();

    boolean isEnetOutput();

    boolean isInputFacing(ForgeDirection side);

    boolean isOutputFacing(ForgeDirection side);

    boolean isFacingValid(ForgeDirection facing);

    boolean isAccessAllowed(EntityPlayer player);

    void onFacingChange();

    /** A player's right click on the machine's block; true when it did something. */
    boolean onRightclick(IGregTechTileEntity tile, EntityPlayer player, ForgeDirection side, float x, float y, float z);

    /** A machine block joined to this one was placed or broken. */
    void onMachineBlockUpdate();

    String[] getDescription();

    String[] getInfoData();

    World getWorld();
}
