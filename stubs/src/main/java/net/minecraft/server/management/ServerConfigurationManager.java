// Stand-in for Minecraft's player list (host, not served): the online players, operators and dimension changes; SRG member names.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

public class ServerConfigurationManager {
    private final MinecraftServer field_72400_f;
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<>();
    private final Set<GameProfile> field_72414_i = new LinkedHashSet<>();

    public ServerConfigurationManager(MinecraftServer server) {
        field_72400_f = server;
    }

    /** The player joins: it enters its dimension's world (loaded if needed) and the online list. */
    public void func_72377_c(EntityPlayerMP player) {
        // Minecraft also adds the player to the world's chunk watching and to every client's
        // player list.
        field_72404_b.add(player);
        WorldServer world = field_72400_f.func_71218_a(player.field_71093_bK);
        world.func_72838_d(player);
    }

    /** The player leaves: out of its world and the online list. */
    public void func_72367_e(EntityPlayerMP player) {
        player.func_71121_q().func_72973_f(player);
        field_72404_b.remove(player);
    }

    public void func_152605_a(GameProfile profile) { field_72414_i.add(profile); }

    /** Whether the player may run operator commands. */
    public boolean func_152596_g(GameProfile profile) { return field_72414_i.contains(profile); }

    public void func_148539_a(IChatComponent message) {
        for (EntityPlayerMP player : field_72404_b) player.func_145747_a(message);
    }

    /**
     * Forge: moves the player to the dimension's world (loaded if needed); the teleporter places
     * it there, then the client is told its position.
     */
    public void transferPlayerToDimension(EntityPlayerMP player, int dimension, Teleporter teleporter) {
        int from = player.field_71093_bK;
        WorldServer oldWorld = field_72400_f.func_71218_a(from);
        player.field_71093_bK = dimension;
        WorldServer newWorld = field_72400_f.func_71218_a(dimension);
        oldWorld.func_72973_f(player);
        player.field_70128_L = false;
        transferEntityToWorld(player, from, oldWorld, newWorld, teleporter);
        // Minecraft first sends the client a respawn packet for the new dimension, moves the
        // player between the worlds' chunk watchers and resends abilities, inventory and effects;
        // only the position is sent here.
        player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u, player.field_70161_v,
                player.field_70177_z, player.field_70125_A);
    }

    /** Forge: scales the position by the worlds' movement factors and lets the teleporter place the entity. */
    public void transferEntityToWorld(Entity entity, int from, WorldServer oldWorld, WorldServer newWorld, Teleporter teleporter) {
        double factor = oldWorld.field_73011_w.getMovementFactor() / newWorld.field_73011_w.getMovementFactor();
        double x = Math.max(-29999872, Math.min(29999872, entity.field_70165_t * factor));
        double z = Math.max(-29999872, Math.min(29999872, entity.field_70161_v * factor));
        if (entity.func_70089_S()) {
            entity.func_70012_b(x, entity.field_70163_u, z, entity.field_70177_z, entity.field_70125_A);
            teleporter.func_77185_a(entity, x, entity.field_70163_u, z, entity.field_70177_z);
            newWorld.func_72838_d(entity);
        }
        entity.func_70029_a(newWorld);
    }
}
