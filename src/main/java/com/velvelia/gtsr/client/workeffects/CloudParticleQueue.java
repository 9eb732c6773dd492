/*
 * Collects cloud particle requests from machines during a client tick and spawns them at the end
 * of the tick under a budget. submit and submitEach filter each call and store at most one request
 * per machine in a shared insertion-ordered map, tied to the world the request was made in.
 * onClientTick drains that map and serves the requests round by round, starting from a rotating
 * owner index. For each particle, spawn places it at an emitter cell or at a precise offset turned
 * by the machine's facing. isLive is also used by the renderer to check that a machine still sits
 * in the world, and counters feed diagnostics.
 */
package com.velvelia.gtsr.client.workeffects;

import com.gtnewhorizon.structurelib.alignment.enumerable.ExtendedFacing;
import com.gtnewhorizon.structurelib.util.Vec3Impl;
import com.velvelia.gtsr.client.machinevisual.MachineVisualClient;
import com.velvelia.gtsr.common.machine.tcds.TcdsParticleFx;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityCloudFX;
import net.minecraft.world.World;

/** Bounded per-tick queue of vanilla cloud particle requests from working machines. */
@SideOnly(Side.CLIENT)
public final class CloudParticleQueue {

    /**
     * Caps on distinct machines queued per tick and on particles per machine; the per-machine cap
     * also bounds the number of rounds in onClientTick.
     */
    public static final int MAX_OWNERS = 256;
    public static final int MAX_PER_OWNER = 4;
    /**
     * Particles spawned per tick; the low budget applies when field_74362_aa is 1 or visual
     * quality is LOW.
     */
    public static final int STANDARD_BUDGET = 128;
    public static final int LOW_BUDGET = 32;

    /**
     * A 64-block radius kept squared so it can be compared with func_70092_e directly, with no
     * square root.
     */
    private static final double RANGE_SQ = 64.0 * 64.0;
    /**
     * Keyed by machine, so a repeat submission in one tick replaces the earlier request and keeps
     * its place in the iteration order that the rotation in onClientTick walks.
     */
    private static final Map<IMetaTileEntity, Request> REQUESTS = new LinkedHashMap<>();
    /**
     * World the queued requests belong to; when the world changes, they are discarded and the
     * rotation is reset.
     */
    private static World requestWorld;
    /**
     * Rotation start for the next tick, reduced modulo the queue size when it is used.
     */
    private static int nextOwner;
    private static long clientTicks;
    private static long emitted;
    private static long dropped;

    /**
     * One tick's request for one machine. count is already capped at MAX_PER_OWNER, and when
     * eachEmitter is set the round number selects the emitter instead of a random pick.
     */
    private static final class Request {
        private final IMetaTileEntity owner;
        private final ExtendedFacing facing;
        private final List<WorkEffectDefinition.Emitter> emitters;
        private final int count;
        private final float scale;
        private final boolean eachEmitter;

        private Request(IMetaTileEntity owner, ExtendedFacing facing, List<WorkEffectDefinition.Emitter> emitters,
                int count, float scale, boolean eachEmitter) {
            this.owner = owner;
            this.facing = facing;
            this.emitters = emitters;
            this.count = count;
            this.scale = scale;
            this.eachEmitter = eachEmitter;
        }

        private IMetaTileEntity owner() {
            return owner;
        }

        private ExtendedFacing facing() {
            return facing;
        }

        private List<WorkEffectDefinition.Emitter> emitters() {
            return emitters;
        }

        private int count() {
            return count;
        }

        private float scale() {
            return scale;
        }
    }

    public static void submit(IMetaTileEntity owner, ExtendedFacing facing, List<WorkEffectDefinition.Emitter> emitters,
            int count, float scale) {
        submit(owner, facing, emitters, count, scale, false);
    }

    public static void submitEach(IMetaTileEntity owner, ExtendedFacing facing,
            List<WorkEffectDefinition.Emitter> emitters, float scale) {
        // The count equals the emitter list size and is capped at MAX_PER_OWNER when stored, so
        // round r spawns at emitter r and at most the first four emitters are used.
        submit(owner, facing, emitters, emitters.size(), scale, true);
    }

