// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;

public class Item {
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();

    public static int func_150891_b(Item item) { return item == null ? 0 : field_150901_e.func_148757_b(item); }
    public static Item func_150899_d(int id) { return (Item) field_150901_e.func_148754_a(id); }

    /** Each block's item, as its ItemBlock names it. */
    static final Map<Block, Item> BLOCK_ITEMS = new IdentityHashMap<>();

    public static Item func_150898_a(Block block) { return BLOCK_ITEMS.get(block); }

    /** The item's sprite, set when its icons are registered. */
    protected IIcon field_77791_bV;

    public IIcon getIcon(ItemStack stack, int pass) { return field_77791_bV; }
    /** Enchanted stacks shine, on their first render pass. */
    public boolean hasEffect(ItemStack stack, int pass) {
        return pass == 0 && stack.func_77978_p() != null && stack.func_77978_p().func_74764_b("ench");
    }
    public int func_82790_a(ItemStack stack, int pass) { return 16777215; }
    /** Items draw from the item atlas (1), blocks from the block atlas (0). */
    public int func_94901_k() { return 1; }
    public boolean func_77623_v() { return false; }
    public int getRenderPasses(int metadata) { return func_77623_v() ? 2 : 1; }
}
