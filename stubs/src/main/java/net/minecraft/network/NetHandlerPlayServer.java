// Stand-in for Minecraft networking (host, not served): the server's handler of one player's connection; SRG member names.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

public class NetHandlerPlayServer implements INetHandler {
    public final NetworkManager field_147371_a;
    private final MinecraftServer field_147367_d;
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager connection, EntityPlayerMP player) {
        field_147367_d = server;
        field_147371_a = connection;
        connection.func_150719_a(this);
        field_147369_b = player;
        player.field_71135_a = this;
    }

    public void func_147359_a(Packet packet) { field_147371_a.func_150725_a(packet); }

    /** Moves the player (the client is told to follow). */
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        // Unlike the host, which also sends the client a position-and-look packet, this stub sends
        // no packet.
        field_147369_b.func_70080_a(x, y, z, yaw, pitch);
        field_147369_b.func_71121_q().func_73040_p().func_72685_d(field_147369_b);
    }

    /** Disconnects the player, who leaves the server. */
    public void func_147360_c(String reason) {
        // No disconnect packet is sent first, unlike the host; the connection closes at once.
        field_147371_a.func_150718_a(new ChatComponentText(reason));
    }

    @Override
    public void func_147231_a(IChatComponent reason) {
        if (field_147367_d.func_71203_ab().field_72404_b.contains(field_147369_b)) {
            field_147367_d.func_71203_ab().func_72367_e(field_147369_b);
        }
    }

    /** A chat line the client typed: a command (after /) runs as the player. */
    public void chat(String line) {
        if (line.startsWith("/")) field_147367_d.func_71187_D().func_71556_a(field_147369_b, line);
        else field_147367_d.func_71203_ab().func_148539_a(new net.minecraft.util.ChatComponentTranslation("chat.type.text",
                field_147369_b.func_145748_c_(), line));
    }

    /** Sends a chat message to this player's client. */
    public void sendChat(IChatComponent message) { func_147359_a(new S02PacketChat(message)); }
}
