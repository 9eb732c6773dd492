/*
 * Replaces the inherited Block.shouldSideBeRendered call inside
 * CriticalMaterials.MaterialBlock.shouldSideBeRendered with an inline check that decides face
 * visibility from the block's bounds and the opacity of the block at the given coordinates.
 */
package com.velvelia.gtsr.mixin.angelica;

import com.velvelia.gtsr.common.critical.CriticalMaterials;

import net.minecraft.block.Block;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(CriticalMaterials.MaterialBlock.class)
public abstract class CriticalMaterialFaceMixin {

    @Redirect(
            method = "shouldSideBeRendered",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/Block;shouldSideBeRendered(Lnet/minecraft/world/IBlockAccess;IIII)Z"),
            require = 1)
    private boolean gtsr$vanillaFaces(Block block, IBlockAccess world, int x, int y, int z, int side) {
        // A side is drawn when the block's bounds stop short of that face (side 0 min Y above 0, 1
        // max Y below 1, 2 and 3 Z, 4 and 5 X) or when the block at x, y, z is not an opaque cube;
        // for example, a block with max Y 0.5 always shows its top face.
        return (side == 0 && block.func_149665_z() > 0.0D)
                || (side == 1 && block.func_149669_A() < 1.0D)
                || (side == 2 && block.func_149706_B() > 0.0D)
                || (side == 3 && block.func_149693_C() < 1.0D)
                || (side == 4 && block.func_149704_x() > 0.0D)
                || (side == 5 && block.func_149753_y() < 1.0D)
                || !world.func_147439_a(x, y, z).func_149662_c();
    }
}
