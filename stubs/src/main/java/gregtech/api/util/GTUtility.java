// Stand-in for GregTech 5 (host, not served): GT's helper functions the project calls, and item and fluid identities.
package gregtech.api.util;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.common.blocks.BlockCasingsAbstract;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidContainerRegistry;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class GTUtility {
    private GTUtility() {}

    /** A plain chat line to the player. */
    public static void sendChatToPlayer(EntityPlayer player, String message) {
        if (player != null) player.func_145747_a(new ChatComponentText(message));
    }

    /** a + b, held at Long.MAX_VALUE / Long.MIN_VALUE instead of overflowing. */
    public static long addSafe(long a, long b) {
        long sum = a + b;
        if (((a ^ sum) & (b ^ sum)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return sum;
    }

    /** Same item and damage (damage 32767 matches any), and the same tag. */
    public static boolean areStacksEqual(ItemStack a, ItemStack b) {
        return areStacksEqual(a, b, false);
    }

    public static boolean areStacksEqual(ItemStack a, ItemStack b, boolean ignoreNBT) {
        if (a == null || b == null || a.func_77973_b() != b.func_77973_b()) return false;
        if (a.func_77960_j() != b.func_77960_j() && a.func_77960_j() != 32767 && b.func_77960_j() != 32767) return false;
        return ignoreNBT || Objects.equals(a.func_77978_p(), b.func_77978_p());
    }

    /** A copy of the stack with the given size, which may exceed a normal stack. */
    public static ItemStack copyAmountUnsafe(long amount, ItemStack stack) {
        if (stack == null) return null;
        ItemStack copy = stack.func_77946_l();
        copy.field_77994_a = (int) Math.max(0, Math.min(Integer.MAX_VALUE, amount));
        return copy;
    }

    public static ItemStack copyAmount(long amount, ItemStack stack) { return copyAmountUnsafe(Math.min(64, amount), stack); }

    public static boolean isStackInList(ItemStack stack, Collection<?> list) {
        if (stack == null) return false;
        for (Object entry : list) {
            if (entry instanceof ItemStack && areStacksEqual(stack, (ItemStack) entry)) return true;
            if (entry instanceof ItemId && entry.equals(ItemId.create(stack))) return true;
        }
        return false;
    }

    /** The tier whose voltage first covers the amount: 8 EU/t is tier 0, 9..32 tier 1 and so on. */
    public static byte getTier(long voltage) {
        if (voltage <= 8) return 0;
        byte tier = 1;
        long limit = 32;
        while (voltage > limit && tier < 15) {
            tier++;
            limit *= 4;
        }
        return tier;
    }

    /** The programmed circuit with that number. */
    public static ItemStack getIntegratedCircuit(int config) {
        return gregtech.api.enums.ItemList.Circuit_Integrated.getWithDamage(1L, config);
    }

    /** Casing textures here are kept by id, so a texture page needs nothing set up. */
    public static void addTexturePage(byte page) {}

    /** A tier's name in its colour, as tooltips show it. */
    public static String getColoredTierNameFromTier(byte tier) {
        return gregtech.api.enums.GTValues.TIER_COLORS[tier] + gregtech.api.enums.GTValues.VN[tier]
                + net.minecraft.util.EnumChatFormatting.RESET;
    }

    /** The live machines of the list, in order. */
    public static <T extends IMetaTileEntity> List<T> validMTEList(List<T> list) {
        List<T> valid = new java.util.ArrayList<>();
        if (list != null) for (T mte : list) if (mte != null && mte.isValid()) valid.add(mte);
        return valid;
    }

    public static NBTTagCompound saveItem(ItemStack stack) {
        NBTTagCompound tag = new NBTTagCompound();
        if (stack == null) return tag;
        stack.func_77955_b(tag);
        tag.func_74768_a("Count", stack.field_77994_a);
        return tag;
    }

    /** The stack {@link #saveItem} wrote, with an int count; null when empty or unknown. */
    public static ItemStack loadItem(NBTTagCompound tag) {
        if (tag == null || !tag.func_74764_b("id")) return null;
        Item item = Item.func_150899_d(tag.func_74765_d("id"));
        if (item == null) return null;
        ItemStack stack = new ItemStack(item, tag.func_74762_e("Count"), tag.func_74765_d("Damage"));
        if (tag.func_150297_b("tag", 10)) stack.func_77982_d((NBTTagCompound) tag.func_74775_l("tag").func_74737_b());
        return stack;
    }

    /** The casing texture index of a GT casing block's metadata; 0 for other blocks. */
    public static int getCasingTextureIndex(Block block, int meta) {
        return block instanceof BlockCasingsAbstract ? ((BlockCasingsAbstract) block).getTextureIndex(meta) : 0;
    }

    /** An item identity: item, damage and a copy of the tag; equal stacks give equal ids. */
    public static final class ItemId {
        private final Item item;
        private final int metaData;
        private final NBTTagCompound nbt;

        private ItemId(Item item, int metaData, NBTTagCompound nbt) {
            this.item = item;
            this.metaData = metaData;
            this.nbt = nbt;
        }

        public static ItemId create(ItemStack stack) {
            NBTTagCompound tag = stack.func_77978_p();
            return new ItemId(stack.func_77973_b(), stack.func_77960_j(),
                    tag == null ? null : (NBTTagCompound) tag.func_74737_b());
        }

        public static ItemId createNoCopy(ItemStack stack) {
            return new ItemId(stack.func_77973_b(), stack.func_77960_j(), stack.func_77978_p());
        }

        public Item item() { return item; }

        public int metaData() { return metaData; }

        public NBTTagCompound nbt() { return nbt; }

        public ItemStack getItemStack() {
            ItemStack stack = new ItemStack(item, 1, metaData);
            if (nbt != null) stack.func_77982_d((NBTTagCompound) nbt.func_74737_b());
            return stack;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof ItemId)) return false;
            ItemId other = (ItemId) o;
            return item == other.item && metaData == other.metaData && Objects.equals(nbt, other.nbt);
        }

        @Override public int hashCode() { return Objects.hash(System.identityHashCode(item), metaData, nbt); }
    }

    /** A fluid identity: fluid and a copy of the tag. */
    public static final class FluidId {
        private final Fluid fluid;
        private final NBTTagCompound nbt;

        private FluidId(Fluid fluid, NBTTagCompound nbt) {
            this.fluid = fluid;
            this.nbt = nbt;
        }

        public static FluidId create(FluidStack stack) {
            return new FluidId(stack.getFluid(), stack.tag == null ? null : (NBTTagCompound) stack.tag.func_74737_b());
        }

        public static FluidId createNoCopy(FluidStack stack) { return new FluidId(stack.getFluid(), stack.tag); }

        public Fluid fluid() { return fluid; }

        public NBTTagCompound nbt() { return nbt; }

        /** A stack of this fluid, with a copy of the tag. */
        public FluidStack getFluidStack(int amount) {
            FluidStack stack = new FluidStack(fluid, amount);
            if (nbt != null) stack.tag = (NBTTagCompound) nbt.func_74737_b();
            return stack;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof FluidId)) return false;
            FluidId other = (FluidId) o;
            return fluid == other.fluid && Objects.equals(nbt, other.nbt);
        }

        @Override public int hashCode() { return Objects.hash(System.identityHashCode(fluid), nbt); }
    }

    /** The fluid display item at the fluid's id, with the amount (or 0) in its tag. */
    public static ItemStack getFluidDisplayStack(FluidStack fluid, boolean useStackSize) {
        if (fluid == null || fluid.getFluid() == null || fluid.getFluid().getID() < 0) return null;
        ItemStack stack = ItemList.Display_Fluid.getWithDamage(1, fluid.getFluid().getID());
        NBTTagCompound tag = new NBTTagCompound();
        // This stub writes only the amount into the tag. GregTech's display stack also stores the
        // fluid's temperature and whether it is a gas.
        tag.func_74772_a("mFluidDisplayAmount", useStackSize ? fluid.amount : 0);
        stack.func_77982_d(tag);
        return stack;
    }

    /** The fluid a display stack shows, or null for any other stack. */
    public static FluidStack getFluidFromDisplayStack(ItemStack stack) {
        if (stack == null || !ItemList.Display_Fluid.hasBeenSet() || stack.func_77973_b() != ItemList.Display_Fluid.getItem()
                || stack.func_77978_p() == null) return null;
        Fluid fluid = FluidRegistry.getFluid(stack.func_77960_j());
        return fluid == null ? null : new FluidStack(fluid, (int) stack.func_77978_p().func_74763_f("mFluidDisplayAmount"));
    }

    /** The fluid a filled container holds, as the container registry knows it. */
    public static FluidStack getFluidForFilledItem(ItemStack stack, boolean checkIFluidContainerItems) {
        // In this stub the checkIFluidContainerItems flag is ignored, so only the container
        // registry is asked. When the flag is set, GregTech's version also reads the fluid from
        // items that implement IFluidContainerItem.
        return FluidContainerRegistry.getFluidForFilledItem(stack);
    }
}
