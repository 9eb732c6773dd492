// Stand-in for Minecraft Forge (host, not served): a server player with no connection, for machines acting as a player.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.DamageSource;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

/** Takes no damage, runs no commands, receives no chat and does not tick, as Forge's does. */
public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(WorldServer world, GameProfile name) {
        // Unlike Forge's, stats, death, dimension travel and opening GUIs are not overridden here.
        super(MinecraftServer.func_71276_C(), world, name);
    }

    @Override public boolean func_70003_b(int level, String command) { return false; }
    @Override public ChunkCoordinates func_82114_b() { return new ChunkCoordinates(0, 0, 0); }
    @Override public void func_145747_a(IChatComponent message) {}
    @Override public boolean func_70097_a(DamageSource source, float amount) { return false; }
    @Override public void func_70071_h_() {}
}
