// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

/** A named sprite of an atlas with its frames of pixels; no atlas position, so UVs span 0..1. */
public class TextureAtlasSprite implements IIcon {
    private final String field_110984_i;
    protected List<int[][]> field_110976_a = new ArrayList<>();
    protected int field_130223_c;
    protected int field_130224_d;

    protected TextureAtlasSprite(String name) {
        field_110984_i = name;
    }

    public String func_94215_i() { return field_110984_i; }

    public void func_110968_a(List<int[][]> frames) { field_110976_a = frames; }
    public int[][] func_147965_a(int frame) { return field_110976_a.get(frame); }

    /** Mipmaps are made for the GPU, which the stand-in has none of: the frames stay as they are. */
    public void func_147963_d(int levels) {}

    /** Forge: true when the sprite loads itself through load instead of from a file. */
    public boolean hasCustomLoader(IResourceManager manager, ResourceLocation location) { return false; }

    /** Forge: loads the sprite; false keeps it in the atlas. */
    public boolean load(IResourceManager manager, ResourceLocation location) { return true; }

    @Override public int func_94211_a() { return field_130223_c; }
    @Override public int func_94216_b() { return field_130224_d; }
    @Override public float func_94209_e() { return 0.0F; }
    @Override public float func_94212_f() { return 1.0F; }
    @Override public float func_94206_g() { return 0.0F; }
    @Override public float func_94210_h() { return 1.0F; }
}
