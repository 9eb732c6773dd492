/*
 * Holds one dimension's fixed settings plus a biome list filled after construction and a resolved
 * id written by the registrar. Only isEnabled combines the two states: configuration alone decides
 * whether registration is tried, while a dimension counts as on only once registered and still
 * configured.
 */
package com.velvelia.gtsr.common.dimension.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Describes one GTSR dimension: its ids, names, seed salt, provider, chunk generator and biomes.
 * The resolved dimension id is set once {@link DimensionRegistrar} has registered it, and stays -1
 * when the dimension is off or its ids were taken.
 */
public final class GTSRDimensionDef {

    /** Makes the dimension's chunk generator for a world and its salted seed. */
    @FunctionalInterface
    public interface ChunkProviderFactory {
        IChunkProvider create(World world, long seed);
    }

    /** A biome of the dimension with its weight among the others. */
    public static final class BiomeEntry {
        public final BiomeGenBase biome;
        public final int weight;

        BiomeEntry(BiomeGenBase biome, int weight) {
            this.biome = biome;
            this.weight = weight;
        }
    }

    private final String key;
    private final String englishName;
    /**
     * Mixed into the world seed by the biome chooser, so two dimensions of one world get different
     * layouts.
     */
    private final long seedSalt;
    private final int dimId;
    private final int providerId;
    /**
     * Read on every call, so a configuration change shows in isEnabled and isConfiguredOn without
     * rebuilding the definition.
     */
    private final BooleanSupplier enabled;
    private final Class<? extends WorldProvider> providerClass;
    private final ChunkProviderFactory chunkProviderFactory;
    private final List<BiomeEntry> biomes = new ArrayList<>();
    /**
     * -1 means not registered; only setResolvedDimId changes it.
     */
    private int resolvedDimId = -1;

    public GTSRDimensionDef(String key, String englishName, long seedSalt, int dimId, int providerId,
            BooleanSupplier enabled, Class<? extends WorldProvider> providerClass,
            ChunkProviderFactory chunkProviderFactory) {
        this.key = key;
        this.englishName = englishName;
        this.seedSalt = seedSalt;
        this.dimId = dimId;
        this.providerId = providerId;
        this.enabled = enabled;
        this.providerClass = providerClass;
        this.chunkProviderFactory = chunkProviderFactory;
    }

    /** Weights below 1 are refused: such a biome could never be chosen. */
    public void addBiome(BiomeGenBase biome, int weight) {
        // A null biome is refused too.
        if (biome == null || weight < 1) throw new IllegalArgumentException("Bad biome entry for dimension " + key);
        biomes.add(new BiomeEntry(biome, weight));
    }

    /** Switched on and registered under its own ids. */
    public boolean isEnabled() {
        // Both must hold: a dimension registered and later switched off in configuration reads as
        // off.
        return resolvedDimId != -1 && enabled.getAsBoolean();
    }

    boolean isConfiguredOn() {
        // The registrar uses this rather than isEnabled, which is always false before
        // registration.
        return enabled.getAsBoolean();
    }

    public int getResolvedDimId() {
        return resolvedDimId;
    }

    void setResolvedDimId(int id) {
        // Package-private; the registrar sets it to the configured dimension id after Forge
        // accepts it.
        resolvedDimId = id;
    }

    public String getKey() {
        return key;
    }

    public String getEnglishName() {
        return englishName;
    }

    public long getSeedSalt() {
        return seedSalt;
    }

    public int getDimId() {
        return dimId;
    }

    public int getProviderId() {
        return providerId;
    }

    public Class<? extends WorldProvider> getProviderClass() {
        return providerClass;
    }

    public ChunkProviderFactory getChunkProviderFactory() {
        return chunkProviderFactory;
    }

    public List<BiomeEntry> getBiomes() {
        // A read-only view; biomes added later still show through it.
        return Collections.unmodifiableList(biomes);
    }
}