    private static void submit(IMetaTileEntity owner, ExtendedFacing facing,
            List<WorkEffectDefinition.Emitter> emitters, int count, float scale, boolean eachEmitter) {
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        // Checked before the filters, so even a call that is then rejected clears requests left
        // over from a previous world.
        if (world != requestWorld) {
            REQUESTS.clear();
            requestWorld = world;
            nextOwner = 0;
        }
        // Calls rejected here are not counted as dropped; only the owner cap and failed spawns add
        // to that counter.
        if (MachineVisualClient.quality() == MachineVisualClient.Quality.OFF || mc.field_71474_y.field_74362_aa == 2
                || count <= 0 || emitters.isEmpty() || !isLive(owner, world)) {
            return;
        }
        IGregTechTileEntity base = owner.getBaseMetaTileEntity();
        // A null field_71451_h rejects the request; otherwise the distance is measured to the
        // centre of the machine's base block.
        if (mc.field_71451_h == null || mc.field_71451_h.func_70092_e(
                base.getXCoord() + 0.5D,
                base.getYCoord() + 0.5D,
                base.getZCoord() + 0.5D) > RANGE_SQ) {
            return;
        }
        // A machine that is already queued may always replace its request. Only a new owner past
        // the cap is refused, and its full uncapped count is recorded as dropped.
        if (!REQUESTS.containsKey(owner) && REQUESTS.size() >= MAX_OWNERS) {
            dropped += count;
            return;
        }
        REQUESTS.put(owner, new Request(owner, facing, emitters, Math.min(MAX_PER_OWNER, count), scale, eachEmitter));
    }

    /**
     * True only when the base exists, is in this world, its position passes func_72899_e, the
     * lookup at that position returns this same base, and the base still holds this owner. A null
     * owner or world gives false.
     */
    public static boolean isLive(IMetaTileEntity owner, World world) {
        if (owner == null || world == null) {
            return false;
        }
        IGregTechTileEntity base = owner.getBaseMetaTileEntity();
        return base != null && base.getWorld() == world
                && world.func_72899_e(base.getXCoord(), base.getYCoord(), base.getZCoord())
                && world.func_147438_o(base.getXCoord(), base.getYCoord(), base.getZCoord()) == base
                && base.getMetaTileEntity() == owner;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the end phase, after that tick's submissions.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        TcdsParticleFx.retainLiveWorld(world);
        clientTicks++;
        // No world, a world change, a paused game, field_74362_aa at 2 or visuals turned off all
        // discard this tick's requests instead of keeping them for later.
        if (world == null || world != requestWorld || mc.func_147113_T()
                || mc.field_71474_y.field_74362_aa == 2
                || MachineVisualClient.quality() == MachineVisualClient.Quality.OFF) {
            REQUESTS.clear();
            requestWorld = world;
            return;
        }
        // Snapshot then clear, so requests never carry over: each machine must submit again every
        // tick.
        List<Request> requests = new ArrayList<>(REQUESTS.values());
        REQUESTS.clear();
        int size = requests.size();
        if (size == 0) {
            return;
        }
        int budget = mc.field_71474_y.field_74362_aa == 1
                || MachineVisualClient.quality() == MachineVisualClient.Quality.LOW ? LOW_BUDGET : STANDARD_BUDGET;
        // Each pass gives one particle to each owner, so every owner gets its first particle
        // before any owner gets a second. Example: 100 owners with count 4 and a budget of 32
        // serve indices start to start+31 in round 0 only, visited becomes 32, and the next tick
        // starts 32 owners further on.
        int start = Math.floorMod(nextOwner, size);
        int visited = 0;
        for (int round = 0; round < MAX_PER_OWNER && budget > 0; round++) {
            for (int index = 0; index < size && budget > 0; index++) {
                Request request = requests.get((start + index) % size);
                // Owners with a smaller count skip later rounds without using any budget.
                if (round >= request.count()) {
                    continue;
                }
                // Holds one past the index of the last request served overall. Example: with
                // counts 4, 1, 1 and ample budget, rounds 1 to 3 serve only index 0, so visited
                // ends at 1.
                visited = index + 1;
                budget--;
                if (spawn(request, world, round)) {
                    emitted++;
                } else {
                    dropped++;
                }
            }
        }
        // Math.max keeps the rotation moving by at least one owner; floorMod above remaps the
        // value if the next tick's queue is smaller.
        nextOwner = (start + Math.max(1, visited)) % size;
    }

