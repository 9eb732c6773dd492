// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

/** The block and item atlases: the sprites registered by name. */
public class TextureMap implements IIconRegister {
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation field_110576_c = new ResourceLocation("textures/atlas/items.png");

    private final Map<String, TextureAtlasSprite> field_110574_e = new LinkedHashMap<>();
    /** 0 for the block atlas, 1 for the item atlas. */
    private final int field_94255_a;

    public TextureMap() { this(0); }

    public TextureMap(int type) { field_94255_a = type; }

    public int func_130086_a() { return field_94255_a; }

    /** The sprite of that name, made on first registration. */
    @Override
    public IIcon func_94245_a(String name) {
        return field_110574_e.computeIfAbsent(name, TextureAtlasSprite::new);
    }

    /** Forge: adds a sprite made elsewhere; false when the name is taken. */
    public boolean setTextureEntry(String name, TextureAtlasSprite entry) {
        return field_110574_e.putIfAbsent(name, entry) == null;
    }

    /** Forge (with the host's own spelling): the sprite registered under the name. */
    public TextureAtlasSprite getTextureExtry(String name) { return field_110574_e.get(name); }
}
