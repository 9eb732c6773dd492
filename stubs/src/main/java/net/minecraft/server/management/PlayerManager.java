// Stand-in for Minecraft chunk watching (host, not served): which chunks each player of a world watches, loaded around them; SRG member names.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

/**
 * A player watches the chunks within the view radius of the chunk it stands in; they are loaded
 * when it arrives and queued to unload when no player watches them any more.
 */
public class PlayerManager {
    private final WorldServer field_72701_a;
    private final List<EntityPlayerMP> field_72699_b = new ArrayList<>();
    private final Map<EntityPlayerMP, int[]> watched = new HashMap<>();
    private final int field_72698_e;
    private final List<int[]> marked = new ArrayList<>();

    public PlayerManager(WorldServer world, int viewRadius) {
        field_72701_a = world;
        field_72698_e = viewRadius;
    }

    public void func_72683_a(EntityPlayerMP player) {
        int chunkX = (int) Math.floor(player.field_70165_t) >> 4;
        int chunkZ = (int) Math.floor(player.field_70161_v) >> 4;
        for (int x = chunkX - field_72698_e; x <= chunkX + field_72698_e; x++) {
            for (int z = chunkZ - field_72698_e; z <= chunkZ + field_72698_e; z++) {
                field_72701_a.field_73059_b.func_73158_c(x, z);
            }
        }
        watched.put(player, new int[] {chunkX, chunkZ});
        field_72699_b.add(player);
    }

    public void func_72695_c(EntityPlayerMP player) {
        int[] at = watched.remove(player);
        field_72699_b.remove(player);
        if (at == null) return;
        for (int x = at[0] - field_72698_e; x <= at[0] + field_72698_e; x++) {
            for (int z = at[1] - field_72698_e; z <= at[1] + field_72698_e; z++) {
                if (!isWatched(x, z)) field_72701_a.field_73059_b.func_73241_b(x, z);
            }
        }
    }

    private boolean isWatched(int chunkX, int chunkZ) {
        for (int[] at : watched.values()) {
            if (Math.abs(at[0] - chunkX) <= field_72698_e && Math.abs(at[1] - chunkZ) <= field_72698_e) return true;
        }
        return false;
    }

    /**
     * Minecraft also requires the chunk to have been sent to the player already; here any chunk in
     * the square around the player counts.
     */
    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        int[] at = watched.get(player);
        return at != null && Math.abs(at[0] - chunkX) <= field_72698_e && Math.abs(at[1] - chunkZ) <= field_72698_e;
    }

    /** A player that moved to another chunk watches the chunks around its new one. */
    public void func_72685_d(EntityPlayerMP player) {
        int[] at = watched.get(player);
        int chunkX = (int) Math.floor(player.field_70165_t) >> 4;
        int chunkZ = (int) Math.floor(player.field_70161_v) >> 4;
        // Minecraft re-centres only after the player moves about eight blocks, and then adds and
        // drops only the chunks entering or leaving the square; here every chunk change drops and
        // reloads the whole square.
        if (at != null && at[0] == chunkX && at[1] == chunkZ) return;
        func_72695_c(player);
        func_72683_a(player);
    }

    /**
     * Each tick: follows the players that moved, then sends the description packet of each
     * marked block's tile entity (if it has one) to the players watching its chunk.
     */
    public void func_72693_b() {
        for (EntityPlayerMP player : new ArrayList<>(field_72699_b)) func_72685_d(player);
        List<int[]> marked = new ArrayList<>(this.marked);
        this.marked.clear();
        for (int[] position : marked) {
            // Minecraft also sends the block's new id and metadata; only tile entity packets go
            // out here.
            if (!field_72701_a.func_72899_e(position[0], position[1], position[2])) continue;
            TileEntity tile = field_72701_a.func_147438_o(position[0], position[1], position[2]);
            Packet packet = tile == null ? null : tile.func_145844_m();
            if (packet == null) continue;
            for (EntityPlayerMP player : field_72699_b) {
                if (player.field_71135_a != null && func_72694_a(player, position[0] >> 4, position[2] >> 4)) {
                    player.field_71135_a.func_147359_a(packet);
                }
            }
        }
    }

    /** Marks a block for sending to the clients watching its chunk at the next update. */
    public void func_151250_a(int x, int y, int z) {
        for (int[] position : marked) if (position[0] == x && position[1] == y && position[2] == z) return;
        marked.add(new int[] {x, y, z});
    }
}
