// Stand-in for GregTech 5 (host, not served): the meta tile entity base every GT machine extends.
package gregtech.api.metatileentity;

import java.util.List;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import mcp.mobius.waila.api.IWailaConfigHandler;
import mcp.mobius.waila.api.IWailaDataAccessor;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTankInfo;

public abstract class MetaTileEntity extends CommonMetaTileEntity {
    public MetaTileEntity(int id, String basicName, String regionalName, int inventorySlots) {
        super(id, basicName, regionalName, inventorySlots);
    }

    public MetaTileEntity(String name, int inventorySlots) {
        super(name, inventorySlots);
    }

    /** The texture layers of one side; machines give their own. */
    public ITexture[] getTexture(IGregTechTileEntity baseMetaTileEntity, ForgeDirection side, ForgeDirection facing,
            int colorIndex, boolean active, boolean redstoneLevel) {
        return new ITexture[0];
    }

    /** Sets the EU its tile stores (within the capacity). */
    public void setEUVar(long energy) { ((BaseMetaTileEntity) getBaseMetaTileEntity()).setStoredEU(energy); }

    public FluidStack getFluid() { return null; }

    public int getFluidAmount() { return 0; }

    public int getCapacity() { return 0; }

    /**
     * In this stub, nothing is filled and no tank is kept. GT's base instead fills the machine's
     * own fluid slot, up to getCapacity, when the fluid is allowed in.
     */
    public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) { return 0; }

    public FluidStack drain(ForgeDirection side, int maxDrain, boolean doDrain) { return null; }

    public FluidStack drain(ForgeDirection side, FluidStack fluid, boolean doDrain) {
        FluidStack held = getFluid();
        if (fluid == null || held == null || !held.isFluidEqual(fluid)) return null;
        return drain(side, fluid.amount, doDrain);
    }

    public FluidTankInfo[] getTankInfo(ForgeDirection side) { return new FluidTankInfo[0]; }

    /** Waila: the server puts the machine's figures into the tag the client body reads. */
    public void getWailaNBTData(EntityPlayerMP player, TileEntity tile, NBTTagCompound tag, World world, int x, int y,
            int z) {}

    public void getWailaBody(ItemStack itemStack, List<String> currentTip, IWailaDataAccessor accessor,
            IWailaConfigHandler config) {}
}
