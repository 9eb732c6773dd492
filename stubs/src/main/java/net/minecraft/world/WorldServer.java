// Stand-in for Minecraft server worlds (host, not served): a dimension the server loads, ticks and saves; SRG member names.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

/**
 * Each tick ({@link #func_72835_b()}) moves time and weather on, loads the chunks Forge tickets
 * force, unloads queued chunks and runs the block events; the server then calls
 * {@link #func_72939_s()} to tick entities and tile entities.
 */
public class WorldServer extends World {
    private final MinecraftServer field_73061_a;
    public ChunkProviderServer field_73059_b;
    private final PlayerManager field_73063_M;
    private final Teleporter field_85177_Q;
    private final List<int[]> blockEvents = new ArrayList<>();
    private final List<Block> blockEventBlocks = new ArrayList<>();

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, String name, int dimension, WorldInfo info) {
        super(saveHandler, name, DimensionManager.createProviderFor(dimension), info);
        field_73061_a = server;
        field_73063_M = new PlayerManager(this, server == null ? 10 : server.viewDistance());
        field_85177_Q = new Teleporter(this);
    }

    @Override
    protected IChunkProvider func_72970_h() {
        field_73059_b = new ChunkProviderServer(this, field_73019_z.func_75763_a(field_73011_w), field_73011_w.func_76555_c());
        return field_73059_b;
    }

    public MinecraftServer func_73046_m() { return field_73061_a; }

    public PlayerManager func_73040_p() { return field_73063_M; }

    public Teleporter func_85176_s() { return field_85177_Q; }

    /**
     * Only time, weather, forced chunks, chunk unloading, player chunk updates and block events
     * move on here; Minecraft's server tick also spawns mobs, runs random and scheduled block
     * ticks and wakes sleeping players.
     */
    public void func_72835_b() {
        field_73011_w.updateWeather();
        field_72986_A.func_82572_b(field_72986_A.func_82573_f() + 1L);
        if (func_82736_K().func_82766_b("doDaylightCycle")) field_72986_A.func_76068_b(field_72986_A.func_76073_f() + 1L);
        int dimmed = func_72967_a(1.0F);
        if (dimmed != field_73008_k) field_73008_k = dimmed;
        for (ChunkCoordIntPair forced : ForgeChunkManager.getPersistentChunksFor(this).keySet()) {
            func_72964_e(forced.field_77276_a, forced.field_77275_b);
        }
        field_73059_b.func_73156_b();
        field_73063_M.func_72693_b();
        for (int i = 0; i < blockEvents.size(); i++) {
            int[] event = blockEvents.get(i);
            Block block = blockEventBlocks.get(i);
            // The event runs only on the server side here: no block-action packet goes to nearby
            // players, whereas Minecraft's server sends one when the block accepts the event.
            if (func_147439_a(event[0], event[1], event[2]) == block) block.func_149696_a(this, event[0], event[1], event[2], event[3], event[4]);
        }
        blockEvents.clear();
        blockEventBlocks.clear();
    }

    /** Queued for the end of the next world tick, once per identical event. */
    @Override
    public void func_147452_c(int x, int y, int z, Block block, int eventId, int eventParam) {
        for (int i = 0; i < blockEvents.size(); i++) {
            int[] event = blockEvents.get(i);
            if (event[0] == x && event[1] == y && event[2] == z && event[3] == eventId && event[4] == eventParam
                    && blockEventBlocks.get(i) == block) return;
        }
        blockEvents.add(new int[] {x, y, z, eventId, eventParam});
        blockEventBlocks.add(block);
    }

    @Override
    public void func_147471_g(int x, int y, int z) { field_73063_M.func_151250_a(x, y, z); }

    @Override
    public boolean func_72838_d(Entity entity) {
        boolean added = super.func_72838_d(entity);
        if (added && entity instanceof EntityPlayerMP) field_73063_M.func_72683_a((EntityPlayerMP) entity);
        return added;
    }

    @Override
    public void func_72973_f(Entity entity) {
        super.func_72973_f(entity);
        if (entity instanceof EntityPlayerMP) field_73063_M.func_72695_c((EntityPlayerMP) entity);
    }

    @Override
    public void func_72900_e(Entity entity) {
        super.func_72900_e(entity);
        if (entity instanceof EntityPlayerMP) field_73063_M.func_72695_c((EntityPlayerMP) entity);
    }

    /** Saves the saved data (the chunks are kept by the loader when they unload). */
    public void func_73044_a(boolean all, Object progress) {
        // Only saved data is written here; Minecraft's server also writes the level info and every
        // loaded chunk through the chunk provider.
        field_72988_C.func_75744_a();
        perWorldStorage.func_75744_a();
    }

    /** The world goes away: its chunks are saved and unloaded. */
    public void func_73041_k() {
        func_73044_a(true, null);
        field_73059_b.func_73240_a();
        field_147482_g.clear();
    }
}
