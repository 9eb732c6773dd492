package com.velvelia.gtsr.common.machine.tcds;

import com.velvelia.gtsr.client.workeffects.CloudParticleQueue;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

/**
 * Submits a controller's candidate emitters to the client cloud particle queue.
 */
@SideOnly(Side.CLIENT)
public final class TcdsParticleFxClient {

    private TcdsParticleFxClient() {}

    /**
     * Spawn particles for {@code controller} if it has candidate emitters.
     * No-op when {@code controller} is null or has no candidates.
     */
    public static void spawnParticles(MTEThermoChemicalDenseSteamGenerator controller) {
        if (controller == null) return;
        // Controllers with no entry in candidates give null here; that case and an empty list both
        // skip submission.
        List<WorkEffectDefinition.Emitter> emitters = TcdsParticleFx.candidates.get(controller);
        if (emitters == null || emitters.isEmpty()) return;
        CloudParticleQueue.submit(controller, controller.getExtendedFacing(), emitters, 2, 0.5f);
    }
}
