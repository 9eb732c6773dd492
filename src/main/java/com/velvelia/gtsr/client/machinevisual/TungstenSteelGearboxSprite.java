/*
 * Builds a client-side block icon at atlas load time by compositing two GregTech textures: a steel
 * gearbox centre set inside a robust tungstensteel casing border. register places the sprite in
 * the block atlas, and hasCustomLoader makes the atlas call load for this icon instead of reading
 * its own image file. load reads both sources, composes them and stores the pixels as a single
 * frame. func_147963_d widens that frame before mipmaps are generated.
 */
package com.velvelia.gtsr.client.machinevisual;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

@SideOnly(Side.CLIENT)
public final class TungstenSteelGearboxSprite extends TextureAtlasSprite {

    private static final String ICON_NAME = "gtsr:machine_casing_gearbox_tungstensteel";

    private TungstenSteelGearboxSprite() {
        super(ICON_NAME);
    }

    /**
     * Only a TextureMap can hold this sprite, and any other register throws. If setTextureEntry
     * rejects the sprite because the name is already taken, the existing entry is returned, so
     * repeated registration yields one icon.
     */
    public static IIcon register(IIconRegister register) {
        if (!(register instanceof TextureMap)) throw new IllegalArgumentException(
            "Tungstensteel gearbox requires the block texture atlas");
        TextureMap atlas = (TextureMap) register;
        TungstenSteelGearboxSprite sprite = new TungstenSteelGearboxSprite();
        if (!atlas.setTextureEntry(ICON_NAME, sprite)) return atlas.getTextureExtry(ICON_NAME);
        return sprite;
    }

    @Override
    public boolean hasCustomLoader(IResourceManager manager, ResourceLocation location) {
        return true;
    }

    @Override
    public boolean load(IResourceManager manager, ResourceLocation location) {
        BufferedImage steelGear = read(manager, "MACHINE_CASING_GEARBOX_STEEL");
        BufferedImage casing = read(manager, "MACHINE_CASING_ROBUST_TUNGSTENSTEEL");
        BufferedImage image = compose(steelGear, casing);
        // Width and height come from the composed image, and the frame is one row-major ARGB array
        // of width×height ints.
        field_130223_c = image.getWidth();
        field_130224_d = image.getHeight();
        func_110968_a(Collections.singletonList(
            new int[][] { image.getRGB(0, 0, field_130223_c, field_130224_d, null, 0, field_130223_c) }));
        return false;
    }

    static BufferedImage compose(BufferedImage steelGear, BufferedImage casing) {
        // A non-square source throws, and the exception propagates out of load.
        if (steelGear.getWidth() != steelGear.getHeight() || casing.getWidth() != casing.getHeight()) {
            throw new IllegalArgumentException("Gearbox source textures must be square");
        }
        // The output uses the larger size, and the smaller source is sampled nearest-neighbour.
        // With steel at 16 and casing at 32, size is 32, and output x=10 reads steel pixel
        // 10*16/32=5.
        int size = Math.max(steelGear.getWidth(), casing.getWidth());
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // The inner 10/16 of the face shows the steel gear, the border keeps the casing.
            boolean recess = x * 16 >= size * 3 && x * 16 < size * 13
                        && y * 16 >= size * 3 && y * 16 < size * 13;
            // At size 16 the recess test keeps x and y from 3 to 12, which is 10 pixels out of 16.
            BufferedImage source = recess ? steelGear : casing;
            image.setRGB(x, y,
                source.getRGB(x * source.getWidth() / size, y * source.getHeight() / size));
        }
        return image;
    }

    /**
     * Reads from the gregtech domain's iconsets folder. ImageIO.read returns null when no reader
     * fits, and that case is turned into an IOException, so both a missing and an unreadable file
     * end as an IllegalStateException carrying the cause.
     */
    private static BufferedImage read(IResourceManager manager, String name) {
        ResourceLocation source = new ResourceLocation("gregtech",
            "textures/blocks/iconsets/" + name + ".png");
        try (InputStream stream = manager.func_110536_a(source).func_110527_b()) {
            BufferedImage image = ImageIO.read(stream);
            if (image == null) throw new IOException("Unsupported image");
            return image;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load gearbox texture " + source, exception);
        }
    }

    /**
     * Arrays.copyOf keeps level 0 and pads with null slots up to levels+1 entries, so 4 levels
     * give an array of length 5.
     */
    @Override
    public void func_147963_d(int levels) {
        // Make room for the mipmap levels before the superclass fills them in.
        func_110968_a(Collections.singletonList(Arrays.copyOf(func_147965_a(0), levels + 1)));
        super.func_147963_d(levels);
    }
}
