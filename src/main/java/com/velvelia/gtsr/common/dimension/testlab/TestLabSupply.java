/*
 * Keeps a process-wide list of fluid feeds, each linking a Test Lab input hatch to a fluid, and on
 * each tick of a Test Lab world tops every live hatch up as far as it will take. add checks the
 * hatch and fluid through inputTank and validateFluid, and replaces any earlier feed for the same
 * tile. tick drops feeds whose tile is gone or is no longer an input hatch. The replenished
 * counter shows how much fluid was added after the hatch was first primed.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEHatchInput;

import gtPlusPlus.xmod.gregtech.api.metatileentity.implementations.base.MTEHatchCustomFluidBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/** In-memory fluid feeds that keep Test Lab input hatches filled. */
public final class TestLabSupply {
    /**
     * Shared across all worlds; every lookup filters by world reference or tile identity.
     */
    private static final List<Feed> FEEDS = new ArrayList<>();
    private TestLabSupply() {}

    static int feedCount(WorldServer world) {
        int count = 0;
        for (Feed feed : FEEDS) if (feed.world == world) count++;
        return count;
    }

    /**
     * Removing first keeps at most one feed per tile; the stored copy is not affected by later
     * changes to the caller's stack.
     */
    public static void add(WorldServer world, IGregTechTileEntity tile, FluidStack fluid) {
        validateFluid(world, tile, fluid);
        remove(tile);
        FEEDS.add(new Feed(world, tile, fluid.copy()));
    }

    public static MTEBasicTank inputTank(WorldServer world, IGregTechTileEntity tile) {
        // attach runs before the checks, even when the tile is then rejected.
        TestLabFixtures.attach(world);
        // Accepts only a non-null tile in this same world whose meta tile is an MTEHatchInput or
        // MTEHatchCustomFluidBase; both are then used as MTEBasicTank.
        if (tile == null || tile.getWorld() != world
            || !(tile.getMetaTileEntity() instanceof MTEHatchInput
                || tile.getMetaTileEntity() instanceof MTEHatchCustomFluidBase)) {
            throw new IllegalArgumentException("Supply requires an actual input hatch in this lab");
        }
        return (MTEBasicTank) tile.getMetaTileEntity();
    }

    public static void validateFluid(WorldServer world, IGregTechTileEntity tile, FluidStack fluid) {
        MTEBasicTank hatch = inputTank(world, tile);
        // Rejects a null stack, a stack with no fluid, and any fluid the hatch's own input filter
        // refuses.
        if (fluid == null || fluid.getFluid() == null || !hatch.isFluidInputAllowed(fluid)) {
            throw new IllegalArgumentException("该真实输入仓的流体过滤不接纳此流体");
        }
    }

    public static void remove(IGregTechTileEntity tile) {
        FEEDS.removeIf(feed -> feed.tile == tile);
    }

    public static void clear(WorldServer world) {
        FEEDS.removeIf(feed -> feed.world == world);
    }

    public static void tick(WorldServer world) {
        // Only Test Lab worlds are serviced; for any other world this returns at once.
        if (!(world.field_73011_w instanceof TestLabWorldProvider)) return;
        // An explicit iterator allows dead feeds to be removed during the pass.
        Iterator<Feed> iterator = FEEDS.iterator();
        while (iterator.hasNext()) {
            Feed feed = iterator.next();
            if (feed.world != world) continue;
            // A feed is dropped when its tile reports func_145837_r, or when the world no longer
            // holds that same tile object at its coordinates.
            if (((TileEntity) feed.tile).func_145837_r()
                || world.func_147438_o(feed.tile.getXCoord(), feed.tile.getYCoord(), feed.tile.getZCoord()) != feed.tile) {
                iterator.remove();
                continue;
            }
            if (!(feed.tile.getMetaTileEntity() instanceof MTEHatchInput)
                && !(feed.tile.getMetaTileEntity() instanceof MTEHatchCustomFluidBase)) {
                iterator.remove();
                continue;
            }
            MTEBasicTank hatch = inputTank(world, feed.tile);
            FluidStack request = feed.fluid.copy();
            // Requesting Integer.MAX_VALUE makes fill take as much as the hatch has room for, so
            // one tick refills it completely.
            request.amount = Integer.MAX_VALUE;
            int filled = hatch.fill(ForgeDirection.UNKNOWN, request, true);
            // Fluid that primes an empty hatch is not counted; only fills after initialization add
            // to replenished. Example: the first tick fills a hatch, the machine drains 1000, and
            // the next tick refills 1000, leaving replenished at 1000.
            if (feed.initialized) {
                feed.replenished += Math.max(0, filled);
            }
            // A hatch that already held fluid also counts as initialized, so a later top-up is
            // counted even when the first fill was zero.
            if (filled > 0 || hatch.getFluid() != null) {
                feed.initialized = true;
            }
        }
    }

    /**
     * Produces "x,y,z=fluidname;" for each feed of this world, in list order.
     */
    public static String describe(WorldServer world) {
        StringBuilder result = new StringBuilder();
        for (Feed feed : FEEDS) {
            if (feed.world != world) continue;
            result.append(feed.tile.getXCoord()).append(',').append(feed.tile.getYCoord()).append(',')
                .append(feed.tile.getZCoord()).append('=').append(feed.fluid.getFluid().getName()).append(';');
        }
        return result.toString();
    }

    static long replenished(IGregTechTileEntity tile) {
        // Returns 0 both when the tile has no feed and when it has not been refilled since
        // priming.
        for (Feed feed : FEEDS) if (feed.tile == tile) return feed.replenished;
        return 0L;
    }

    public static boolean hasFeedAtChunk(WorldServer world, int chunkX, int chunkZ) {
        for (Feed feed : FEEDS) {
            // >> 4 turns block coordinates into chunk coordinates and floors negatives, e.g. x =
            // -1 gives chunk -1.
            if (feed.world == world && feed.tile.getXCoord() >> 4 == chunkX && feed.tile.getZCoord() >> 4 == chunkZ) {
                return true;
            }
        }
        return false;
    }

    private static final class Feed {
        final WorldServer world;
        final IGregTechTileEntity tile;
        final FluidStack fluid;
        /**
         * Becomes true once the hatch has been seen holding fluid, and stays true.
         */
        boolean initialized;
        long replenished;

        Feed(WorldServer world, IGregTechTileEntity tile, FluidStack fluid) {
            this.world = world;
            this.tile = tile;
            this.fluid = fluid;
        }
    }
}
