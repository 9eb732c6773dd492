package com.velvelia.gtsr.common.dimension.framework;

import net.minecraft.entity.Entity;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Common base class for all GTSR custom-dimension world providers.
 *
 * <p>Concrete providers simply extend this and implement
 * {@link #func_76562_b(float, float)} (sky fog color) and
 * {@link #getSkyColor(Entity, float)} (sky color) — both are atmospheric
 * tints of the dimension and are not data-driven.</p>
 *
 * <p>What varies per-dimension is the registered {@link GTSRDimensionDef}
 * (chunk generator, names, seed salt). The base resolves the def from the
 * provider's dimension id through {@link DimensionRegistrar}.</p>
 *
 * <p>Dimensions without a registered def fall back to a plain
 * {@link GTSRChunkProviderBase}.</p>
 */
public abstract class GTSRWorldProviderBase extends WorldProvider {

    /** Resolved def for this dimension. Null for unregistered IDs. */
    protected GTSRDimensionDef def;

    /**
     * Final so subclasses cannot skip resolving the def.
     */
    @Override
    protected final void func_76572_b() {
        // The def is resolved before the chunk manager is built because it is passed to it, and
        // func_76555_c and func_80007_l read it later; an unregistered id leaves it null.
        this.def = DimensionRegistrar.defForDimension(field_76574_g);
        this.field_76578_c = new GTSRWorldChunkManager(field_76579_a.func_72905_C(), def);
        this.field_76575_d = false;
        this.field_76576_e = false;
    }

    @Override
    public final IChunkProvider func_76555_c() {
        // Offset the world seed by the def's salt so each registered dimension
        // gets distinct but reproducible terrain.
        long seed = field_76579_a.func_72905_C()
                + (def != null ? def.getSeedSalt() : 0L);
        // The salt is added with plain long arithmetic, which wraps on overflow; for example, seed
        // 100 plus salt 7 gives 107. With a null def the unsalted world seed goes to the fallback
        // provider.
        if (def != null) {
            return def.getChunkProviderFactory().create(field_76579_a, seed);
        }
        return new GTSRChunkProviderBase(field_76579_a, seed);
    }

    /** Sky fog color — subclass-specific atmospheric tint, not registry-driven. */
    @Override
    public abstract Vec3 func_76562_b(float partialTicks, float renderPass);

    /** Sky color — subclass-specific, not registry-driven. */
    public abstract Vec3 getSkyColor(Entity viewEntity, float pt);

    /**
     * If non-null, this value is used as the celestial angle instead of the
     * one computed from the world time. Returns null by default.
     */
    protected Float fixedCelestialAngle() {
        return null;
    }

    @Override
    public float func_76563_a(long time, float pt) {
        // A non-null override returns the same angle for every time value, so the sky never moves.
        Float fixed = fixedCelestialAngle();
        return fixed != null ? fixed.floatValue() : super.func_76563_a(time, pt);
    }

    @Override public boolean func_76567_e()      { return false; }
    @Override public boolean func_76569_d()      { return true;  }

    @Override
    public String func_80007_l() {
        // Unregistered dimensions all share this fixed name.
        return def != null ? def.getEnglishName() : "GTSR Dimension";
    }

    // ---------------------------------------------------------------------
    // Default provider
    // ---------------------------------------------------------------------

    /**
     * Default concrete provider with fixed gray-blue fog and sky colors.
     */
    public static class Skeleton extends GTSRWorldProviderBase {
        @Override
        public Vec3 func_76562_b(float partialTicks, float renderPass) {
            return Vec3.func_72443_a(0.2, 0.2, 0.25);
        }

        @Override
        public Vec3 getSkyColor(Entity viewEntity, float pt) {
            return Vec3.func_72443_a(0.2, 0.2, 0.3);
        }
    }
}
