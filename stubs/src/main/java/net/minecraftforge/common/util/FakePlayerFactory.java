// Stand-in for Minecraft Forge (host, not served): one fake player per game profile, as Forge caches them.
package net.minecraftforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.WorldServer;

public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<GameProfile, FakePlayer> fakePlayers = new HashMap<>();

    public static FakePlayer getMinecraft(WorldServer world) { return get(world, MINECRAFT); }

    /** The cached fake player for the profile, moved to the given world. */
    public static FakePlayer get(WorldServer world, GameProfile username) {
        FakePlayer player = fakePlayers.get(username);
        if (player == null) {
            player = new FakePlayer(world, username);
            fakePlayers.put(username, player);
        }
        // Moves the cached player into the given world and dimension, where Forge's returns it
        // unchanged in its first world.
        player.func_70029_a(world);
        player.field_71093_bK = world.field_73011_w.field_76574_g;
        return player;
    }

    public static void unloadWorld(WorldServer world) {
        fakePlayers.values().removeIf(player -> player.field_70170_p == world);
    }
}
