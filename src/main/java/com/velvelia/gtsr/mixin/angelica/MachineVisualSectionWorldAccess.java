/*
 * Exposes the world field of Angelica's render section manager as a WorldClient, which
 * MachineVisualRestorationMixin reads to find the world of its sections.
 */
package com.velvelia.gtsr.mixin.angelica;

import net.minecraft.client.multiplayer.WorldClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(
        targets = "com.gtnewhorizons.angelica.rendering.celeritas.AngelicaRenderSectionManager",
        remap = false)
public interface MachineVisualSectionWorldAccess {

    @Accessor("world")
    WorldClient gtsr$sectionWorld();
}
