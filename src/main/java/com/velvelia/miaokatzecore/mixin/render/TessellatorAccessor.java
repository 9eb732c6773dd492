/*
 * Exposes Tessellator's private vertex buffer and per-vertex state as getter and setter pairs, so
 * other code can read or overwrite the raw buffer, its write index and counts, texture
 * coordinates, brightness, colour, normal, the feature flags, translation offsets, draw mode and
 * drawing flag. Callers cast a Tessellator to this interface, and Mixin generates each method
 * body.
 */
package com.velvelia.miaokatzecore.mixin.render;

import net.minecraft.client.renderer.Tessellator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Tessellator.class)
public interface TessellatorAccessor {
    @Accessor("rawBuffer") int[] velvelia$getRawBuffer();

    @Accessor("rawBuffer") void velvelia$setRawBuffer(int[] value);

    /**
     * rawBufferSize sets remap = false, so Mixin looks the field up by exactly this name instead
     * of through its name mapping as it does for the other fields.
     */
    @Accessor(value = "rawBufferSize", remap = false)
    int velvelia$getRawBufferSize();

    @Accessor(value = "rawBufferSize", remap = false)
    void velvelia$setRawBufferSize(int value);

    /**
     * These pairs let a caller save the buffer state and put it back later; the generated setters
     * only assign the field and do no bounds checks, so a restored index must fit the rawBuffer in
     * place at that time.
     */
    @Accessor("rawBufferIndex") int velvelia$getRawBufferIndex();

    @Accessor("rawBufferIndex") void velvelia$setRawBufferIndex(int value);

    @Accessor("vertexCount") int velvelia$getVertexCount();

    @Accessor("vertexCount") void velvelia$setVertexCount(int value);

    @Accessor("addedVertices") int velvelia$getAddedVertices();

    @Accessor("addedVertices") void velvelia$setAddedVertices(int value);

    @Accessor("textureU") double velvelia$getTextureU();

    @Accessor("textureU") void velvelia$setTextureU(double value);

    @Accessor("textureV") double velvelia$getTextureV();

    @Accessor("textureV") void velvelia$setTextureV(double value);

    @Accessor("brightness") int velvelia$getBrightness();

    @Accessor("brightness") void velvelia$setBrightness(int value);

    @Accessor("color") int velvelia$getColor();

    @Accessor("color") void velvelia$setColor(int value);

    @Accessor("normal") int velvelia$getNormal();

    @Accessor("normal") void velvelia$setNormal(int value);

    @Accessor("hasTexture") boolean velvelia$getHasTexture();

    @Accessor("hasTexture") void velvelia$setHasTexture(boolean value);

    @Accessor("hasColor") boolean velvelia$getHasColor();

    @Accessor("hasColor") void velvelia$setHasColor(boolean value);

    @Accessor("hasBrightness") boolean velvelia$getHasBrightness();

    @Accessor("hasBrightness") void velvelia$setHasBrightness(boolean value);

    @Accessor("hasNormals") boolean velvelia$getHasNormals();

    @Accessor("hasNormals") void velvelia$setHasNormals(boolean value);

    @Accessor("isColorDisabled") boolean velvelia$getIsColorDisabled();

    @Accessor("isColorDisabled") void velvelia$setIsColorDisabled(boolean value);

    @Accessor("xOffset") double velvelia$getXOffset();

    @Accessor("xOffset") void velvelia$setXOffset(double value);

    @Accessor("yOffset") double velvelia$getYOffset();

    @Accessor("yOffset") void velvelia$setYOffset(double value);

    @Accessor("zOffset") double velvelia$getZOffset();

    @Accessor("zOffset") void velvelia$setZOffset(double value);

    @Accessor("drawMode") int velvelia$getDrawMode();

    @Accessor("drawMode") void velvelia$setDrawMode(int value);

    /**
     * Setting isDrawing assigns the flag directly without calling startDrawing or draw, so the
     * capture invalidation hooks do not run for it.
     */
    @Accessor("isDrawing") boolean velvelia$getIsDrawing();

    @Accessor("isDrawing") void velvelia$setIsDrawing(boolean value);
}
