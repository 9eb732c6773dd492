// Stand-in for GregTech 5 (host, not served): GT's block icons and the casing textures by id.
package gregtech.api.enums;

import java.util.HashMap;
import java.util.Map;

import gregtech.api.interfaces.IIconContainer;
import gregtech.api.interfaces.ITexture;
import gregtech.api.render.TextureFactory;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

public final class Textures {
    private Textures() {}

    /** Block icons; the stand-in loads no images, so an icon is null until a client registers it. */
    public enum BlockIcons implements IIconContainer {
        OVERLAY_FRONT_ASSEMBLY_LINE,
        OVERLAY_FRONT_ASSEMBLY_LINE_ACTIVE,
        OVERLAY_FRONT_ASSEMBLY_LINE_ACTIVE_GLOW,
        OVERLAY_FRONT_ASSEMBLY_LINE_GLOW,
        OVERLAY_FRONT_ASSEMBLY_MATRIX,
        OVERLAY_FRONT_ASSEMBLY_MATRIX_ACTIVE,
        OVERLAY_FRONT_ASSEMBLY_MATRIX_ACTIVE_GLOW,
        OVERLAY_FRONT_ASSEMBLY_MATRIX_GLOW,
        OVERLAY_FRONT_DIESEL_ENGINE,
        OVERLAY_FRONT_DIESEL_ENGINE_ACTIVE,
        OVERLAY_FRONT_DIESEL_ENGINE_ACTIVE_GLOW,
        OVERLAY_FRONT_DIESEL_ENGINE_GLOW,
        OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE,
        OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_ACTIVE,
        OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_ACTIVE_GLOW,
        OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_GLOW,
        OVERLAY_FRONT_LARGE_BOILER,
        OVERLAY_FRONT_LARGE_BOILER_ACTIVE,
        OVERLAY_FRONT_LARGE_BOILER_ACTIVE_GLOW,
        OVERLAY_FRONT_LARGE_BOILER_GLOW,
        OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR,
        OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_ACTIVE,
        OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_ACTIVE_GLOW,
        OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_GLOW,
        OVERLAY_FRONT_MULTI_COMPRESSOR,
        OVERLAY_FRONT_MULTI_COMPRESSOR_ACTIVE,
        OVERLAY_FRONT_MULTI_COMPRESSOR_ACTIVE_GLOW,
        OVERLAY_FRONT_MULTI_COMPRESSOR_GLOW,
        OVERLAY_FRONT_OIL_CRACKER,
        OVERLAY_FRONT_OIL_CRACKER_ACTIVE,
        OVERLAY_FRONT_OIL_CRACKER_ACTIVE_GLOW,
        OVERLAY_FRONT_OIL_CRACKER_GLOW,
        OVERLAY_FRONT_SCANNER,
        OVERLAY_FRONT_SCANNER_ACTIVE,
        OVERLAY_FRONT_SCANNER_ACTIVE_GLOW,
        OVERLAY_FRONT_SCANNER_GLOW,
        OVERLAY_FRONT_VACUUM_FREEZER,
        OVERLAY_FRONT_VACUUM_FREEZER_ACTIVE,
        OVERLAY_FRONT_VACUUM_FREEZER_ACTIVE_GLOW,
        OVERLAY_FRONT_VACUUM_FREEZER_GLOW;

        /** The voltage-tier hull textures, by tier and colour (0 = uncoloured). */
        public static final ITexture[][] MACHINE_CASINGS = new ITexture[16][17];
        private static final Map<Integer, ITexture> CASINGS = new HashMap<>();

        static {
            for (int tier = 0; tier < MACHINE_CASINGS.length; tier++) {
                for (int colour = 0; colour < MACHINE_CASINGS[tier].length; colour++) {
                    // Every tier and colour gets the same texture over an icon that is always
                    // null, where GregTech builds each hull from its tier's icons and tints it by
                    // colour.
                    MACHINE_CASINGS[tier][colour] = TextureFactory.of(MACHINE_CASINGS_ICON);
                }
            }
        }

        /** The texture a casing id (page << 7 | index) shows; a hatch takes its multiblock's. */
        public static ITexture getCasingTextureForId(int id) { return CASINGS.get(id); }

        public static void setCasingTextureForId(int id, ITexture texture) { CASINGS.put(id, texture); }

        @Override public IIcon getIcon() { return null; }

        @Override public IIcon getOverlayIcon() { return null; }

        @Override public ResourceLocation getTextureFile() { return TextureMap.field_110575_b; }
    }

    private static final IIconContainer MACHINE_CASINGS_ICON = new IIconContainer() {
        @Override public IIcon getIcon() { return null; }

        @Override public IIcon getOverlayIcon() { return null; }

        @Override public ResourceLocation getTextureFile() { return TextureMap.field_110575_b; }
    };
}
