/*
 * Exposes the world field of Angelica's WorldSlice as a WorldClient, so MachineVisualMeshingMixin
 * can recover the client world behind a meshing task's block access.
 */
package com.velvelia.gtsr.mixin.angelica;

import net.minecraft.client.multiplayer.WorldClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(
        targets = "com.gtnewhorizons.angelica.rendering.celeritas.world.WorldSlice",
        remap = false)
public interface MachineVisualWorldSliceAccess {

    @Accessor("world")
    WorldClient gtsr$world();
}
