// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityCloudFX;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * The client's copy of the world the player is in. The client of a start reads the blocks of the
 * in-process server's world of that dimension, as the host's packets would bring them (a plain
 * copy, a test world, reads its own). Its tile entities are its own, as the host's client makes
 * them: each is a copy of the server's tile at that place, made from the server tile's saved data
 * when first read (or when its chunk comes within the server's view distance of the client's
 * player, as the host's chunk packets bring it), brought up to date from the server tile's
 * description packet at the start of each client tick ({@link #followSource}), and made anew when
 * the server's tile there is another. The copies tick with this world's update ({@link
 * #func_72939_s}), as the host's client ticks its tile entities.
 */
public class WorldClient extends World {
    private final WorldServer source;
    /** Per position: the server's tile and the client's copy of it. */
    private final Map<Long, TileEntity[]> tiles = new HashMap<>();

    public WorldClient() {
        source = null;
    }

    public WorldClient(WorldServer source) {
        super(null, "MpServer", DimensionManager.createProviderFor(source.field_73011_w.field_76574_g), source.func_72912_H());
        field_72995_K = true;
        this.source = source;
    }

    /** The server world this copy follows, or null. */
    public WorldServer source() { return source; }

    @Override
    public Block func_147439_a(int x, int y, int z) { return source != null ? source.func_147439_a(x, y, z) : super.func_147439_a(x, y, z); }

    @Override
    public int func_72805_g(int x, int y, int z) { return source != null ? source.func_72805_g(x, y, z) : super.func_72805_g(x, y, z); }

    @Override
    public TileEntity func_147438_o(int x, int y, int z) {
        if (source == null) return super.func_147438_o(x, y, z);
        TileEntity original = source.func_147438_o(x, y, z);
        // Positions pack into one long: x and z keep their low 26 bits, y its low 12.
        long key = ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
        if (original == null) {
            TileEntity[] gone = tiles.remove(key);
            if (gone != null) gone[1].func_145843_s();
            return null;
        }
        TileEntity[] pair = tiles.get(key);
        // pair[0] is compared by identity: another server tile at the place retires the old copy,
        // and a new one is made from the new tile's saved data.
        if (pair == null || pair[0] != original) {
            if (pair != null) pair[1].func_145843_s();
            NBTTagCompound saved = new NBTTagCompound();
            original.func_145841_b(saved);
            TileEntity copy = TileEntity.func_145827_c(saved);
            // Data no tile can be made from stores nothing, so each later read tries again.
            if (copy == null) return null;
            copy.func_145834_a(this);
            pair = new TileEntity[] {original, copy};
            tiles.put(key, pair);
            field_147482_g.add(copy);
        }
        return pair[1];
    }

    /**
     * The server's tiles' description packets reach their copies (at the start of each client tick);
     * the copy of a tile the server removed is removed too; the server's tiles within its view
     * distance of the client's player get their copies.
     */
    public void followSource() {
        tiles.values().removeIf(pair -> {
            if (!pair[0].func_145837_r()) return false;
            pair[1].func_145843_s();
            return true;
        });
        for (TileEntity[] pair : tiles.values()) {
            Packet packet = pair[0].func_145844_m();
            if (packet instanceof S35PacketUpdateTileEntity) pair[1].onDataPacket(null, (S35PacketUpdateTileEntity) packet);
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        Entity player = minecraft == null ? null : minecraft.field_71439_g;
        // Without a source, a player, or with the player in another world, only the syncing above
        // runs.
        if (source == null || player == null || player.field_70170_p != this) return;
        // With no running server, 10 chunks are used.
        int view = MinecraftServer.func_71276_C() == null ? 10 : MinecraftServer.func_71276_C().viewDistance();
        int chunkX = (int) Math.floor(player.field_70165_t) >> 4, chunkZ = (int) Math.floor(player.field_70161_v) >> 4;
        for (TileEntity tile : new ArrayList<>(source.field_147482_g)) {
            if (Math.abs((tile.field_145851_c >> 4) - chunkX) <= view && Math.abs((tile.field_145849_e >> 4) - chunkZ) <= view) {
                func_147438_o(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e);
            }
        }
    }

    /** The host's renderer shows the particle (here: the cloud) within 16 blocks of the view, as the particle setting allows. */
    @Override
    public void func_72869_a(String name, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Entity view = minecraft == null ? null : minecraft.field_71451_h;
        if (view == null) return;
        int setting = minecraft.field_71474_y.field_74362_aa;
        if (setting == 1 && field_73012_v.nextInt(3) == 0) setting = 2;
        double dx = view.field_70165_t - x, dy = view.field_70163_u - y, dz = view.field_70161_v - z;
        if (dx * dx + dy * dy + dz * dz > 16.0D * 16.0D || setting > 1) return;
        if (name.equals("cloud")) minecraft.field_71452_i.func_78873_a(new EntityCloudFX(this, x, y, z, vx, vy, vz));
    }
}
