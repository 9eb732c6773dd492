// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.multiplayer;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * The client's copy of the world the player is in. The client of a start reads the blocks and tile
 * entities of the in-process server's world of that dimension, as the host's packets would bring
 * them (a plain copy, a test world, reads its own).
 */
public class WorldClient extends World {
    private final WorldServer source;

    public WorldClient() {
        source = null;
    }

    public WorldClient(WorldServer source) {
        super(null, "MpServer", DimensionManager.createProviderFor(source.field_73011_w.field_76574_g), source.func_72912_H());
        field_72995_K = true;
        this.source = source;
    }

    /** The server world this copy follows, or null. */
    public WorldServer source() { return source; }

    @Override
    public Block func_147439_a(int x, int y, int z) { return source != null ? source.func_147439_a(x, y, z) : super.func_147439_a(x, y, z); }

    @Override
    public int func_72805_g(int x, int y, int z) { return source != null ? source.func_72805_g(x, y, z) : super.func_72805_g(x, y, z); }

    @Override
    public TileEntity func_147438_o(int x, int y, int z) { return source != null ? source.func_147438_o(x, y, z) : super.func_147438_o(x, y, z); }
}
