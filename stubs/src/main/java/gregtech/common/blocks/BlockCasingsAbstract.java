// Stand-in for GregTech 5 (host, not served): a GT casing block: 16 casings by metadata, each with its texture index.
package gregtech.common.blocks;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;

/** Casing {@code meta} shows texture index {@code textureOffset + meta}; its item places it. */
public abstract class BlockCasingsAbstract extends Block {
    private final int textureOffset;

    protected BlockCasingsAbstract(int textureOffset) {
        this.textureOffset = textureOffset;
        new ItemBlock(this);
    }

    public int getTextureIndex(int meta) { return textureOffset + meta; }
}
