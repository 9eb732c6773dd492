/*
 * Wraps a block access so that meshing one layer sees the positions the slice hides as cut away.
 * Each y-based lookup asks SliceMeshRules.hidesNeighbor whether the queried layer is hidden
 * relative to sectionY. Hidden positions return Blocks.field_150350_a, a null tile entity, 0 from
 * func_72805_g and func_72879_k, true from func_147437_c and false from isSideSolid. Brightness is
 * never hidden but passes through SliceLightingRules, and the biome and the remaining queries go
 * straight to the delegate.
 */
package com.velvelia.miaokatzecore.client.camera.slice;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.util.ForgeDirection;

/** Block-access wrapper that presents neighbors hidden by the height slice as air. */
final class SliceBlockAccess implements IBlockAccess {
    private final IBlockAccess delegate;
    private final HeightSlice slice;
    /**
     * Queries at exactly this y are never hidden, so the blocks being meshed always read their
     * real neighbors on the same layer.
     */
    private final int sectionY;

    SliceBlockAccess(IBlockAccess delegate, HeightSlice slice, int sectionY) {
        this.delegate = delegate;
        this.slice = slice;
        this.sectionY = sectionY;
    }

    private boolean neighborHidden(int y) { return SliceMeshRules.hidesNeighbor(slice, sectionY, y); }
    @Override public Block func_147439_a(int x, int y, int z) {
        return neighborHidden(y) ? Blocks.field_150350_a : delegate.func_147439_a(x, y, z); }
    @Override public TileEntity func_147438_o(int x, int y, int z) {
        return neighborHidden(y) ? null : delegate.func_147438_o(x, y, z); }
    @Override public int func_72802_i(int x, int y, int z, int min) {
        // Brightness is read from the real world even at hidden layers and may then be raised by
        // the lighting rules.
        return SliceLightingRules.brightness(
                slice, y, delegate.func_72802_i(x, y, z, min)); }
    @Override public int func_72805_g(int x, int y, int z) {
        return neighborHidden(y) ? 0 : delegate.func_72805_g(x, y, z); }
    @Override public int func_72879_k(int x, int y, int z, int side) {
        return neighborHidden(y) ? 0 : delegate.func_72879_k(x, y, z, side); }
    @Override public boolean func_147437_c(int x, int y, int z) {
        return neighborHidden(y) || delegate.func_147437_c(x, y, z); }
    @Override public BiomeGenBase func_72807_a(int x, int z) { return delegate.func_72807_a(x, z); }
    @Override public int func_72800_K() { return delegate.func_72800_K(); }
    @Override public boolean func_72806_N() { return delegate.func_72806_N(); }
    @Override public boolean isSideSolid(int x, int y, int z, ForgeDirection side, boolean defaultValue) {
        return !neighborHidden(y) && delegate.isSideSolid(x, y, z, side, defaultValue); }
}
