// Stand-in for Forge Mod Loader (host, not served): render type ids for mods and their block handlers.
package cpw.mods.fml.client.registry;

import java.util.HashMap;
import java.util.Map;

public final class RenderingRegistry {
    private static final Map<Integer, ISimpleBlockRenderingHandler> BLOCK_HANDLERS = new HashMap<>();
    /** Vanilla's render types end at 41. */
    private static int nextRenderId = 42;

    private RenderingRegistry() {}

    public static int getNextAvailableRenderId() { return nextRenderId++; }

    public static void registerBlockHandler(ISimpleBlockRenderingHandler handler) {
        BLOCK_HANDLERS.put(handler.getRenderId(), handler);
    }

    /** The handler of a render type (as FML's RenderBlocks hook finds it), or null. */
    public static ISimpleBlockRenderingHandler handler(int renderId) { return BLOCK_HANDLERS.get(renderId); }
}
