/*
 * Installs a synthetic underground oil deposit in one chunk of the lab world by reflecting into
 * UndergroundOil's private storage. The constructor first saves the chunk's existing data, then
 * stores a fixture ChunkData in its place. amount() reads the fixture's remaining amount directly,
 * and fluid() queries the deposit through the public UndergroundOil lookup. restore() writes the
 * saved data back, and after one success later calls do nothing.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import gregtech.api.enums.Materials;
import gregtech.api.objects.GTUOFluid;
import gregtech.api.util.GTChunkAssociatedData;
import gregtech.common.UndergroundOil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.fluids.FluidStack;

/** Temporary synthetic underground oil fixture; {@link #restore()} puts the original chunk data back. */
final class TestLabUnderground {
    private final WorldServer world;
    private final int chunkX;
    private final int chunkZ;
    private final Object store;
    private final Object original;
    private final Object fixture;
    private final Method setter;
    private final Method amount;
    private boolean restored;

    TestLabUnderground(WorldServer world, int chunkX, int chunkZ) throws Exception {
        // Attaches the lab fixtures to the world before any chunk data is touched.
        TestLabFixtures.attach(world);
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // STORAGE is a private static field, so it is read with a null receiver after
        // setAccessible.
        Field storage = UndergroundOil.class.getDeclaredField("STORAGE");
        storage.setAccessible(true);
        store = storage.get(null);
        Method getter = GTChunkAssociatedData.class.getMethod("get", World.class, int.class, int.class);
        // The existing data is captured before the overwrite below, so restore() can put it back.
        original = getter.invoke(store, world, chunkX, chunkZ);
        GTUOFluid vein = new GTUOFluid(new ConfigCategory("gtsr_machine_lab"));
        vein.Registry = Materials.Oil.getFluid(1L).getFluid().getName();
        vein.MinAmount = 1;
        vein.MaxAmount = 100_000;
        vein.Chance = 1;
        vein.DecreasePerOperationAmount = 5;
        Class<?> dataClass = Class.forName("gregtech.common.UndergroundOil$ChunkData");
        Constructor<?> ctor = dataClass.getDeclaredConstructor(int.class, GTUOFluid.class, String.class, boolean.class);
        ctor.setAccessible(true);
        // Starts the deposit at 100_000, equal to the vein's MaxAmount, so it begins full.
        fixture = ctor.newInstance(100_000, vein, "gtsr_test_lab", true);
        setter = GTChunkAssociatedData.class.getDeclaredMethod("set", World.class, int.class, int.class, GTChunkAssociatedData.IData.class);
        setter.setAccessible(true);
        setter.invoke(store, world, chunkX, chunkZ, fixture);
        amount = dataClass.getDeclaredMethod("getAmount");
        amount.setAccessible(true);
    }

    /**
     * Reflection returns Object, so the result is cast to Number and widened to long.
     */
    long amount() throws Exception { return ((Number) amount.invoke(fixture)).longValue(); }
    FluidStack fluid() { return UndergroundOil.undergroundOil(world, chunkX, chunkZ, -1f); }

    void restore() {
        // restored is set only after the set call succeeds. A failed restore therefore throws, and
        // a later call tries again.
        if (restored) return;
        try {
            setter.invoke(store, world, chunkX, chunkZ, original);
            restored = true;
        } catch (ReflectiveOperationException failure) {
            // Wraps the checked reflection failure so callers do not have to declare it.
            throw new IllegalStateException("Failed to restore lab-only underground deposit", failure);
        }
    }
}
