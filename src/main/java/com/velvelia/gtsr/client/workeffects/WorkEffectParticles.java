/*
 * Decides, on each tick for a machine with fresh visual state, which cloud particle requests to
 * send to CloudParticleQueue. Kinetic processing arrays follow an animation phase, and solar and
 * geothermal machines scale the particle count by heat. Other machines with emitters puff once
 * every ten ticks while working. The tick and fresh-tick counters for solar and geothermal feed
 * diagnostics.
 */
package com.velvelia.gtsr.client.workeffects;

import com.velvelia.gtsr.client.machinevisual.MachineVisualClient;
import com.velvelia.gtsr.common.machine.MTEKineticProcessingArray;
import com.velvelia.gtsr.common.machine.MTELargeGeothermalSteamBoiler;
import com.velvelia.gtsr.common.machine.MTELargeSolarOverpressureArray;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinitions;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.world.World;

/** Converts fresh live work state into queued particle requests. */
@SideOnly(Side.CLIENT)
public final class WorkEffectParticles {

    private static long solarClientTicks;
    private static long geothermalClientTicks;
    private static long solarFreshTicks;
    private static long geothermalFreshTicks;

    private WorkEffectParticles() {}

    public static void tick(MachineVisualHost host, long tick) {
        // Client ticks are counted before the freshness check, so comparing them with the fresh
        // counters shows how often the state was stale.
        if (host instanceof MTELargeSolarOverpressureArray) {
            solarClientTicks++;
        }
        if (host instanceof MTELargeGeothermalSteamBoiler) {
            geothermalClientTicks++;
        }
        if (!MachineVisualClient.isFresh(host)) {
            return;
        }
        WorkEffectDefinition definition = WorkEffectDefinitions.forHost(host);
        if (definition == null || definition.emitters().isEmpty()) {
            return;
        }
        // This branch needs at least six emitters: the first two for impact bursts and the next
        // four as one-each vents.
        if (host instanceof MTEKineticProcessingArray) {
            if (!MachineVisualClient.isWorking(host) || !MachineVisualClient.isAnimating(host)) {
                return;
            }
            // Impact window within the 3000 ms animation cycle.
            long phaseMs = Math.floorMod(MachineVisualClient.decorativeTime(host), 3000L);
            // Impact spans 1695 to 2070 ms inclusive. On even ticks inside that span, with bit 0
            // of the uploaded group mask set, two particles go to random picks among the first two
            // emitters.
            boolean impact = phaseMs >= 1695L
                    && phaseMs <= 2070L;
            if (impact && tick % 2 == 0L && (MachineVisualClient.uploadedGroupMask(host) & 0x1) != 0) {
                CloudParticleQueue.submit(host, host.getExtendedFacing(), definition.emitters().subList(0, 2), 2, 1.0F);
            } else if (tick % 10L == 0L) {
                CloudParticleQueue.submitEach(host, host.getExtendedFacing(), definition.emitters().subList(2, 6), 1.0F);
            }
            return;
        }
        World world = host.getBaseMetaTileEntity().getWorld();
        if (host instanceof MTELargeSolarOverpressureArray) {
            MTELargeSolarOverpressureArray solar = (MTELargeSolarOverpressureArray) host;
            solarFreshTicks++;
            // Solar and geothermal emit on every fresh tick, with no tick spacing and no working
            // check; heat alone sets the amount.
            emitWork(host, definition, world, solar.mHeat);
        } else if (host instanceof MTELargeGeothermalSteamBoiler) {
            MTELargeGeothermalSteamBoiler geothermal = (MTELargeGeothermalSteamBoiler) host;
            geothermalFreshTicks++;
            emitWork(host, definition, world, geothermal.mHeat);
        } else if (tick % 10L == 0L && MachineVisualClient.isWorking(host)) {
            CloudParticleQueue.submit(host, host.getExtendedFacing(), definition.emitters(), 1, 1.0F);
        }
    }

    private static void emitWork(MachineVisualHost host, WorkEffectDefinition definition, World world, double heat) {
        if (!Double.isFinite(heat) || heat <= 0.0D) {
            return;
        }
        // One particle per 0.5 heat, capped at MAX_PER_OWNER, with the fraction settled randomly
        // so the average matches. Example: heat 1.3 gives 2.6, so 2 particles plus a third with
        // chance 0.6; heat of 2 or more always gives 4. Non-finite or non-positive heat sends
        // nothing.
        double expected = Math.min(CloudParticleQueue.MAX_PER_OWNER, heat / 0.5D);
        int count = (int) expected;
        if (world.field_73012_v.nextDouble() < expected - count) {
            count++;
        }
        CloudParticleQueue.submit(host, host.getExtendedFacing(), definition.emitters(), count, 1.0F);
    }

    public static String diagnostics() {
        return "solarClientTicks=" + solarClientTicks
                + ",solarFreshTicks=" + solarFreshTicks
                + ",geothermalClientTicks=" + geothermalClientTicks
                + ",geothermalFreshTicks=" + geothermalFreshTicks;
    }
}
