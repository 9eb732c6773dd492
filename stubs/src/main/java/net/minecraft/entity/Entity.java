// Stand-in for Minecraft entities (host, not served): position, motion, bounding box, per-entity NBT; SRG member names.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.AppliedMixins;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public abstract class Entity {
    public World field_70170_p;
    public double field_70169_q;
    public double field_70167_r;
    public double field_70166_s;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public double field_70142_S;
    public double field_70137_T;
    public double field_70136_U;
    public double field_70159_w;
    public double field_70181_x;
    public double field_70179_y;
    public float field_70177_z;
    public float field_70125_A;
    public float field_70126_B;
    public float field_70127_C;
    public final AxisAlignedBB field_70121_D = AxisAlignedBB.func_72330_a(0, 0, 0, 0, 0, 0);
    public boolean field_70156_m;
    public boolean field_70133_I;
    public boolean field_70128_L;
    public float field_70130_N = 0.6F;
    public float field_70131_O = 1.8F;
    public float field_70143_R;
    public int field_70173_aa;
    public int field_70172_ad;
    public int field_71093_bK;
    protected DataWatcher field_70180_af = new DataWatcher(this);
    protected UUID field_96093_i = UUID.randomUUID();
    /** Forge: the entity's own NBT, saved with it; players keep PlayerPersisted inside it. */
    private NBTTagCompound customEntityData;

    public Entity(World world) {
        field_70170_p = world;
        func_70107_b(0, 0, 0);
        if (world != null) field_71093_bK = world.field_73011_w == null ? 0 : world.field_73011_w.field_76574_g;
        // No watcher slots are declared first here; the host's constructor takes 0 and 1 (flags
        // and air) before func_70088_a, so those ids clash only there.
        func_70088_a();
    }

    protected abstract void func_70088_a();

    protected abstract void func_70037_a(NBTTagCompound tag);

    protected abstract void func_70014_b(NBTTagCompound tag);

    public UUID func_110124_au() { return field_96093_i; }

    public void func_70029_a(World world) { field_70170_p = world; }

    /** Moves the entity and its bounding box, centred on x/z with the feet at y. */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        float half = field_70130_N / 2.0F;
        field_70121_D.func_72324_b(x - half, y, z - half, x + half, y + field_70131_O, z + half);
    }

    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        field_70142_S = field_70169_q = x;
        field_70137_T = field_70167_r = y;
        field_70136_U = field_70166_s = z;
        field_70126_B = field_70177_z = yaw;
        field_70127_C = field_70125_A = pitch;
        func_70107_b(x, y, z);
    }

    public void func_70080_a(double x, double y, double z, float yaw, float pitch) { func_70012_b(x, y, z, yaw, pitch); }

    protected void func_70105_a(float width, float height) {
        field_70130_N = width;
        field_70131_O = height;
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
    }

    public void func_70106_y() { field_70128_L = true; }

    public boolean func_70089_S() { return !field_70128_L; }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x;
        double dy = field_70163_u - y;
        double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_70068_e(Entity other) {
        return func_70092_e(other.field_70165_t, other.field_70163_u, other.field_70161_v);
    }

    public float func_70047_e() { return 0.0F; }

    public void func_70024_g(double x, double y, double z) {
        field_70159_w += x;
        field_70181_x += y;
        field_70179_y += z;
        field_70133_I = true;
    }

    public boolean func_70067_L() { return false; }

    /** Plain entities take no damage. */
    public boolean func_70097_a(DamageSource source, float amount) { return false; }

    /**
     * Always false here; the host reads the sneak flag from watcher slot 0.
     */
    public boolean func_70093_af() { return false; }

    /**
     * This gives the Java class name; the host gives the translated registered name, or "generic"
     * for an unregistered entity.
     */
    public String func_70005_c_() { return getClass().getSimpleName(); }

    /** One tick: remembers the previous position and rotation. */
    public void func_70071_h_() {
        // The host's tick also handles fire, water, portals and falling below the world; none of
        // that runs here.
        field_70169_q = field_70142_S = field_70165_t;
        field_70167_r = field_70137_T = field_70163_u;
        field_70166_s = field_70136_U = field_70161_v;
        field_70126_B = field_70177_z;
        field_70127_C = field_70125_A;
        field_70173_aa++;
    }

    /** How much an explosion this entity causes loses going through the block. */
    public float func_145772_a(Explosion explosion, World world, int x, int y, int z, Block block) {
        return block.getExplosionResistance(this, world, x, y, z, explosion.field_77284_b, explosion.field_77285_c, explosion.field_77282_d);
    }

    /** Whether an explosion this entity causes breaks the block. */
    public boolean func_145774_a(Explosion explosion, World world, int x, int y, int z, Block block, float strength) {
        CallbackInfoReturnable<Boolean> head = AppliedMixins.injectReturnable(this, Entity.class, "func_145774_a",
                "(Lnet/minecraft/world/Explosion;Lnet/minecraft/world/World;IIILnet/minecraft/block/Block;F)Z", "HEAD", null,
                explosion, world, x, y, z, block, strength);
        if (head.isCancelled()) return head.getReturnValue();
        return true;
    }

    /** Forge: the entity's persistent data compound, created on first use. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) customEntityData = new NBTTagCompound();
        return customEntityData;
    }

    /** The packed sky and block light at the entity's block. */
    public int func_70070_b(float partialTicks) {
        // This samples the block at the feet; the host samples two thirds up the box and gives 0
        // in unloaded chunks.
        return field_70170_p == null ? 0 : field_70170_p.func_72802_i((int) Math.floor(field_70165_t),
                (int) Math.floor(field_70163_u), (int) Math.floor(field_70161_v), 0);
    }
}
