// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;

public final class ItemStack {
    public int field_77994_a;
    public NBTTagCompound field_77990_d;
    private final Item item;
    private int damage;

    public ItemStack(Item item) { this(item, 1, 0); }
    public ItemStack(Item item, int size) { this(item, size, 0); }
    public ItemStack(Block block) { this(block, 1, 0); }
    public ItemStack(Block block, int size, int damage) { this(Item.func_150898_a(block), size, damage); }
    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        // A negative damage is kept as given; the host's constructor raises it to 0.
        this.damage = damage;
    }

    public Item func_77973_b() { return item; }
    public int func_77960_j() { return damage; }
    public int func_94608_d() { return item.func_94901_k(); }
    public IIcon func_77954_c() { return item.func_77650_f(this); }
    public String func_77977_a() { return item.func_77667_c(this); }

    /** The shown name: the lang entry of the unlocalized name plus ".name" (the key when absent). */
    /** The tooltip: the name, the item's lines, then what the tooltip event's subscribers change. */
    public java.util.List<String> func_82840_a(net.minecraft.entity.player.EntityPlayer player, boolean advanced) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Only the name; the host also adds the advanced id suffix, lore and attribute lines.
        lines.add(func_82833_r());
        func_77973_b().func_77624_a(this, player, lines, advanced);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, advanced));
        return lines;
    }

    /**
     * A custom name in the display tag is ignored; the host shows it in place of the lang entry.
     */
    public String func_82833_r() { return net.minecraft.util.StatCollector.func_74838_a(func_77977_a() + ".name"); }
    public int func_77976_d() { return item.func_77639_j(); }
    public NBTTagCompound func_77978_p() { return field_77990_d; }
    public void func_77982_d(NBTTagCompound tag) { field_77990_d = tag; }

    /** Writes id, count, damage and tag into the compound. */
    public NBTTagCompound func_77955_b(NBTTagCompound tag) {
        tag.func_74777_a("id", (short) Item.func_150891_b(item));
        tag.func_74774_a("Count", (byte) field_77994_a);
        tag.func_74777_a("Damage", (short) damage);
        if (field_77990_d != null) tag.func_74782_a("tag", field_77990_d.func_74737_b());
        return tag;
    }

    /** The stack a compound written by {@link #func_77955_b} holds, or null for an unknown item. */
    public static ItemStack func_77949_a(NBTTagCompound tag) {
        Item item = Item.func_150899_d(tag.func_74765_d("id"));
        if (item == null) return null;
        ItemStack stack = new ItemStack(item, tag.func_74771_c("Count"), tag.func_74765_d("Damage"));
        if (tag.func_150297_b("tag", 10)) stack.field_77990_d = (NBTTagCompound) tag.func_74775_l("tag").func_74737_b();
        return stack;
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(item, field_77994_a, damage);
        if (field_77990_d != null) copy.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        return copy;
    }

    /** Takes up to the count off this stack into a new stack of the same item, damage and tag. */
    public ItemStack func_77979_a(int count) {
        ItemStack split = func_77946_l();
        // Capped at this stack's size; the host takes the full count, which can leave it negative.
        split.field_77994_a = Math.min(count, field_77994_a);
        field_77994_a -= split.field_77994_a;
        return split;
    }

    /** Same item, damage, size and tag; two nulls are equal. */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.item == b.item && a.damage == b.damage && a.field_77994_a == b.field_77994_a
                && (a.field_77990_d == null ? b.field_77990_d == null : a.field_77990_d.equals(b.field_77990_d));
    }

    public boolean func_77942_o() { return field_77990_d != null; }

    /** Same item and damage. */
    public boolean func_77969_a(ItemStack other) { return other != null && item == other.item && damage == other.damage; }

    /** Both without a tag, or equal tags; two nulls are equal. */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.field_77990_d == null ? b.field_77990_d == null : a.field_77990_d.equals(b.field_77990_d);
    }

    @Override public String toString() {
        // Shows the registry name; the host shows the unlocalized name.
        return field_77994_a + "x" + Item.field_150901_e.func_148750_c(item) + "@" + damage;
    }
}
