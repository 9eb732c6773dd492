// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.server.AppliedMixins;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class Block {
    /** Registered blocks by id and name, as GameRegistry fills it. */
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    public static final SoundType field_149769_e = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType field_149767_g = new SoundType("gravel", 1.0F, 1.0F);
    public static final SoundType field_149777_j = new SoundType("metal", 1.0F, 1.5F);

    protected double field_149759_B;
    protected double field_149760_C;
    protected double field_149754_D;
    protected double field_149755_E = 1.0D;
    protected double field_149756_F = 1.0D;
    protected double field_149757_G = 1.0D;

    protected final Material field_149764_J;
    protected float field_149782_v;
    protected float field_149781_w;
    protected int field_149784_t;
    protected int field_149786_r;
    protected IIcon field_149761_L;
    protected String field_149768_d;
    public SoundType field_149762_H = field_149769_e;
    private String field_149770_b = "";
    private CreativeTabs field_149772_a;
    private final Map<Integer, String> harvestTools = new HashMap<>();
    private final Map<Integer, Integer> harvestLevels = new HashMap<>();

    public Block() {
        this(Material.field_151576_e);
    }

    protected Block(Material material) {
        field_149764_J = material;
        field_149786_r = func_149662_c() ? 255 : 0;
    }

    /** The block's registry id, -1 when unregistered. */
    public static int func_149682_b(Block block) { return field_149771_c.func_148757_b(block); }

    /** The block an item places, or air for other items. */
    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock ? ((ItemBlock) item).field_150939_a : Blocks.field_150350_a;
    }

    /** Forge: whether the block has a tile entity for this metadata. */
    public boolean hasTileEntity(int metadata) { return false; }

    /** Forge: the tile entity a newly set block of this metadata gets. */
    public TileEntity createTileEntity(World world, int metadata) { return null; }

    /** A player uses (right-clicks) the block; true if that did something, so no item is used. */
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
        return false;
    }

    /** A neighbouring block changed. */
    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {}

    /** The block was placed in the world (server side). */
    public void func_149726_b(World world, int x, int y, int z) {}

    /** The block is being replaced or removed (server side), before its tile entity goes. */
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        AppliedMixins.inject(this, Block.class, "func_149749_a", "(Lnet/minecraft/world/World;IIILnet/minecraft/block/Block;I)V",
                "HEAD", world, x, y, z, block, meta);
    }

    /** A block event queued at this block arrived (a block container hands it to its tile entity). */
    public boolean func_149696_a(World world, int x, int y, int z, int eventId, int eventParam) { return false; }

    /** Render type 0: a standard cube. */
    public int func_149645_b() { return 0; }

    /** The packed sky and block light at the position (both full here: the stand-in keeps no light). */
    public int func_149677_c(net.minecraft.world.IBlockAccess access, int x, int y, int z) { return 15 << 20 | 15 << 4; }

    public void func_149676_a(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        field_149759_B = minX;
        field_149760_C = minY;
        field_149754_D = minZ;
        field_149755_E = maxX;
        field_149756_F = maxY;
        field_149757_G = maxZ;
    }

    public double func_149704_x() { return field_149759_B; }
    public double func_149665_z() { return field_149760_C; }
    public double func_149706_B() { return field_149754_D; }
    public double func_149753_y() { return field_149755_E; }
    public double func_149669_A() { return field_149756_F; }
    public double func_149693_C() { return field_149757_G; }

    public Block func_149663_c(String name) { field_149770_b = name; return this; }
    public String func_149739_a() { return "tile." + field_149770_b; }
    public Block func_149658_d(String texture) { field_149768_d = texture; return this; }

    public Block func_149647_a(CreativeTabs tab) { field_149772_a = tab; return this; }
    public CreativeTabs func_149708_J() { return field_149772_a; }

    /** The variants the creative tab lists: metadata 0. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_149666_a(Item item, CreativeTabs tab, List list) { list.add(new ItemStack(item, 1, 0)); }

    /** Hardness; -1 is unbreakable. Resistance is at least five times the hardness. */
    public Block func_149711_c(float hardness) {
        field_149782_v = hardness;
        if (field_149781_w < hardness * 5.0F) field_149781_w = hardness * 5.0F;
        return this;
    }

    public Block func_149752_b(float resistance) { field_149781_w = resistance * 3.0F; return this; }
    public float func_149712_f(World world, int x, int y, int z) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, Block.class, "func_149712_f",
                "(Lnet/minecraft/world/World;III)F", "HEAD", null, world, x, y, z);
        if (head.isCancelled()) return head.getReturnValue();
        return field_149782_v;
    }
    public float func_149638_a(Entity exploder) { return field_149781_w / 5.0F; }

    /** Forge: how much an explosion centred at ex, ey, ez loses going through this block. */
    public float getExplosionResistance(Entity exploder, World world, int x, int y, int z, double ex, double ey, double ez) {
        return func_149638_a(exploder);
    }

    /** Forge: an explosion breaks the block: it becomes air. */
    public void onBlockExploded(World world, int x, int y, int z, Explosion explosion) {
        world.func_147468_f(x, y, z);
    }

    public Block func_149715_a(float level) { field_149784_t = (int) (15.0F * level); return this; }
    public int func_149750_m() { return field_149784_t; }
    public int func_149717_k() { return field_149786_r; }
    public Block func_149713_g(int opacity) { field_149786_r = opacity; return this; }

    /** A face shows unless the block beside it (at x, y, z) is an opaque cube. */
    public boolean func_149646_a(net.minecraft.world.IBlockAccess access, int x, int y, int z, int side) {
        CallbackInfoReturnable<Boolean> head = AppliedMixins.injectReturnable(this, Block.class, "func_149646_a",
                "(Lnet/minecraft/world/IBlockAccess;IIII)Z", "HEAD", null, access, x, y, z, side);
        if (head.isCancelled()) return head.getReturnValue();
        // This stub decides only by the neighbour, unlike Minecraft, which also shows a face that
        // lies inside the cell whatever stands next to it, such as a bottom face when minY is
        // above 0.
        return !access.func_147439_a(x, y, z).func_149662_c();
    }

    public Block func_149672_a(SoundType sound) { field_149762_H = sound; return this; }

    /** Forge: the tool and level that harvest every metadata. */
    public void setHarvestLevel(String tool, int level) {
        for (int meta = 0; meta < 16; meta++) {
            harvestTools.put(meta, tool);
            harvestLevels.put(meta, level);
        }
    }

    public String getHarvestTool(int metadata) { return harvestTools.get(metadata); }
    public int getHarvestLevel(int metadata) { return harvestLevels.getOrDefault(metadata, -1); }

    public Material func_149688_o() { return field_149764_J; }

    public boolean func_149662_c() { return true; }
    public boolean func_149686_d() { return true; }
    public int func_149701_w() { return 0; }
    /** Forge: whether the block draws in this render pass. */
    public boolean canRenderInPass(int pass) { return pass == func_149701_w(); }

    /** The full cube at the position, or null for a block nothing collides with. */
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return AxisAlignedBB.func_72330_a(x + field_149759_B, y + field_149760_C, z + field_149754_D,
                x + field_149755_E, y + field_149756_F, z + field_149757_G);
    }

    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {}

    /** Forge: a player broke the block; it is set to air. */
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z) {
        CallbackInfoReturnable<Boolean> head = AppliedMixins.injectReturnable(this, Block.class, "removedByPlayer",
                "(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/EntityPlayer;III)Z", "HEAD", null, world, player, x, y, z);
        if (head.isCancelled()) return head.getReturnValue();
        return world.func_147468_f(x, y, z);
    }

    /** Forge: the same with whether the block will be harvested; by default the overload above. */
    public boolean removedByPlayer(World world, EntityPlayer player, int x, int y, int z, boolean willHarvest) {
        return removedByPlayer(world, player, x, y, z);
    }

    /** A player harvested the block they broke: it drops its items. */
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
        // Unlike Minecraft, which here also counts the block-mined stat, adds exhaustion to the
        // player, drops the block itself under silk touch and reads fortune from the tool, this
        // stub always drops with fortune 0.
        func_149697_b(world, x, y, z, meta, 0);
    }

    /** Drops what breaking the block at this metadata drops ({@link #getDrops}). */
    public void func_149697_b(World world, int x, int y, int z, int meta, int fortune) {
        for (ItemStack stack : getDrops(world, x, y, z, meta, fortune)) func_149642_a(world, x, y, z, stack);
    }

    /** On the server, the stack lies where the block stood as an item entity. */
    protected void func_149642_a(World world, int x, int y, int z, ItemStack stack) {
        // Unlike Minecraft, which also checks the doTileDrops game rule, puts the item at a random
        // point inside the block and gives it a short pickup delay, this stub centres the item and
        // leaves it free to pick up at once.
        if (!world.field_72995_K) world.func_72838_d(new EntityItem(world, x + 0.5D, y + 0.5D, z + 0.5D, stack));
    }

    /** The item of the block standing there, by default its own (null for a block with none). */
    public Item func_149694_d(World world, int x, int y, int z) { return Item.func_150898_a(this); }

    /** That item's damage for the block standing there, by default its metadata. */
    public int func_149643_k(World world, int x, int y, int z) { return world.func_72805_g(x, y, z); }

    /** Forge: what breaking the block drops, by default its own item at the metadata. */
    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int metadata, int fortune) {
        // Minecraft's default drops quantityDropped items of getItemDropped at damageDropped,
        // which is 0, so a plain block loses its metadata; this stub always drops one of the
        // block's own item and keeps the metadata as its damage.
        ArrayList<ItemStack> drops = new ArrayList<>();
        Item item = Item.func_150898_a(this);
        if (item != null) drops.add(new ItemStack(item, 1, metadata));
        return drops;
    }

    public void func_149651_a(IIconRegister register) { field_149761_L = register.func_94245_a(field_149768_d); }
    public IIcon func_149691_a(int side, int meta) { return field_149761_L; }
    public int func_149741_i(int meta) { return 16777215; }
    public int func_149720_d(IBlockAccess world, int x, int y, int z) { return 16777215; }

    public static class SoundType {
        public final String field_150501_a;
        public final float field_150499_b;
        public final float field_150500_c;

        public SoundType(String name, float volume, float pitch) {
            field_150501_a = name;
            field_150499_b = volume;
            field_150500_c = pitch;
        }
    }
}
