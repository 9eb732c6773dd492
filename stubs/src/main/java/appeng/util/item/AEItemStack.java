// Stand-in for Applied Energistics 2 (host, not served): an item stack with a long size.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEItemStack;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public final class AEItemStack implements IAEItemStack {
    private final Item item;
    private final int damage;
    private final NBTTagCompound tag;
    private long stackSize;

    private AEItemStack(Item item, int damage, NBTTagCompound tag, long stackSize) {
        this.item = item;
        this.damage = damage;
        this.tag = tag;
        this.stackSize = stackSize;
    }

    /** The AE form of a stack (its size included), or null for null. */
    public static AEItemStack create(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return null;
        NBTTagCompound tag = stack.func_77978_p();
        return new AEItemStack(stack.func_77973_b(), stack.func_77960_j(),
                tag == null ? null : (NBTTagCompound) tag.func_74737_b(), stack.field_77994_a);
    }

    @Override public ItemStack getItemStack() {
        ItemStack stack = new ItemStack(item, (int) Math.min(Integer.MAX_VALUE, stackSize), damage);
        if (tag != null) stack.func_77982_d((NBTTagCompound) tag.func_74737_b());
        return stack;
    }

    @Override public long getStackSize() { return stackSize; }

    @Override public IAEItemStack setStackSize(long size) {
        stackSize = size;
        return this;
    }

    @Override public IAEItemStack copy() { return new AEItemStack(item, damage, tag, stackSize); }

    @Override public void incStackSize(long amount) { stackSize += amount; }

    @Override public void decStackSize(long amount) { stackSize -= amount; }

    @Override public boolean isSameType(IAEItemStack other) {
        if (!(other instanceof AEItemStack)) return false;
        AEItemStack o = (AEItemStack) other;
        return item == o.item && damage == o.damage && Objects.equals(tag, o.tag);
    }

    @Override public int getAmountPerUnit() { return 1; }

    @Override public boolean isItem() { return true; }

    @Override public boolean isFluid() { return false; }

    /**
     * Only another AEItemStack can be equal here, unlike AE2, which also matches a plain ItemStack
     * of the same kind.
     */
    @Override public boolean equals(Object o) { return o instanceof AEItemStack && isSameType((AEItemStack) o); }

    @Override public int hashCode() { return Objects.hash(System.identityHashCode(item), damage, tag); }

    @Override public String toString() { return stackSize + "x" + Item.field_150901_e.func_148750_c(item) + "@" + damage; }
}
