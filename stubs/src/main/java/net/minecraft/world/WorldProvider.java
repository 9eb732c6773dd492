// Stand-in for Minecraft dimensions (host, not served): a dimension's id, generator, sky and rules, with Forge's hooks; SRG member names.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.server.AppliedMixins;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.Vec3;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.WorldChunkManager;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderFlat;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public abstract class WorldProvider {
    public World field_76579_a;
    public WorldChunkManager field_76578_c;
    public boolean field_76575_d;
    public boolean field_76576_e;
    public float[] field_76573_f = new float[16];
    public int field_76574_g;

    /**
     * Only the world, the biome manager and the light table are set here; Minecraft's provider
     * also takes the world's terrain type and generator options at this step.
     */
    public final void func_76558_a(World world) {
        field_76579_a = world;
        func_76572_b();
        func_76556_a();
    }

    protected void func_76556_a() {
        for (int i = 0; i <= 15; ++i) {
            float f1 = 1.0F - i / 15.0F;
            field_76573_f[i] = (1.0F - f1) / (f1 * 3.0F + 1.0F);
        }
    }

    /**
     * This stub always uses a single plains biome; Minecraft's provider builds the biome manager
     * from the world's terrain type.
     */
    protected void func_76572_b() { field_76578_c = new WorldChunkManager(BiomeGenBase.field_76772_c); }

    /**
     * This stub always uses a flat generator seeded from the world; Minecraft's provider asks the
     * world's terrain type for its generator.
     */
    public IChunkProvider func_76555_c() { return new ChunkProviderFlat(field_76579_a, field_76579_a.func_72905_C()); }

    /** The sun's angle, 0 at noon, from the time of day. */
    public float func_76563_a(long worldTime, float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "func_76563_a", "(JF)F", "HEAD",
                null, worldTime, partialTicks);
        if (head.isCancelled()) return head.getReturnValue();
        int j = (int) (worldTime % 24000L);
        float f1 = (j + partialTicks) / 24000.0F - 0.25F;
        if (f1 < 0.0F) ++f1;
        if (f1 > 1.0F) --f1;
        float f2 = f1;
        f1 = 1.0F - (float) ((Math.cos(f1 * Math.PI) + 1.0D) / 2.0D);
        return f2 + (f1 - f2) / 3.0F;
    }

    /** The moon's phase (0 full to 4 new) at the time. */
    public int func_76559_b(long worldTime) {
        CallbackInfoReturnable<Integer> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "func_76559_b", "(J)I", "HEAD",
                null, worldTime);
        return head.isCancelled() ? head.getReturnValue() : (int) (worldTime / 24000L % 8L + 8L) % 8;
    }

    /** Forge: whether it is day here. */
    public boolean isDaytime() {
        CallbackInfoReturnable<Boolean> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "isDaytime", "()Z", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_76579_a.field_73008_k < 4;
    }

    /** Forge: how much the sun lights this dimension (0 at night, 1 at noon). */
    public float getSunBrightnessFactor(float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "getSunBrightnessFactor", "(F)F",
                "HEAD", null, partialTicks);
        if (head.isCancelled()) return head.getReturnValue();
        float f = 1.0F - ((float) Math.cos(field_76579_a.func_72826_c(partialTicks) * Math.PI * 2.0F) * 2.0F + 0.5F);
        return 1.0F - Math.max(0.0F, Math.min(1.0F, f));
    }

    /** Forge: how bright the moon is by its phase. */
    public float getCurrentMoonPhaseFactor() {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "getCurrentMoonPhaseFactor", "()F",
                "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : new float[] { 1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F }[
                func_76559_b(field_76579_a.field_72986_A.func_76073_f())];
    }

    public boolean func_76569_d() { return true; }

    public boolean func_76567_e() { return true; }

    public Vec3 func_76562_b(float celestialAngle, float partialTicks) {
        float f2 = (float) Math.cos(celestialAngle * Math.PI * 2.0F) * 2.0F + 0.5F;
        f2 = Math.max(0.0F, Math.min(1.0F, f2));
        return Vec3.func_72443_a(0.7529412F * (f2 * 0.94F + 0.06F), 0.84705883F * (f2 * 0.94F + 0.06F), 1.0F * (f2 * 0.91F + 0.09F));
    }

    public ChunkCoordinates func_76554_h() { return null; }

    public abstract String func_80007_l();

    /** Forge: the provider is told its dimension id before it registers its world. */
    public void setDimension(int dim) { field_76574_g = dim; }

    /** Forge: the folder of this dimension's data inside the world folder; null for the overworld. */
    public String getSaveFolder() { return field_76574_g == 0 ? null : "DIM" + field_76574_g; }

    /** Forge: sky colour, from the biome's temperature in the host; the stand-in keeps the plains sky. */
    public Vec3 getSkyColor(Entity cameraEntity, float partialTicks) { return field_76579_a.getSkyColorBody(cameraEntity, partialTicks); }

    /** Forge: the sun's brightness in this dimension. */
    public float getSunBrightness(float partialTicks) {
        CallbackInfoReturnable<Float> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "getSunBrightness", "(F)F", "HEAD",
                null, partialTicks);
        return head.isCancelled() ? head.getReturnValue() : field_76579_a.getSunBrightnessBody(partialTicks);
    }

    /** Forge: moves the world's rain and thunder on by a tick. */
    public void updateWeather() { field_76579_a.updateWeatherBody(); }

    public boolean canDoRainSnowIce(Chunk chunk) { return true; }

    public boolean canDoLightning(Chunk chunk) { return true; }

    /** Forge: how far one block here goes in another dimension (the Nether's is 8). */
    public double getMovementFactor() { return 1.0D; }

    /**
     * This stub always gives the exact world spawn; Forge scatters the spawn by the terrain type's
     * spawn fuzz in dimensions with a sky, except for players in adventure mode.
     */
    public ChunkCoordinates getRandomizedSpawnPoint() { return new ChunkCoordinates(field_76579_a.func_72861_E()); }

    public long getWorldTime() {
        CallbackInfoReturnable<Long> head = AppliedMixins.injectReturnable(this, WorldProvider.class, "getWorldTime", "()J", "HEAD", null);
        return head.isCancelled() ? head.getReturnValue() : field_76579_a.field_72986_A.func_76073_f();
    }

    public void setWorldTime(long time) { field_76579_a.field_72986_A.func_76068_b(time); }
}
