// Stand-in for GregTech 5 (host, not served): the frame box block; its metadata is the material's id.
package gregtech.common.blocks;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

public class BlockFrameBox extends Block {
    public BlockFrameBox() {
        new ItemBlock(this);
    }
}
