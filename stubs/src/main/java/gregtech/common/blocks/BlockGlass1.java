// Stand-in for GregTech 5 (host, not served): GT's glass block; its metadata picks the glass.
package gregtech.common.blocks;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

public class BlockGlass1 extends Block {
    public BlockGlass1() {
        new ItemBlock(this);
    }
}
