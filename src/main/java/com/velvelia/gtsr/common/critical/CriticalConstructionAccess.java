/*
 * Decides whether a builder acting for an owner, given as a UUID string, may edit a block position
 * on a server-side world. It uses the owner's player entity when that player is in the same world.
 * Otherwise it uses a cached placeholder player with the owner's profile, and it passes that actor
 * to the world's block permission check.
 */
package com.velvelia.gtsr.common.critical;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;

final class CriticalConstructionAccess {

    private FakePlayer offlineOwner;

    boolean canEdit(World world, String owner, int x, int y, int z) {
        if (world == null || world.field_72995_K || owner == null) return false;
        UUID ownerId;
        try {
            ownerId = UUID.fromString(owner);
            // Rejects strings that parse but are not canonical: for example '1-2-3-4-5' reads back
            // zero-padded. Case differences are allowed.
            if (!ownerId.toString().equalsIgnoreCase(owner)) return false;
        } catch (IllegalArgumentException invalidOwner) {
            return false;
        }
        EntityPlayer actor = null;
        for (Object object : world.field_73010_i) {
            if (!(object instanceof EntityPlayer)) continue;
            EntityPlayer player = (EntityPlayer) object;
            if (player.field_70170_p == world && ownerId.equals(player.func_110124_au())) {
                actor = player;
                break;
            }
        }
        if (actor == null) {
            if (!(world instanceof WorldServer)) return false;
            WorldServer server = (WorldServer) world;
            // The placeholder is reused only while its world and UUID still match.
            if (offlineOwner == null || offlineOwner.field_70170_p != world
                    || !ownerId.equals(offlineOwner.func_110124_au())) {
                offlineOwner = new FakePlayer(server, new GameProfile(ownerId, "[GTSR Builder]"));
            }
            actor = offlineOwner;
        }
        return world.func_72962_a(actor, x, y, z);
    }
}
