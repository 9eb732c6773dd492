// Stand-in for Minecraft (host, not served): a server player's breaking of blocks; SRG member names.
package net.minecraft.server.management;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

public class ItemInWorldManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;

    public ItemInWorldManager(World world) { field_73092_a = world; }

    /**
     * The player breaks the block: a canceled break event keeps it; else the block is removed by
     * the player, harvesting unless the player is in creative mode, and a harvested block drops
     * its items where it stood. True if the block was removed.
     */
    public boolean func_73084_b(int x, int y, int z) {
        Block block = field_73092_a.func_147439_a(x, y, z);
        int meta = field_73092_a.func_72805_g(x, y, z);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(x, y, z, field_73092_a, block, meta, field_73090_b);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Harvests whenever not in creative mode, unlike Minecraft, which also requires that the
        // player can harvest the block and then drops experience.
        boolean harvest = !field_73090_b.field_71075_bZ.field_75098_d;
        boolean removed = block.removedByPlayer(field_73092_a, field_73090_b, x, y, z, harvest);
        if (removed && harvest) block.func_149636_a(field_73092_a, field_73090_b, x, y, z, meta);
        return removed;
    }
}
