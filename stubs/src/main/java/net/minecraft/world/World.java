// Stand-in for Minecraft worlds and blocks (host, not served): a world stores blocks, metadata and tile entities; SRG member names.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.server.AppliedMixins;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderFlat;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.SaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks, metadata and tile entities by position, kept in the chunks of the world's chunk
 * provider; positions outside 0..255 in height read as air. Entities and players are held in
 * lists and ticked with the loaded tile entities by {@link #func_72939_s()}. Light: no block
 * emits light, and sky light is 15 above the highest non-air block of a column and 0 below it.
 */
public abstract class World implements IBlockAccess {
    public boolean field_72995_K;
    public final WorldProvider field_73011_w;
    public Random field_73012_v = new Random();
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    /** Tile entities that tick with the world, in the order they were added. */
    public final List<TileEntity> field_147482_g = new ArrayList<>();
    private final List<TileEntity> field_147484_a = new ArrayList<>();
    private final List<TileEntity> field_147483_b = new ArrayList<>();
    private boolean field_147481_N;
    protected WorldInfo field_72986_A;
    protected final ISaveHandler field_73019_z;
    protected IChunkProvider field_73020_y;
    public MapStorage field_72988_C;
    /** Forge: saved data of this dimension alone (mapStorage is shared by all dimensions). */
    public MapStorage perWorldStorage;
    public int field_73008_k;
    public float field_73003_n;
    public float field_73004_o;
    public float field_73018_p;
    public float field_73017_q;

    /** A world with no save folder and the overworld's provider (the client's copy, a test world). */
    protected World() {
        this(null, "MpServer", new WorldProviderSurface(), new WorldInfo(0L, "MpServer"));
        field_72995_K = true;
    }

    protected World(ISaveHandler saveHandler, String name, WorldProvider provider, WorldInfo info) {
        field_73019_z = saveHandler;
        field_72986_A = info;
        field_73011_w = provider;
        field_72988_C = new MapStorage(saveHandler);
        provider.func_76558_a(this);
        field_73020_y = func_72970_h();
        perWorldStorage = saveHandler instanceof SaveHandler
                ? new MapStorage(((SaveHandler) saveHandler).forFolder(provider.getSaveFolder())) : new MapStorage(null);
    }

    /** The chunk provider: the client keeps plain chunks; a server world loads them through its generator. */
    protected IChunkProvider func_72970_h() {
        return new ChunkProviderFlat(this, 0L) {
            private final java.util.Map<Long, Chunk> chunks = new java.util.HashMap<>();

            @Override public Chunk func_73154_d(int x, int z) { return func_73158_c(x, z); }
            @Override public Chunk func_73158_c(int x, int z) {
                return chunks.computeIfAbsent(ChunkCoordIntPair.func_77272_a(x, z), key -> super.func_73154_d(x, z));
            }
            @Override public List func_73155_a(net.minecraft.entity.EnumCreatureType type, int x, int y, int z) {
                return new ArrayList<>();
            }
        };
    }

    public IChunkProvider func_72863_F() { return field_73020_y; }

    public Chunk func_72964_e(int chunkX, int chunkZ) { return field_73020_y.func_73154_d(chunkX, chunkZ); }

    public Chunk func_72938_d(int x, int z) { return func_72964_e(x >> 4, z >> 4); }

    protected boolean func_72916_c(int chunkX, int chunkZ) { return field_73020_y.func_73149_a(chunkX, chunkZ); }

    /** Whether the block's chunk is loaded (and the height is inside the world). */
    public boolean func_72899_e(int x, int y, int z) { return y >= 0 && y < 256 && func_72916_c(x >> 4, z >> 4); }

    @Override
    public Block func_147439_a(int x, int y, int z) {
        if (y < 0 || y >= 256) return Blocks.field_150350_a;
        return func_72964_e(x >> 4, z >> 4).func_150810_a(x & 15, y, z & 15);
    }

    @Override
    public int func_72805_g(int x, int y, int z) {
        if (y < 0 || y >= 256) return 0;
        return func_72964_e(x >> 4, z >> 4).func_76628_c(x & 15, y, z & 15);
    }

    @Override public boolean func_147437_c(int x, int y, int z) { return func_147439_a(x, y, z) == Blocks.field_150350_a; }

    /**
     * Sets a block and its metadata. Flag 1 tells the neighbours, flag 2 marks the block for
     * sending to clients; a block that has a tile entity for the metadata gets a new one, as the
     * host's chunk does. Returns whether anything changed.
     */
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        if (x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000 || y < 0 || y >= 256) return false;
        Chunk chunk = func_72964_e(x >> 4, z >> 4);
        Block old = chunk.func_150810_a(x & 15, y, z & 15);
        boolean changed = chunk.func_150807_a(x & 15, y, z & 15, block, meta);
        if (changed) {
            if ((flags & 2) != 0) func_147471_g(x, y, z);
            if (!field_72995_K && (flags & 1) != 0) func_147444_c(x, y, z, old);
        }
        AppliedMixins.injectReturnable(this, World.class, "func_147465_d", "(IIILnet/minecraft/block/Block;II)Z", "RETURN", changed,
                x, y, z, block, meta, flags);
        return changed;
    }

    public boolean func_147468_f(int x, int y, int z) { return func_147465_d(x, y, z, Blocks.field_150350_a, 0, 3); }

    /** An explosion that breaks blocks (smoking) or only hurts, centred at the position. */
    public boolean func_72921_c(int x, int y, int z, int meta, int flags) {
        if (y < 0 || y >= 256) return false;
        Chunk chunk = func_72964_e(x >> 4, z >> 4);
        Block block = chunk.func_150810_a(x & 15, y, z & 15);
        boolean changed = AppliedMixins.wrapOperation(this, World.class, "func_72921_c", "(IIIII)Z",
                "Lnet/minecraft/world/chunk/Chunk;func_76589_b(IIII)Z",
                operands -> ((Chunk) operands[0]).func_76589_b((Integer) operands[1], (Integer) operands[2], (Integer) operands[3],
                        (Integer) operands[4]), chunk, x & 15, y, z & 15, meta);
        if (changed) {
            if ((flags & 2) != 0) func_147471_g(x, y, z);
            if (!field_72995_K && (flags & 1) != 0) func_147444_c(x, y, z, block);
        }
        AppliedMixins.injectReturnable(this, World.class, "func_72921_c", "(IIIII)Z", "RETURN", changed, x, y, z, meta, flags);
        return changed;
    }

    /** Tells the six neighbours that the block at x, y, z changed. */
    public void func_147444_c(int x, int y, int z, Block changed) {
        func_147460_e(x - 1, y, z, changed);
        func_147460_e(x + 1, y, z, changed);
        func_147460_e(x, y - 1, z, changed);
        func_147460_e(x, y + 1, z, changed);
        func_147460_e(x, y, z - 1, changed);
        func_147460_e(x, y, z + 1, changed);
    }

    public void func_147460_e(int x, int y, int z, Block changed) {
        if (field_72995_K || !func_72899_e(x, y, z)) return;
        func_147439_a(x, y, z).func_149695_a(this, x, y, z, changed);
    }

    /** Marks a block for sending to the clients watching it; a server world sends it, others ignore it. */
    public void func_147471_g(int x, int y, int z) {}

    public void func_147458_c(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    public void func_147451_t(int x, int y, int z) {}

    /** A block event: the block handles it now (a server world queues it for the end of the tick). */
    public void func_147452_c(int x, int y, int z, Block block, int eventId, int eventParam) {
        block.func_149696_a(this, x, y, z, eventId, eventParam);
    }

    @Override
    public TileEntity func_147438_o(int x, int y, int z) {
        if (y < 0 || y >= 256) return null;
        if (field_147481_N) {
            for (TileEntity tile : field_147484_a) {
                if (!tile.func_145837_r() && tile.field_145851_c == x && tile.field_145848_d == y && tile.field_145849_e == z) return tile;
            }
        }
        return func_72964_e(x >> 4, z >> 4).func_150806_e(x & 15, y, z & 15);
    }

    /** Puts a tile entity at a position (whose block must have one); it ticks while its chunk is loaded. */
    public void func_147455_a(int x, int y, int z, TileEntity tile) {
        if (tile == null || tile.func_145837_r()) return;
        if (field_147481_N) {
            tile.field_145851_c = x;
            tile.field_145848_d = y;
            tile.field_145849_e = z;
            tile.func_145834_a(this);
            field_147484_a.removeIf(other -> other.field_145851_c == x && other.field_145848_d == y && other.field_145849_e == z);
            field_147484_a.add(tile);
            return;
        }
        Chunk chunk = func_72964_e(x >> 4, z >> 4);
        chunk.func_150812_a(x & 15, y, z & 15, tile);
        if (chunk.field_150816_i.get(new ChunkPosition(x & 15, y, z & 15)) == tile && chunk.field_76636_d
                && !field_147482_g.contains(tile)) {
            field_147482_g.add(tile);
        }
    }

    public void func_147475_p(int x, int y, int z) {
        TileEntity tile = func_147438_o(x, y, z);
        if (tile != null && field_147481_N) {
            tile.func_145843_s();
            field_147484_a.remove(tile);
        } else {
            if (tile != null) {
                field_147484_a.remove(tile);
                field_147482_g.remove(tile);
            }
            func_72964_e(x >> 4, z >> 4).func_150805_f(x & 15, y, z & 15);
        }
    }

    /** Tile entities of a chunk that loaded start ticking. */
    public void func_147448_a(Collection<TileEntity> tiles) {
        if (field_147481_N) field_147484_a.addAll(tiles);
        else for (TileEntity tile : tiles) if (!field_147482_g.contains(tile)) field_147482_g.add(tile);
    }

    /** A tile entity of a chunk that unloaded stops ticking at the next update. */
    public void func_147457_a(TileEntity tile) { field_147483_b.add(tile); }

    /** Forge: the tile's chunk changed (a tile saved its state). */
    public void func_147476_b(int x, int y, int z, TileEntity tile) {
        if (func_72899_e(x, y, z)) func_72938_d(x, z).func_76630_e();
    }

    public boolean func_72838_d(Entity entity) {
        int chunkX = (int) Math.floor(entity.field_70165_t / 16.0D);
        int chunkZ = (int) Math.floor(entity.field_70161_v / 16.0D);
        if (!(entity instanceof EntityPlayer) && !func_72916_c(chunkX, chunkZ)) return false;
        entity.func_70029_a(this);
        entity.field_71093_bK = field_73011_w.field_76574_g;
        if (entity instanceof EntityPlayer) field_73010_i.add((EntityPlayer) entity);
        field_72996_f.add(entity);
        return true;
    }

    public void func_72900_e(Entity entity) {
        entity.func_70106_y();
        if (entity instanceof EntityPlayer) field_73010_i.remove(entity);
    }

    /** Takes an entity out of the world now (as a dimension change does). */
    public void func_72973_f(Entity entity) {
        field_72996_f.remove(entity);
        field_73010_i.remove(entity);
    }

    /**
     * One update: every entity ticks (dead ones leave), then every loaded tile entity that wants
     * updates ticks; invalid ones are dropped. Tiles added while ticking join at the end.
     */
    public void func_72939_s() {
        for (Entity entity : new ArrayList<>(field_72996_f)) {
            if (!entity.field_70128_L) entity.func_70071_h_();
            if (entity.field_70128_L) {
                field_72996_f.remove(entity);
                field_73010_i.remove(entity);
            }
        }
        field_147481_N = true;
        if (!field_147483_b.isEmpty()) {
            field_147482_g.removeAll(field_147483_b);
            field_147483_b.clear();
        }
        for (TileEntity tile : new ArrayList<>(field_147482_g)) {
            if (!tile.func_145837_r() && tile.func_145830_o() && tile.canUpdate()
                    && func_72899_e(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e)) {
                tile.func_145845_h();
            }
            if (tile.func_145837_r()) {
                field_147482_g.remove(tile);
                if (func_72916_c(tile.field_145851_c >> 4, tile.field_145849_e >> 4)) {
                    Chunk chunk = func_72964_e(tile.field_145851_c >> 4, tile.field_145849_e >> 4);
                    ChunkPosition position = new ChunkPosition(tile.field_145851_c & 15, tile.field_145848_d, tile.field_145849_e & 15);
                    if (chunk.field_150816_i.get(position) == tile) chunk.field_150816_i.remove(position);
                }
            }
        }
        field_147481_N = false;
        for (TileEntity tile : new ArrayList<>(field_147484_a)) {
            if (tile.func_145837_r()) continue;
            if (!field_147482_g.contains(tile)) field_147482_g.add(tile);
            if (func_72916_c(tile.field_145851_c >> 4, tile.field_145849_e >> 4)) {
                func_72964_e(tile.field_145851_c >> 4, tile.field_145849_e >> 4)
                        .func_150812_a(tile.field_145851_c & 15, tile.field_145848_d, tile.field_145849_e & 15, tile);
            }
        }
        field_147484_a.clear();
    }

    /** Entities of the type whose boxes meet the box. */
    public List func_72872_a(Class<?> type, AxisAlignedBB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : field_72996_f) {
            if (type.isInstance(entity) && entity.field_70121_D.func_72326_a(box)) found.add(entity);
        }
        return found;
    }

    public List func_72839_b(Entity except, AxisAlignedBB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : field_72996_f) {
            if (entity != except && entity.field_70121_D.func_72326_a(box)) found.add(entity);
        }
        return found;
    }

    /** The boxes of the full blocks (and collidable entities) that meet the box. */
    public List func_72945_a(Entity entity, AxisAlignedBB box) {
        List<AxisAlignedBB> found = new ArrayList<>();
        for (int x = (int) Math.floor(box.field_72340_a); x < Math.floor(box.field_72336_d + 1.0D); x++) {
            for (int z = (int) Math.floor(box.field_72339_c); z < Math.floor(box.field_72334_f + 1.0D); z++) {
                if (!func_72899_e(x, 64, z)) continue;
                for (int y = (int) Math.floor(box.field_72338_b) - 1; y < Math.floor(box.field_72337_e + 1.0D); y++) {
                    if (func_147437_c(x, y, z)) continue;
                    AxisAlignedBB block = AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 1, z + 1);
                    if (block.func_72326_a(box)) found.add(block);
                }
            }
        }
        for (Object other : func_72839_b(entity, box.func_72314_b(0.25D, 0.25D, 0.25D))) {
            Entity near = (Entity) other;
            if (near.func_70067_L() && near.field_70121_D.func_72326_a(box)) found.add(near.field_70121_D);
        }
        return found;
    }

    /** No living, collidable entity stands in the box. */
    public boolean func_72855_b(AxisAlignedBB box) {
        for (Entity entity : field_72996_f) {
            if (!entity.field_70128_L && entity.field_70156_m && entity.field_70121_D.func_72326_a(box)) return false;
        }
        return true;
    }

    /**
     * The first non-air block on the segment, stepping block by block; null if none. Every
     * stand-in block is a full cube.
     */
    public MovingObjectPosition func_72933_a(Vec3 from, Vec3 to) {
        double dx = to.field_72450_a - from.field_72450_a;
        double dy = to.field_72448_b - from.field_72448_b;
        double dz = to.field_72449_c - from.field_72449_c;
        int x = (int) Math.floor(from.field_72450_a);
        int y = (int) Math.floor(from.field_72448_b);
        int z = (int) Math.floor(from.field_72449_c);
        int endX = (int) Math.floor(to.field_72450_a);
        int endY = (int) Math.floor(to.field_72448_b);
        int endZ = (int) Math.floor(to.field_72449_c);
        int stepX = Integer.signum((int) Math.signum(dx));
        int stepY = Integer.signum((int) Math.signum(dy));
        int stepZ = Integer.signum((int) Math.signum(dz));
        double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 : x) - from.field_72450_a) / dx;
        double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 : y) - from.field_72448_b) / dy;
        double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 : z) - from.field_72449_c) / dz;
        double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        double t = 0.0D;
        int side = -1;
        for (int steps = 0; steps <= 200; steps++) {
            if (!func_147437_c(x, y, z)) {
                Vec3 hit = Vec3.func_72443_a(from.field_72450_a + dx * t, from.field_72448_b + dy * t, from.field_72449_c + dz * t);
                return new MovingObjectPosition(x, y, z, side, hit);
            }
            if (x == endX && y == endY && z == endZ) return null;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                side = stepX > 0 ? 4 : 5;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                side = stepY > 0 ? 0 : 1;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                side = stepZ > 0 ? 2 : 3;
            }
            if (t > 1.0D) return null;
        }
        return null;
    }

    /** How much of the box the point sees: the share of sample points in the box with no block between. */
    public float func_72842_a(Vec3 point, AxisAlignedBB box) {
        double stepX = 1.0D / ((box.field_72336_d - box.field_72340_a) * 2.0D + 1.0D);
        double stepY = 1.0D / ((box.field_72337_e - box.field_72338_b) * 2.0D + 1.0D);
        double stepZ = 1.0D / ((box.field_72334_f - box.field_72339_c) * 2.0D + 1.0D);
        int seen = 0;
        int total = 0;
        for (float fx = 0.0F; fx <= 1.0F; fx = (float) (fx + stepX)) {
            for (float fy = 0.0F; fy <= 1.0F; fy = (float) (fy + stepY)) {
                for (float fz = 0.0F; fz <= 1.0F; fz = (float) (fz + stepZ)) {
                    Vec3 sample = Vec3.func_72443_a(box.field_72340_a + (box.field_72336_d - box.field_72340_a) * fx,
                            box.field_72338_b + (box.field_72337_e - box.field_72338_b) * fy,
                            box.field_72339_c + (box.field_72334_f - box.field_72339_c) * fz);
                    if (func_72933_a(sample, point) == null) ++seen;
                    ++total;
                }
            }
        }
        return total == 0 ? 0.0F : (float) seen / (float) total;
    }

    public Explosion func_72876_a(Entity exploder, double x, double y, double z, float size, boolean smoking) {
        return func_72885_a(exploder, x, y, z, size, false, smoking);
    }

    /** An explosion: Forge's Start event may stop it, else it finds and breaks its blocks. */
    public Explosion func_72885_a(Entity exploder, double x, double y, double z, float size, boolean flaming, boolean smoking) {
        Explosion explosion = new Explosion(this, exploder, x, y, z, size);
        explosion.field_77286_a = flaming;
        explosion.field_82755_b = smoking;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        explosion.func_77278_a();
        explosion.func_77279_a(true);
        return explosion;
    }

    /** Sounds are heard by clients only; a server world plays none. */
    public void func_72908_a(double x, double y, double z, String sound, float volume, float pitch) {}

    public void func_72869_a(String particle, double x, double y, double z, double vx, double vy, double vz) {}

    public long func_72905_C() { return field_72986_A.func_76063_b(); }

    public long func_82737_E() { return field_72986_A.func_82573_f(); }

    public long func_72820_D() {
        CallbackInfoReturnable<Long> head = AppliedMixins.injectReturnable(this, World.class, "func_72820_D", "()J", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.getWorldTime();
    }

    /** The sun's angle (0 at noon, 0.5 at midnight) at the world's time. */
    public float func_72826_c(float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, World.class, "func_72826_c", "(F)F", "HEAD", null,
                partialTicks);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.func_76563_a(field_72986_A.func_76073_f(), partialTicks);
    }

    /** The moon's phase (0 full to 4 new) at the world's time. */
    public int func_72853_d() {
        CallbackInfoReturnable<Integer> head = AppliedMixins.injectReturnable(this, World.class, "func_72853_d", "()I", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.func_76559_b(field_72986_A.func_76073_f());
    }

    /** How bright the moon is by its phase. */
    public float func_130001_d() {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, World.class, "func_130001_d", "()F", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.getCurrentMoonPhaseFactor();
    }

    /** Forge: how much the sun lights the world (0 at night, 1 at noon). */
    public float getSunBrightnessFactor(float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, World.class, "getSunBrightnessFactor", "(F)F", "HEAD",
                null, partialTicks);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.getSunBrightnessFactor(partialTicks);
    }

    public WorldInfo func_72912_H() { return field_72986_A; }

    public GameRules func_82736_K() { return field_72986_A.func_82574_x(); }

    public ISaveHandler func_72860_G() { return field_73019_z; }

    public ChunkCoordinates func_72861_E() {
        return new ChunkCoordinates(field_72986_A.func_76079_c(), field_72986_A.func_76075_d(), field_72986_A.func_76074_e());
    }

    public boolean func_72896_J() { return func_72867_j(1.0F) > 0.2D; }

    public boolean func_72911_I() { return func_72819_i(1.0F) > 0.9D; }

    public float func_72867_j(float partialTicks) { return field_73003_n + (field_73004_o - field_73003_n) * partialTicks; }

    public float func_72819_i(float partialTicks) {
        return (field_73018_p + (field_73017_q - field_73018_p) * partialTicks) * func_72867_j(partialTicks);
    }

    /** How much the sky light is dimmed (0 by day, up to 11 at night and in rain). */
    public int func_72967_a(float partialTicks) {
        CallbackInfoReturnable<Integer> head = AppliedMixins.injectReturnable(this, World.class, "func_72967_a", "(F)I", "HEAD", null,
                partialTicks);
        if (head.isCancelled()) return head.getReturnValue();
        float angle = func_72826_c(partialTicks);
        float f2 = 1.0F - ((float) Math.cos(angle * Math.PI * 2.0F) * 2.0F + 0.5F);
        f2 = Math.max(0.0F, Math.min(1.0F, f2));
        f2 = 1.0F - f2;
        f2 = (float) (f2 * (1.0D - func_72867_j(partialTicks) * 5.0F / 16.0D));
        f2 = (float) (f2 * (1.0D - func_72819_i(partialTicks) * 5.0F / 16.0D));
        f2 = 1.0F - f2;
        return (int) (f2 * 11.0F);
    }

    /** Whether it is day (Forge asks the provider). */
    public boolean func_72935_r() {
        CallbackInfoReturnable<Boolean> head = AppliedMixins.injectReturnable(this, World.class, "func_72935_r", "()Z", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.isDaytime();
    }

    /** The sky colour the provider gives (Forge routes it there). */
    public Vec3 func_72833_a(Entity entity, float partialTicks) {
        Vec3 color = field_73011_w.getSkyColor(entity, partialTicks);
        CallbackInfoReturnable<Vec3> info = AppliedMixins.injectReturnable(this, World.class, "func_72833_a",
                "(Lnet/minecraft/entity/Entity;F)Lnet/minecraft/util/Vec3;", "RETURN", color, entity, partialTicks);
        return info.getReturnValue();
    }

    /** The fog colour at the sun's angle. */
    public Vec3 func_72948_g(float partialTicks) {
        Vec3 color = field_73011_w.func_76562_b(func_72826_c(partialTicks), partialTicks);
        CallbackInfoReturnable<Vec3> info = AppliedMixins.injectReturnable(this, World.class, "func_72948_g",
                "(F)Lnet/minecraft/util/Vec3;", "RETURN", color, partialTicks);
        return info.getReturnValue();
    }

    /** The sun's brightness the provider gives (Forge routes it there). */
    public float func_72971_b(float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, World.class, "func_72971_b", "(F)F", "HEAD", null,
                partialTicks);
        return head.isCancelled() ? head.getReturnValue() : field_73011_w.getSunBrightness(partialTicks);
    }

    /** Forge: the sun's brightness, 0.2 at night up to 1 by day. */
    public float getSunBrightnessBody(float partialTicks) {
        float angle = func_72826_c(partialTicks);
        float f2 = 1.0F - ((float) Math.cos(angle * Math.PI * 2.0F) * 2.0F + 0.2F);
        f2 = Math.max(0.0F, Math.min(1.0F, f2));
        f2 = 1.0F - f2;
        f2 = (float) (f2 * (1.0D - func_72867_j(partialTicks) * 5.0F / 16.0D));
        f2 = (float) (f2 * (1.0D - func_72819_i(partialTicks) * 5.0F / 16.0D));
        return f2 * 0.8F + 0.2F;
    }

    /** Forge: the plains sky colour dimmed by the time of day. */
    public Vec3 getSkyColorBody(Entity entity, float partialTicks) {
        float angle = func_72826_c(partialTicks);
        float f2 = (float) Math.cos(angle * Math.PI * 2.0F) * 2.0F + 0.5F;
        f2 = Math.max(0.0F, Math.min(1.0F, f2));
        return Vec3.func_72443_a(0.47843137F * f2, 0.6509804F * f2, 1.0F * f2);
    }

    /** Forge: rain and thunder fade towards the world info's flags. */
    public void updateWeatherBody() {
        field_73018_p = field_73017_q;
        field_73017_q += field_72986_A.func_76061_m() ? 0.01F : -0.01F;
        field_73017_q = Math.max(0.0F, Math.min(1.0F, field_73017_q));
        field_73003_n = field_73004_o;
        field_73004_o += field_72986_A.func_76059_o() ? 0.01F : -0.01F;
        field_73004_o = Math.max(0.0F, Math.min(1.0F, field_73004_o));
    }

    /** Players may change blocks anywhere unless the provider forbids it. */
    public boolean func_72962_a(EntityPlayer player, int x, int y, int z) { return true; }

    /** Sky light in bits 20-23 and block light in bits 4-7, block light raised to at least the minimum. */
    @Override public int func_72802_i(int x, int y, int z, int minBlockLight) {
        int sky = 15;
        for (int above = y + 1; above < func_72800_K(); above++) {
            if (!func_147437_c(x, above, z)) {
                sky = 0;
                break;
            }
        }
        return sky << 20 | Math.max(0, minBlockLight) << 4;
    }

    /** No stand-in block provides redstone power. */
    @Override public int func_72879_k(int x, int y, int z, int side) { return 0; }

    @Override public BiomeGenBase func_72807_a(int x, int z) { return field_73011_w.field_76578_c.func_76935_a(x, z); }

    @Override public int func_72800_K() { return 256; }

    public int func_72940_L() { return field_73011_w.field_76576_e ? 128 : 256; }

    @Override public boolean func_72806_N() { return false; }

    public boolean isSideSolid(int x, int y, int z, ForgeDirection side) { return isSideSolid(x, y, z, side, false); }

    /** Every stand-in block is a full solid cube. */
    @Override public boolean isSideSolid(int x, int y, int z, ForgeDirection side, boolean defaultValue) {
        if (!func_72899_e(x, y, z)) return defaultValue;
        return !func_147437_c(x, y, z);
    }

    /** Forge: the chunks forced by tickets in this world. */
    public com.google.common.collect.ImmutableSetMultimap<ChunkCoordIntPair, net.minecraftforge.common.ForgeChunkManager.Ticket> getPersistentChunks() {
        return net.minecraftforge.common.ForgeChunkManager.getPersistentChunksFor(this);
    }
}
