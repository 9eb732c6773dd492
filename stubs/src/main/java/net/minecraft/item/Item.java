// Stand-in for Minecraft items (host, not served): registry and stacks hold what is registered, SRG member names.
package net.minecraft.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;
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
    protected int field_77777_bU = 64;
    protected boolean field_77787_bX;
    protected String field_111218_cA;
    private String field_77774_bZ = "";
    private CreativeTabs field_77701_a;

    public Item func_77655_b(String name) { field_77774_bZ = name; return this; }
    public String func_77658_a() { return "item." + field_77774_bZ; }
    public String func_77667_c(ItemStack stack) { return func_77658_a(); }
    public Item func_111206_d(String texture) { field_111218_cA = texture; return this; }
    public Item func_77637_a(CreativeTabs tab) { field_77701_a = tab; return this; }
    public CreativeTabs func_77640_w() { return field_77701_a; }
    public Item func_77625_d(int size) { field_77777_bU = size; return this; }
    public int func_77639_j() { return field_77777_bU; }
    public Item func_77627_a(boolean subtypes) { field_77787_bX = subtypes; return this; }
    public boolean func_77614_k() { return field_77787_bX; }
    /** The metadata a placed block gets from an item damage. */
    public int func_77647_b(int damage) { return 0; }

    /** The variants the creative tab lists: damage 0. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_150895_a(Item item, CreativeTabs tab, List list) { list.add(new ItemStack(item, 1, 0)); }

    /** The player uses the item (right click, on each side); returns the stack the hand then holds. */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) { return stack; }

    /**
     * Forge: the player uses the item on a block, before the block is activated (on each side); true ends the use
     * there.
     */
    public boolean onItemUseFirst(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        return false;
    }

    /** Tooltip lines below the name; none by default. */
    @SuppressWarnings("rawtypes")
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {}

    /**
     * The texture name is passed as set, so null when unset; the host substitutes a missing-icon
     * name then.
     */
    public void func_94581_a(IIconRegister register) { field_77791_bV = register.func_94245_a(field_111218_cA); }
    public IIcon func_77617_a(int damage) { return field_77791_bV; }
    public IIcon func_77650_f(ItemStack stack) { return func_77617_a(stack.func_77960_j()); }

    public IIcon getIcon(ItemStack stack, int pass) { return func_77650_f(stack); }
    /** Enchanted stacks shine, on their first render pass. */
    public boolean hasEffect(ItemStack stack, int pass) {
        // Any tag under "ench" counts here; the host requires it to be a list.
        return pass == 0 && stack.func_77978_p() != null && stack.func_77978_p().func_74764_b("ench");
    }
    public int func_82790_a(ItemStack stack, int pass) { return 16777215; }
    /** Items draw from the item atlas (1), blocks from the block atlas (0). */
    public int func_94901_k() { return 1; }
    public boolean func_77623_v() { return false; }
    public int getRenderPasses(int metadata) { return func_77623_v() ? 2 : 1; }
}
