// Stand-in for Forge Mod Loader (host, not served): a mod's message channel; messages travel in-process between the connection ends.
package cpw.mods.fml.common.network.simpleimpl;

import java.util.HashMap;
import java.util.Map;

import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * A message is written to bytes with its discriminator, then read back into a new message of the
 * registered class and handed to the handler registered for the receiving side, with that end's
 * connection handler in the context (on the server, the sending player's). A reply the handler
 * returns goes back the same way. Ends that are closed or unjoined receive nothing, and a side
 * with no handler for the discriminator drops the message. A message that fails to decode or to
 * be handled closes the connection, as an exception in the host's pipeline does.
 */
public class SimpleNetworkWrapper {
    private static final class Registration {
        final Class<? extends IMessage> type;
        final IMessageHandler<IMessage, ? extends IMessage> handler;

        Registration(Class<? extends IMessage> type, IMessageHandler<IMessage, ? extends IMessage> handler) {
            this.type = type;
            this.handler = handler;
        }
    }

    private final String channel;
    private final Map<Class<? extends IMessage>, Integer> discriminators = new HashMap<>();
    private final Map<Side, Map<Integer, Registration>> handlers = new HashMap<>();

    public SimpleNetworkWrapper(String channelName) {
        channel = channelName;
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> requestMessageType, int discriminator, Side side) {
        try {
            registerMessage((IMessageHandler<REQ, REPLY>) handler.getDeclaredConstructor().newInstance(), requestMessageType, discriminator, side);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> requestMessageType, int discriminator, Side side) {
        if (discriminator < 0 || discriminator > 255) throw new IllegalArgumentException("Discriminator " + discriminator + " out of range");
        Integer previous = discriminators.get(requestMessageType);
        if (previous != null && previous != discriminator) {
            throw new IllegalArgumentException("Message " + requestMessageType.getName() + " already has discriminator " + previous);
        }
        discriminators.put(requestMessageType, discriminator);
        handlers.computeIfAbsent(side, s -> new HashMap<>())
                .put(discriminator, new Registration(requestMessageType, (IMessageHandler<IMessage, ? extends IMessage>) handler));
    }

    /** To one player's client. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        if (player.field_71135_a == null) return;
        deliver(message, player.field_71135_a.field_147371_a);
    }

    /** From the client to the server, through the client's connection. */
    public void sendToServer(IMessage message) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        NetworkManager client = server == null ? null : server.clientConnection();
        if (client != null) deliver(message, client);
    }

    /** Writes the message, and the other end of the connection reads and handles it. */
    private void deliver(IMessage message, NetworkManager from) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) {
            throw new IllegalArgumentException("Undefined discriminator for message type " + message.getClass().getName());
        }
        if (!from.func_150724_d()) return;
        // The receiving end's handler runs at once on the calling thread, and any reply is
        // delivered the same way before send returns; in FML the bytes go through the network
        // pipeline, and the handler runs later on a netty thread.
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(discriminator);
        message.toBytes(buffer);
        NetworkManager to = from.peer();
        Side side = to.isClientSide() ? Side.CLIENT : Side.SERVER;
        int received = buffer.readUnsignedByte();
        Registration registration = handlers.getOrDefault(side, new HashMap<>()).get(received);
        if (registration == null) return;
        IMessage reply;
        try {
            IMessage decoded = registration.type.getDeclaredConstructor().newInstance();
            decoded.fromBytes(buffer.slice());
            INetHandler handler = to.func_150729_e();
            reply = registration.handler.onMessage(decoded, new MessageContext(handler, side));
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("[" + side + "] " + channel + " message " + registration.type.getSimpleName() + " failed: " + e);
            to.func_150718_a(new ChatComponentText("Internal Exception: " + e));
            return;
        }
        if (reply != null) deliver(reply, to);
    }
}
