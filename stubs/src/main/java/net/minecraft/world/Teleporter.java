// Stand-in for Minecraft dimension travel (host, not served): places an entity arriving in a world; SRG member names.
package net.minecraft.world;

import net.minecraft.entity.Entity;

/** The stand-in builds and finds no portals: an arriving entity keeps the position it was given. */
public class Teleporter {
    protected final WorldServer field_85192_a;

    public Teleporter(WorldServer world) {
        field_85192_a = world;
    }

    public void func_77185_a(Entity entity, double x, double y, double z, float yaw) {
        // In the End the host instead builds an obsidian platform for the entity.
        if (!func_77184_b(entity, x, y, z, yaw)) {
            func_85188_a(entity);
            func_77184_b(entity, x, y, z, yaw);
        }
    }

    public boolean func_77184_b(Entity entity, double x, double y, double z, float yaw) { return false; }

    public boolean func_85188_a(Entity entity) { return true; }

    public void func_85189_a(long totalTime) {}
}
