/*
 * Keeps, on the client, the set of generators that are currently burning, each mapped to its
 * single exhaust emitter. update adds or removes a generator on every client tick. retainLiveWorld
 * prunes entries whose machine is no longer valid or is in another world.
 */
package com.velvelia.gtsr.common.machine.tcds;

import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.World;

/**
 * The cloud emitters of the generators burning on this client: the cell above each one's muffler.
 * The generators enter and leave as they start and stop burning; the client's cloud queue drops
 * those of other worlds every tick.
 */
public final class TcdsParticleFx {

    /** Above the muffler: shape cell (1, 0, 1), one row higher, from the controller at (1, 2, 0). */
    static final List<WorkEffectDefinition.Emitter> EXHAUST = Collections.singletonList(
        new WorkEffectDefinition.Emitter("tcds_exhaust", new WorkEffectDefinition.Cell(0, -3, 1), null, 0.0, false));

    /**
     * The keys are weak, so a generator that is no longer referenced elsewhere can drop out
     * without being removed. The map is public for readers outside this class.
     */
    public static final Map<MTEThermoChemicalDenseSteamGenerator, List<WorkEffectDefinition.Emitter>> candidates =
        new WeakHashMap<>();

    private TcdsParticleFx() {}

    static void update(MTEThermoChemicalDenseSteamGenerator machine, boolean burning) {
        // This runs on every client tick, so a generator stays listed exactly as long as its base
        // reports it active.
        if (burning) candidates.put(machine, EXHAUST);
        else candidates.remove(machine);
    }

    /** Keeps only the generators still live in this world. */
    public static void retainLiveWorld(World world) {
        // A null world clears every entry.
        candidates.keySet().removeIf(machine -> world == null || !machine.isValid()
            || machine.getBaseMetaTileEntity().getWorld() != world);
    }
}
