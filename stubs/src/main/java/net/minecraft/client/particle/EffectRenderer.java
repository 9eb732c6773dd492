// Stand-in for the Minecraft client (host, not served): the particles alive in the client's world.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectRenderer {
    private final List<EntityFX> particles = new ArrayList<>();

    public void func_78873_a(EntityFX particle) { particles.add(particle); }

    /** The particles added, oldest first (the host ages and draws them; here they are only held). */
    public List<EntityFX> particles() { return Collections.unmodifiableList(particles); }
}
