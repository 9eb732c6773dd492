// Stand-in for Minecraft players (host, not served): a player on the server, with its connection and window ids; SRG member names.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    /** Breaks blocks for the player. */
    public final ItemInWorldManager field_71134_c;
    public int field_71139_cq;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, GameProfile profile) {
        super(world, profile);
        field_71133_b = server;
        // Minecraft takes the manager as an argument and may place the player at a random spot
        // near spawn; here it is built and the spawn is exact.
        field_71134_c = new ItemInWorldManager(world);
        field_71134_c.field_73090_b = this;
    }

    public WorldServer func_71121_q() { return (WorldServer) field_70170_p; }

    /** The next window id, 1 to 100, as the host counts them. */
    public void func_71117_bO() { field_71139_cq = field_71139_cq % 100 + 1; }

    /** Each tick the open container sends what changed to the client, as the host's does. */
    @Override
    public void func_70071_h_() {
        if (field_71070_bA != null) field_71070_bA.func_75142_b();
        super.func_70071_h_();
    }

    /** Closes the open container: it is told, and the player's own inventory is open again. */
    public void func_71128_l() {
        field_71070_bA.func_75134_a(this);
        field_71070_bA = field_71069_bz;
    }

    /** Records the message and sends it to the player's client. */
    @Override
    public void func_145747_a(IChatComponent message) {
        super.func_145747_a(message);
        if (field_71135_a != null) field_71135_a.sendChat(message);
    }

    /** Operators (and the only player of a server without an operator list entry) may run any command. */
    @Override
    public boolean func_70003_b(int level, String command) {
        // Minecraft also allows seed on a server that is not dedicated.
        if ("tell".equals(command) || "help".equals(command) || "me".equals(command)) return true;
        return field_71133_b != null && field_71133_b.func_71203_ab().func_152596_g(func_146103_bH())
                && field_71133_b.func_110455_j() >= level;
    }
}
