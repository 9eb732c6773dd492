// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/** A block's tile entity; ids are registered by class, as GameRegistry.registerTileEntity does. */
public class TileEntity {
    private static final Map<String, Class<? extends TileEntity>> field_145855_i = new HashMap<>();
    private static final Map<Class<? extends TileEntity>, String> field_145853_j = new HashMap<>();

    public World field_145850_b;
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    protected boolean field_145846_f;
    public int field_145847_g = -1;
    public Block field_145854_h;

    /** Registers a tile entity class under its save id; an id taken twice is refused. */
    public static void func_145826_a(Class<? extends TileEntity> type, String id) {
        if (field_145855_i.containsKey(id)) throw new IllegalArgumentException("Duplicate id: " + id);
        field_145855_i.put(id, type);
        field_145853_j.put(type, id);
    }

    /** Creates the registered tile entity the tag names and loads it, or null for an unknown id. */
    public static TileEntity func_145827_c(NBTTagCompound tag) {
        Class<? extends TileEntity> type = field_145855_i.get(tag.func_74779_i("id"));
        if (type == null) return null;
        try {
            TileEntity tile = type.getDeclaredConstructor().newInstance();
            tile.func_145839_a(tag);
            return tile;
        } catch (ReflectiveOperationException e) {
            // Minecraft logs a failed construction and returns null instead of throwing.
            throw new IllegalStateException("Cannot create tile entity " + type.getName(), e);
        }
    }

    public World func_145831_w() { return field_145850_b; }

    public void func_145834_a(World world) { field_145850_b = world; }

    public boolean func_145830_o() { return field_145850_b != null; }

    public void func_145839_a(NBTTagCompound tag) {
        field_145851_c = tag.func_74762_e("x");
        field_145848_d = tag.func_74762_e("y");
        field_145849_e = tag.func_74762_e("z");
    }

    /** Saves id and position; a class never registered cannot be saved, as in the host. */
    public void func_145841_b(NBTTagCompound tag) {
        String id = field_145853_j.get(getClass());
        if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!");
        tag.func_74778_a("id", id);
        tag.func_74768_a("x", field_145851_c);
        tag.func_74768_a("y", field_145848_d);
        tag.func_74768_a("z", field_145849_e);
    }

    /** Ticks the tile; the world calls it once a tick while the tile is loaded and valid. */
    public void func_145845_h() {}

    public Block func_145838_q() {
        if (field_145854_h == null) field_145854_h = field_145850_b.func_147439_a(field_145851_c, field_145848_d, field_145849_e);
        return field_145854_h;
    }

    /** Marks the chunk as changed and tells neighbours that compare the block's output. */
    public void func_70296_d() {
        if (field_145850_b != null) {
            field_145847_g = field_145850_b.func_72805_g(field_145851_c, field_145848_d, field_145849_e);
            // Minecraft then also updates neighbouring comparators when the block is not air; only
            // the chunk is marked here.
            field_145850_b.func_147476_b(field_145851_c, field_145848_d, field_145849_e, this);
        }
    }

    public double func_145833_n() { return 4096.0D; }

    public boolean func_145837_r() { return field_145846_f; }

    public void func_145843_s() { field_145846_f = true; }

    public void func_145829_t() { field_145846_f = false; }

    public void func_145836_u() {
        field_145854_h = null;
        field_145847_g = -1;
    }

    public boolean func_145842_c(int id, int value) { return false; }

    /** The packet that carries this tile's state to clients; none by default. */
    public Packet func_145844_m() { return null; }

    /** Forge: a description packet arrived on the client. */
    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {}

    /** Forge: the box a renderer must see for the tile to be drawn (the block's own cell). */
    public AxisAlignedBB getRenderBoundingBox() {
        // Forge derives the box from the block, using its collision box or a larger or unbounded
        // box for some blocks; here it is always the one-block cell.
        return AxisAlignedBB.func_72330_a(field_145851_c, field_145848_d, field_145849_e, field_145851_c + 1, field_145848_d + 1, field_145849_e + 1);
    }

    /** Forge: whether the tile is ticked. */
    public boolean canUpdate() { return true; }

    /** Forge: called when the tile's chunk unloads. */
    public void onChunkUnload() {}

    /** Forge: whether a block or metadata change replaces this tile (by default any change does). */
    public boolean shouldRefresh(Block oldBlock, Block newBlock, int oldMeta, int newMeta, World world, int x, int y, int z) {
        return true;
    }
}
