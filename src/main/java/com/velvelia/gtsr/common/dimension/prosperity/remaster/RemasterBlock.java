/*
 * Builds the unbreakable stone blocks of the ruins. A block built with interactive set gets a
 * TileSpacetimeAltarStory tile entity and, when used on the server, hands the player and that tile
 * to SpacetimeAltarStoryNetwork.read.
 */
package com.velvelia.gtsr.common.dimension.prosperity.remaster;

import com.velvelia.gtsr.common.dimension.prosperity.altar.SpacetimeAltarStoryNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.altar.TileSpacetimeAltarStory;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * A block of the remastered ruins, unbreakable like the ruins. An interactive one (a story node,
 * such as the draft pressure console) holds the spacetime altar's story, which a player reads by
 * using it.
 */
public class RemasterBlock extends Block {

    /**
     * This flag decides both whether a tile entity exists and whether a right-click is consumed.
     */
    private final boolean interactive;

    public RemasterBlock(String name, boolean interactive) {
        super(Material.field_151576_e);
        this.interactive = interactive;
        func_149663_c(name);
        func_149658_d("gtsr:remaster/" + name);
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
    }

    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public boolean hasTileEntity(int metadata) {
        // Must agree with createTileEntity: only an interactive block reports and creates a tile.
        return interactive;
    }

    @Override
    public TileEntity createTileEntity(World world, int metadata) {
        return interactive ? new TileSpacetimeAltarStory() : null;
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side,
        float hitX, float hitY, float hitZ) {
        // A plain block returns false, so the click is not consumed by this block.
        if (!interactive) return false;
        TileEntity tile = world.func_147438_o(x, y, z);
        // The story is sent only on the server, for a real player, when the tile is of the story
        // type.
        if (!world.field_72995_K && player instanceof EntityPlayerMP && tile instanceof TileSpacetimeAltarStory)
            SpacetimeAltarStoryNetwork.read((EntityPlayerMP) player, (TileSpacetimeAltarStory) tile);
        // Returns true on both sides, even when no story tile is found, so the click is consumed.
        return true;
    }
}
