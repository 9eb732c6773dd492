// Stand-in for Forge Mod Loader (host, not served): makes mods' message channels and holds their GUI handlers.
package cpw.mods.fml.common.network;

import java.util.HashMap;
import java.util.Map;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new HashMap<>();
    private final Map<String, IGuiHandler> guiHandlers = new HashMap<>();

    /** A new channel; a name taken twice is refused, as FML refuses it. */
    public SimpleNetworkWrapper newSimpleChannel(String name) {
        if (channels.containsKey(name) || name.startsWith("MC|") || name.startsWith("\u0001") || name.startsWith("FML")) {
            throw new RuntimeException("That channel is already registered");
        }
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        channels.put(name, channel);
        return channel;
    }

    public boolean hasChannel(String name) { return channels.containsKey(name); }

    public void registerGuiHandler(Object mod, IGuiHandler handler) {
        Mod annotation = mod.getClass().getAnnotation(Mod.class);
        if (annotation == null) throw new RuntimeException("Invalid attempt to create a GUI during mod construction. Use an EventHandler instead");
        guiHandlers.put(annotation.modid(), handler);
    }

    public IGuiHandler getGuiHandler(String modId) { return guiHandlers.get(modId); }

    /** A point and range: messages sent to all around it reach the players in that dimension within range. */
    public static class TargetPoint {
        public final double x;
        public final double y;
        public final double z;
        public final double range;
        public final int dimension;

        public TargetPoint(int dimension, double x, double y, double z, double range) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.range = range;
            this.dimension = dimension;
        }
    }
}
