// Stand-in for Minecraft Forge (host, not served): events of a block in a world being changed.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class BlockEvent extends Event {
    public final int x;
    public final int y;
    public final int z;
    public final World world;
    public final Block block;
    public final int blockMetadata;

    public BlockEvent(int x, int y, int z, World world, Block block, int blockMetadata) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.world = world;
        this.block = block;
        this.blockMetadata = blockMetadata;
    }

    /** A player is about to break the block; canceling keeps it. */
    public static class BreakEvent extends BlockEvent {
        private final EntityPlayer player;
        private int exp;

        public BreakEvent(int x, int y, int z, World world, Block block, int blockMetadata, EntityPlayer player) {
            super(x, y, z, world, block, blockMetadata);
            // Experience starts at 0 here; Forge's works it out from the block and the player's
            // fortune and silk touch.
            this.player = player;
        }

        public EntityPlayer getPlayer() { return player; }

        public int getExpToDrop() { return isCanceled() ? 0 : exp; }

        public void setExpToDrop(int exp) { this.exp = exp; }
    }
}
