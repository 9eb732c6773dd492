// Stand-in for GregTech 5 (host, not served): the machine item; its damage is the machine's id.
package gregtech.common.blocks;

import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public class ItemMachines extends ItemBlock {
    public ItemMachines(Block block) {
        super(block);
    }

    /** The registered prototype a machine stack names, or null for any other stack. */
    public static IMetaTileEntity getMetaTileEntity(ItemStack stack) {
        if (stack == null || !(stack.func_77973_b() instanceof ItemMachines)) return null;
        int id = stack.func_77960_j();
        return id > 0 && id < GregTechAPI.METATILEENTITIES.length ? GregTechAPI.METATILEENTITIES[id] : null;
    }

    /** A machine stack is named by its machine: "gt.blockmachines.NAME" (empty for an id without one). */
    @Override
    public String func_77667_c(ItemStack stack) {
        IMetaTileEntity prototype = getMetaTileEntity(stack);
        return prototype == null ? "" : "gt.blockmachines." + prototype.getMetaName();
    }

    /** The machine's description; a machine that stores energy names its capacity. */
    @Override
    public void func_77624_a(ItemStack stack, EntityPlayer player, java.util.List lines, boolean advanced) {
        IMetaTileEntity prototype = getMetaTileEntity(stack);
        if (prototype == null || prototype.getBaseMetaTileEntity() == null) return;
        java.util.Collections.addAll(lines, prototype.getDescription());
        long capacity = prototype.getBaseMetaTileEntity().getEUCapacity();
        if (capacity > 0) {
            lines.add(net.minecraft.util.StatCollector.func_74837_a("gt.tileentity.eup_store",
                    gregtech.api.util.tooltip.TooltipHelper.euCapacityText(capacity)));
        }
    }

    /**
     * Places the machine the stack names: the machine block with the machine's base type as
     * metadata, then the tile gets the id (and the stack's tag as the machine's data) and faces
     * the side it was placed on.
     */
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ, int metadata) {
        IMetaTileEntity prototype = getMetaTileEntity(stack);
        if (prototype == null) return false;
        if (!world.func_147465_d(x, y, z, field_150939_a, prototype.getTileEntityBaseType(), 3)) return false;
        TileEntity tile = world.func_147438_o(x, y, z);
        if (!(tile instanceof IGregTechTileEntity)) return false;
        IGregTechTileEntity machine = (IGregTechTileEntity) tile;
        // The placing player is not recorded here; GT's machine item also sets the placer as the
        // machine's owner.
        machine.setInitialValuesAsNBT(stack.func_77978_p(), (short) stack.func_77960_j());
        ForgeDirection facing = ForgeDirection.getOrientation(side);
        if (machine.getMetaTileEntity().isFacingValid(facing)) machine.setFrontFacing(facing);
        return true;
    }
}
