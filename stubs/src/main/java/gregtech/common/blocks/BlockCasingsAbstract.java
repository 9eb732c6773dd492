// Stand-in for GregTech 5 (host, not served): a GT casing block: 16 casings by metadata, each with its texture index.
package gregtech.common.blocks;

import gregtech.api.GregTechAPI;
import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.world.World;

/**
 * Casing {@code meta} shows texture index {@code textureOffset + meta}; its item places it. GT's
 * own block renderer draws casings.
 */
public abstract class BlockCasingsAbstract extends Block {
    /** The id the client hands GT's block renderer at start; fixed here, as no client renders. */
    public static final int RENDER_ID = 42;

    private final int textureOffset;

    protected BlockCasingsAbstract(int textureOffset) {
        super(MaterialCasings.INSTANCE);
        this.textureOffset = textureOffset;
        // The ItemBlock is only constructed, not registered. GT registers each casing block under
        // its name with its own casing item class.
        new ItemBlock(this);
    }

    public int getTextureIndex(int meta) { return textureOffset + meta; }

    @Override
    public int func_149645_b() { return RENDER_ID; }

    /** Placed or broken, a casing has the machines around it check their structure again. */
    @Override public void func_149726_b(World world, int x, int y, int z) { GregTechAPI.causeMachineUpdate(world, x, y, z); }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        GregTechAPI.causeMachineUpdate(world, x, y, z);
        super.func_149749_a(world, x, y, z, block, meta);
    }
}