    /**
     * Returns false without spawning when the owner is gone or the target block is not free, and
     * onClientTick then counts a drop.
     */
    private static boolean spawn(Request request, World world, int round) {
        if (!isLive(request.owner(), world)) {
            return false;
        }
        // With eachEmitter the round is used directly as the index; it stays in range because
        // submitEach's count never exceeds the emitter list size.
        WorkEffectDefinition.Emitter emitter = request.emitters().get(request.eachEmitter
                ? round
                : world.field_73012_v.nextInt(request.emitters().size()));
        IGregTechTileEntity base = request.owner().getBaseMetaTileEntity();
        double px;
        double py;
        double pz;
        double[] precise = emitter.preciseABC();
        // A precise emitter gives a fractional position measured from the block centre and turned
        // by the facing, with up to 0.06 of horizontal jitter. Only the block that contains the
        // resulting point must pass isAir.
        if (precise != null) {
            double[] transformed = new double[3];
            request.facing().getWorldOffset(precise, transformed);
            px = base.getXCoord() + 0.5D + transformed[0] + (world.field_73012_v.nextDouble() - 0.5D) * 0.12D;
            py = base.getYCoord() + 0.5D + transformed[1];
            pz = base.getZCoord() + 0.5D + transformed[2] + (world.field_73012_v.nextDouble() - 0.5D) * 0.12D;
            if (!isAir(world, (int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz))) {
                return false;
            }
        } else {
            // A cell emitter needs its cell block free, and the optional above cell as well. The
            // particle starts at the cell centre, raised by centerYOffset, with up to 0.4 of
            // horizontal jitter.
            Vec3Impl offset = offset(request.facing(), emitter.cell());
            int x = base.getXCoord() + offset.get0();
            int y = base.getYCoord() + offset.get1();
            int z = base.getZCoord() + offset.get2();
            if (!isAir(world, x, y, z)) {
                return false;
            }
            if (emitter.above() != null) {
                Vec3Impl above = offset(request.facing(), emitter.above());
                if (!isAir(world, base.getXCoord() + above.get0(), base.getYCoord() + above.get1(),
                        base.getZCoord() + above.get2())) {
                    return false;
                }
            }
            px = x + 0.5D + (world.field_73012_v.nextDouble() - 0.5D) * 0.8D;
            py = y + 0.5D + emitter.centerYOffset();
            pz = z + 0.5D + (world.field_73012_v.nextDouble() - 0.5D) * 0.8D;
        }
        // Scale 1 goes through func_72869_a with the name cloud and an upward speed of 0.3. Other
        // scales build the particle directly so that its size can be changed before it is added.
        if (request.scale() == 1.0F) {
            world.func_72869_a("cloud", px, py, pz, 0.0D, 0.3D, 0.0D);
        } else {
            EntityCloudFX fx = new EntityCloudFX(world, px, py, pz, 0.0D, 0.3D, 0.0D);
            fx.func_70541_f(request.scale());
            // The private float field_70569_a is read and written back multiplied by scale, on top
            // of the func_70541_f(scale) call.
            Float baseScale = ReflectionHelper.getPrivateValue(EntityCloudFX.class, fx, "field_70569_a");
            ReflectionHelper.setPrivateValue(EntityCloudFX.class, fx, baseScale * request.scale(), "field_70569_a");
            Minecraft.func_71410_x().field_71452_i.func_78873_a(fx);
        }
        return true;
    }

    /**
     * Cell coordinates are relative to the controller; the facing turns them into world-axis
     * offsets.
     */
    private static Vec3Impl offset(ExtendedFacing facing, WorkEffectDefinition.Cell cell) {
        return facing.getWorldOffset(new Vec3Impl(cell.a(), cell.b(), cell.c()));
    }

    /**
     * Positions that fail func_72899_e count as not free, so no particle spawns there.
     */
    private static boolean isAir(World world, int x, int y, int z) {
        return world.func_72899_e(x, y, z) && world.func_147437_c(x, y, z);
    }

    /**
     * queued shows the requests gathered since the last drain.
     */
    public static String diagnostics() {
        return "ticks=" + clientTicks + ",emitted=" + emitted + ",dropped=" + dropped
                + ",queued=" + REQUESTS.size();
    }
}
